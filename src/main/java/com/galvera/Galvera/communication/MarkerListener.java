package com.galvera.Galvera.communication;

import android.os.Bundle;

/**
 * Gets the result of a script run with GalveraWebView.invokeCallback, on the UI thread. result
 * holds the script's value as the string "result"; markerId is the call's id.
 */
public interface MarkerListener {
    public void onListenerResult(Bundle result, String markerId);
}
