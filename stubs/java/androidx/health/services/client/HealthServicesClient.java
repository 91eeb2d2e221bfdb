/* Stand-in for Health Services on Wear OS: gives the passive monitoring client. */
package androidx.health.services.client;

import android.content.Context;

public class HealthServicesClient {
    private final Context context;

    HealthServicesClient(Context context) { this.context = context; }

    public PassiveMonitoringClient getPassiveMonitoringClient() { return new PassiveMonitoringClient(context); }
}
