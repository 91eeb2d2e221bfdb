/* Stand-in for the Google Play services Wearable data layer: builds a PutDataRequest from a DataMap. */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) { this.path = path; }

    public static PutDataMapRequest create(String path) { return new PutDataMapRequest(path); }

    public DataMap getDataMap() { return map; }

    public PutDataRequest asPutDataRequest() {
        DataMap copy = new DataMap();
        copy.values.putAll(map.values);
        return new PutDataRequest(path, copy);
    }
}
