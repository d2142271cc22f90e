/*
 * Relays each received action as a "TWICE_SONGS" broadcast, with the incoming intent's action
 * string in the "actionname" extra.
 */
package com.sellebex.twice.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent relayed = new Intent("TWICE_SONGS").putExtra("actionname", action);
        context.sendBroadcast(relayed);
    }
}
