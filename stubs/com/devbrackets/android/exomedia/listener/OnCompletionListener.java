// Stand-in for ExoMedia's OnCompletionListener (ExoMedia 4.x is not served).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
