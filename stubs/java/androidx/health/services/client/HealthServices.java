/* Stand-in for Health Services on Wear OS (a device service, not served): hands out the client. */
package androidx.health.services.client;

import android.content.Context;

public class HealthServices {
    public static HealthServicesClient getClient(Context context) { return new HealthServicesClient(context); }
}
