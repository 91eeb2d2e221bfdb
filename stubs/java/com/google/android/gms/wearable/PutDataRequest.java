/* Stand-in for the Google Play services Wearable data layer: an item about to be put. */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap map;

    PutDataRequest(String path, DataMap map) { this.path = path; this.map = map; }

    // In-process delivery is immediate, so urgency changes nothing here.
    public PutDataRequest setUrgent() { return this; }
}
