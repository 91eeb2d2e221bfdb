/* Stand-in for the Google Play services Wearable data layer: the events of one change. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    final List<DataEvent> events = new ArrayList<>();

    @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
}
