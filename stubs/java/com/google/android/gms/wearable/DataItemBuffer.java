/* Stand-in for the Google Play services Wearable data layer: the items kept, as getDataItems gives them. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem> {
    final List<DataItem> items = new ArrayList<>();

    @Override public Iterator<DataItem> iterator() { return items.iterator(); }

    public void release() {}
}
