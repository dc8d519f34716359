/*
 * Logs each received broadcast at error level with its MIME type, and adds one more line when the
 * action is ACTION_SEND; it reads no payload and changes no state.
 */
package com.lantetor.navcasts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.vrallev.android.cat.Cat;

public class fileReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Cat.e("Got file send");
        String action = intent.getAction();
        Cat.e("Type is " + intent.getType());
        if (action != null && action.equals(Intent.ACTION_SEND)) {
            Cat.e("action is send");
        }
    }
}
