/* Stand-in for the Google Play services Wearable data layer: reads the DataMap an item carries. */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap map;

    private DataMapItem(DataMap map) { this.map = map; }

    public static DataMapItem fromDataItem(DataItem item) { return new DataMapItem(((DataClient.Item) item).map); }

    public DataMap getDataMap() { return map; }
}
