/*
 * Forwards any broadcast it receives, whatever its action or extras, to PlayerService as an
 * ACTION_REINDEX start command.
 */
package com.solrevo.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrevo.PlayerService;

public class ReindexIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, PlayerService.class);
        i.setAction(PlayerService.ACTION_REINDEX);
        context.startService(i);
    }
}
