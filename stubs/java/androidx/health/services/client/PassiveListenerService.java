/* Stand-in for Health Services on Wear OS: the service that receives passive data points. */
package androidx.health.services.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.health.services.client.data.DataPointContainer;

public abstract class PassiveListenerService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewDataPointsReceived(DataPointContainer data) {}

    public void onPermissionLost() {}
}
