// Stand-in for ExoMedia's OnPreparedListener (ExoMedia 4.x is not served).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
