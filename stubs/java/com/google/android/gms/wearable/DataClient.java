/*
 * Stand-in for the Google Play services Wearable data layer: an in-process store of data items,
 * shared by the watch and phone sides of one process. Puts and deletes tell every added listener.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    static final String NODE = "local";
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnDataChangedListener { void onDataChanged(DataEventBuffer events); }

    static final class Item implements DataItem {
        final Uri uri;
        final DataMap map;

        Item(Uri uri, DataMap map) { this.uri = uri; this.map = map; }

        @Override public Uri getUri() { return uri; }
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        // In this stub every item gets the fixed node "local", whereas Play services uses the
        // device's own node ID.
        Item item = new Item(new Uri.Builder().scheme("wear").authority(NODE).path(request.path).build(), request.map);
        synchronized (items) { items.put(item.uri.toString(), item); }
        tell(DataEvent.TYPE_CHANGED, List.of(item));
        return Task.done(item);
    }

    public Task<DataItemBuffer> getDataItems() {
        DataItemBuffer out = new DataItemBuffer();
        synchronized (items) { out.items.addAll(items.values()); }
        return Task.done(out);
    }

    // A host of * matches the items of every node.
    public Task<Integer> deleteDataItems(Uri uri) {
        List<Item> gone = new ArrayList<>();
        synchronized (items) {
            items.values().removeIf(i -> {
                boolean match = i.uri.getPath().equals(uri.getPath()) && ("*".equals(uri.getHost()) || i.uri.getHost().equals(uri.getHost()));
                if (match) gone.add(i);
                return match;
            });
        }
        if (!gone.isEmpty()) tell(DataEvent.TYPE_DELETED, gone);
        return Task.done(gone.size());
    }

    public Task<Void> addListener(OnDataChangedListener listener) { listeners.add(listener); return Task.done(null); }

    public Task<Boolean> removeListener(OnDataChangedListener listener) { return Task.done(listeners.remove(listener)); }

    private void tell(int type, List<Item> changed) {
        DataEventBuffer events = new DataEventBuffer();
        for (Item i : changed) events.events.add(new DataEvent(type, i));
        // Listeners run on the caller's thread before the put or delete returns, unlike Play
        // services, which delivers changes asynchronously.
        for (OnDataChangedListener l : listeners) l.onDataChanged(events);
    }
}
