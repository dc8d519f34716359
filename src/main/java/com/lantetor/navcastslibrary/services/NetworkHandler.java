/*
 * Opens the system screen for adding a Wi-Fi network whenever a message with code 1 arrives.
 */
package com.lantetor.navcastslibrary.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class NetworkHandler extends Handler {

    private Context context;

    public NetworkHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code, or a null context passed to the constructor, is ignored.
        if (msg.what == 1 && context != null ) {
            context.startActivity(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
        }
    }
}
