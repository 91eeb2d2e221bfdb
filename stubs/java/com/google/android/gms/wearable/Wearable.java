/* Stand-in for the Google Play services Wearable data layer: one shared in-process data client. */
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient data = new DataClient();

    public static DataClient getDataClient(Context context) { return data; }
}
