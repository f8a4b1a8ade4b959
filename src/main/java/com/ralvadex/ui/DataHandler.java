/*
 * Declares one callback, onDataReceived, that receives a Uri.
 */
package com.ralvadex.ui;

import android.net.Uri;

public interface DataHandler {
    void onDataReceived(Uri receivedUri);
}
