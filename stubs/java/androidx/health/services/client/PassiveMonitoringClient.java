/*
 * Stand-in for Health Services on Wear OS, a device service: records the registered passive
 * listener service and its config. Requests fail on a device without the Health Services package;
 * the device's part (the start example or a test) delivers data points to the registered service.
 */
package androidx.health.services.client;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.health.services.client.data.PassiveListenerConfig;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class PassiveMonitoringClient {
    static final String PACKAGE = "com.google.android.wearable.healthservices";
    public static volatile Class<? extends PassiveListenerService> service;
    public static volatile PassiveListenerConfig config;
    public static volatile int flushes;
    private final Context context;

    PassiveMonitoringClient(Context context) { this.context = context; }

    private ListenableFuture<Void> run(Runnable change) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException x) {
            return Futures.immediateFailedFuture(new IllegalStateException("Health Services is not installed"));
        }
        change.run();
        return Futures.immediateVoidFuture();
    }

    public ListenableFuture<Void> setPassiveListenerServiceAsync(Class<? extends PassiveListenerService> service, PassiveListenerConfig config) {
        return run(() -> { PassiveMonitoringClient.service = service; PassiveMonitoringClient.config = config; });
    }

    public ListenableFuture<Void> clearPassiveListenerServiceAsync() {
        return run(() -> { service = null; config = null; });
    }

    public ListenableFuture<Void> flushAsync() { return run(() -> flushes++); }
}
