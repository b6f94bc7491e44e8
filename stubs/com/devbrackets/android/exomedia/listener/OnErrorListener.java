// Stand-in for ExoMedia's OnErrorListener (ExoMedia 4.x is not served).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
