/*
 * Forwards the extras of every broadcast it receives to MessageReceivingService.saveToLog, along
 * with the receiver's context.
 */
package com.welmero.faithjournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's com.google.android.c2dm.intent.RECEIVE broadcast and hands the message's extras
 * to MessageReceivingService, which posts the notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras is null when the intent carries no extras; that null is passed on as it is.
        MessageReceivingService.saveToLog(intent.getExtras(), context);
    }
}
