/* Stand-in for the Google Play services Wearable data layer: an item about to be put. */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap map;
    boolean urgent;

    PutDataRequest(String path, DataMap map) { this.path = path; this.map = map; }

    public PutDataRequest setUrgent() { urgent = true; return this; }
}
