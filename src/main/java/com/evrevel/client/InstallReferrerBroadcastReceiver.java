/*
 * Hands each install-referrer broadcast to Adjust's referrer receiver, catching any exception it
 * throws so the failure stays inside onReceive.
 */
package com.evrevel.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Call Adjust Referrer Receiver
            new AdjustReferrerReceiver().onReceive(context, intent);
        }catch(Exception e){

        }
    }
}
