/*
 * Passes each changed wearable data item to Link.accept, which ignores items on other paths.
 * Deleted items are skipped, and accept's result is not used.
 */
package com.galrania.stride;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Hands changed data items from the watch to Link for storage.
 */
public class WatchReceiver extends WearableListenerService {
    @Override public void onDataChanged(DataEventBuffer events) {
        for (DataEvent event : events) if (event.getType() == DataEvent.TYPE_CHANGED) Link.accept(this, event.getDataItem());
    }
}
