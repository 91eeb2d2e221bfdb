/*
 * Stand-in for the Google Play services Wearable data layer: the service Play services hands
 * changed items to. Here the device's part (the start example or a test) calls onDataChanged.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onDataChanged(DataEventBuffer events) {}
}
