/*
 * Passes the result extra of each broadcast it receives to the listener given through setListener.
 */
package com.pelriro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the result string of a MyIntentService.ACTION broadcast to its listener.
 */
public class PDFBroadcastReceiver extends BroadcastReceiver {

    private CoversListener listener;

    public void setListener(CoversListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives before setListener is dropped, not queued; a missing extra
        // reaches the listener as null.
        if (listener != null) {
            listener.callback(intent.getStringExtra(MyIntentService.RESULT));
        }
    }
}
