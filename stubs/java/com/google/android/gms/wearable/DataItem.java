/* Stand-in for the Google Play services Wearable data layer: one item at wear://<node>/<path>. */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem { Uri getUri(); }
