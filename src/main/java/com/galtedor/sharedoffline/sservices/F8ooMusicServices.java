/*
 * Rebroadcasts each action the service is started with. Any start intent that carries an action
 * becomes an ACTION_UPDATE broadcast whose "action" extra holds that action, so receivers of the
 * broadcast learn which control was used.
 */
package com.galtedor.sharedoffline.sservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class F8ooMusicServices extends Service {
    public static String ACTION_UPDATE = "ACTION_UPDATE";
    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_NEXT = "ACTION_NEXT";
    public static String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static String ACTION_PAUSE = "ACTION_PAUSE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            // The incoming action is forwarded unchecked, so it need not be one of the constants
            // above.
            Intent updateINTENT = new Intent(ACTION_UPDATE);
            updateINTENT.putExtra("action", action);
            sendBroadcast(updateINTENT);
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
}
