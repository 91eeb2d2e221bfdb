/*
 * Keeps a Wear OS device's daily step count mirrored to the paired phone. The activity builds its
 * screen in code and lets the user enable or pause sharing. Enabling needs the
 * activity-recognition permission plus an "enabled" flag in shared preferences, and both the
 * button and the boot receiver go through register, which subscribes the Steps service to daily
 * step totals. Steps saves today's readings through Link.save and calls push, which writes the
 * latest count and time to a data item for the phone. The screen is redrawn from preferences, so
 * while it is resumed every status note or count change refreshes it.
 */
package com.galrania.stride;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.health.services.client.HealthServices;
import androidx.health.services.client.PassiveListenerService;
import androidx.health.services.client.PassiveMonitoringClient;
import androidx.health.services.client.data.DataPointContainer;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.IntervalDataPoint;
import androidx.health.services.client.data.PassiveListenerConfig;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;

public class Watch extends Activity {
  static final String PERM = Manifest.permission.ACTIVITY_RECOGNITION;

  TextView total;
  TextView status;
  Button stop;
  Button sync;

  static boolean allowed(Context c) {
    return c.checkSelfPermission(PERM) == PackageManager.PERMISSION_GRANTED;
  }

  static void note(Context c, String msg) {
    Link.prefs(c).edit().putString("info", msg).apply();
  }

  static PassiveMonitoringClient client(Context c) {
    return HealthServices.getClient(c).getPassiveMonitoringClient();
  }

  /**
   * Reads today's count and time from keys made by appending the ISO local date to "count" and
   * "time". Nothing is sent while today has no count (the -1 default), the permission is missing
   * or sharing is off.
   */
  static void push(Context c, boolean urgent) {
    String day = LocalDate.now().toString();
    SharedPreferences p = Link.prefs(c);
    long steps = p.getLong("count" + day, -1);
    long at = p.getLong("time" + day, 0);
    if (steps < 0 || !allowed(c) || !p.getBoolean("enabled", false)) return;
    // Every put uses this one fixed path. The "sent" field changes on each call, so the item
    // carries a new value even when the step count repeats.
    PutDataMapRequest req = PutDataMapRequest.create("/grind/steps");
    req.getDataMap().putLong("steps", steps);
    req.getDataMap().putLong("at", at);
    req.getDataMap().putString("day", day);
    req.getDataMap().putLong("sent", System.currentTimeMillis());
    PutDataRequest put = req.asPutDataRequest();
    if (urgent) put.setUrgent();
    // The listeners only record a status note, and the activity shows that note through its
    // preference listener.
    Wearable.getDataClient(c.getApplicationContext()).putDataItem(put)
        .addOnSuccessListener(data -> note(c, "Queued for phone"))
        .addOnFailureListener(e -> note(c, "Transfer failed. Tap Sync now."));
  }

  /**
   * Always runs done exactly once, whether registration succeeds, fails asynchronously or throws
   * before a future exists. The boot receiver relies on this to finish its broadcast.
   */
  static void register(Context c, Runnable done) {
    if (!allowed(c) || !Link.prefs(c).getBoolean("enabled", false)) {
      done.run();
      return;
    }
    try {
      PassiveListenerConfig cfg = new PassiveListenerConfig.Builder()
          .setDataTypes(Collections.singleton(DataType.STEPS_DAILY)).build();
      ListenableFuture<Void> f =
          client(c).setPassiveListenerServiceAsync(Steps.class, cfg);
      f.addListener(() -> {
        try {
          // Rethrows a failed registration, so the failure lands in the catch instead of being
          // treated as success.
          f.get();
          note(c, "Waiting for watch steps");
          // Sends any count already saved for today at once, then asks Health Services to deliver
          // pending data so the service gets fresh points.
          push(c, true);
          client(c).flushAsync();
        } catch (Exception e) {
          note(c, "Check Health Services and activity access");
        } finally {
          done.run();
        }
      }, c.getMainExecutor());
    } catch (Exception e) {
      note(c, "Health Services unavailable");
      done.run();
    }
  }

  int dp(int v) {
    // Converts dp to pixels, so 22 dp at density 2.0 becomes 44 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  TextView label(LinearLayout root, String text, int size, int color) {
    TextView v = new TextView(this);
    v.setGravity(Gravity.CENTER);
    v.setText(text);
    v.setTextSize(size);
    v.setTextColor(color);
    root.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    return v;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // On a device that is not a watch, no views are built and total stays null. onResume and paint
    // check for that and do nothing.
    if (!getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
      Toast.makeText(this, "Use the watch installer on Wear OS only", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    ScrollView s = new ScrollView(this);
    s.setBackgroundColor(0xFF101011);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(dp(22), dp(28), dp(22), dp(38));
    s.addView(root);
    label(root, "BUILT BY GRIND", 12, 0xFFFF725D);
    total = label(root, "", 29, 0xFFFFFFFF);
    status = label(root, "", 12, 0xFFDDDDDD);
    sync = new Button(this);
    sync.setAllCaps(false);
    sync.setBackgroundTintList(ColorStateList.valueOf(0xFFBC3023));
    root.addView(sync, LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    // Before sharing is enabled this button turns it on. Afterwards it re-runs register, which
    // pushes urgently and flushes, so it acts as a manual sync.
    sync.setOnClickListener(v -> {
      if (!allowed(this)) requestPermissions(new String[] {PERM}, 1);
      else enable();
    });
    stop = new Button(this);
    stop.setText("Pause sharing");
    stop.setAllCaps(false);
    root.addView(stop);
    // Pausing clears the flag, drops the passive subscription and deletes the steps data items, so
    // the phone stops getting new counts.
    stop.setOnClickListener(v -> {
      Link.prefs(this).edit().putBoolean("enabled", false).apply();
      client(this).clearPassiveListenerServiceAsync();
      Wearable.getDataClient(getApplicationContext())
          .deleteDataItems(Uri.parse("wear://*/grind/steps"));
      paint();
    });
    label(root,
        "Wear OS shares today's steps and time with your paired phone using Google Play services. Counts can differ from Samsung Health.",
        11, 0xFFC0C0C0);
    setContentView(s);
    paint();
  }

  void enable() {
    Link.prefs(this).edit().putBoolean("enabled", true).apply();
    note(this, "Checking watch...");
    // The callback can arrive after the activity is gone, which is why paint checks isDestroyed.
    register(getApplicationContext(), this::paint);
  }

  @Override
  public void onRequestPermissionsResult(int r, String[] perms, int[] grant) {
    super.onRequestPermissionsResult(r, perms, grant);
    // The result arrays are ignored and the permission is checked again directly.
    if (allowed(this)) enable();
    else paint();
  }

  /**
   * Held in a field so the same instance can later be unregistered, since SharedPreferences keeps
   * only weak references to its listeners.
   */
  final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> paint();

  @Override
  protected void onResume() {
    super.onResume();
    if (total == null) return;
    Link.prefs(this).registerOnSharedPreferenceChangeListener(listener);
    paint();
  }

  @Override
  protected void onPause() {
    Link.prefs(this).unregisterOnSharedPreferenceChangeListener(listener);
    super.onPause();
  }

  /**
   * Builds the whole screen from preferences. For example, a count of 12345 shows as "12,345" with
   * the saved time in front of the status note, while a missing count shows "--" with no time.
   */
  void paint() {
    if (total == null || isDestroyed()) return;
    SharedPreferences p = Link.prefs(this);
    boolean go = allowed(this) && p.getBoolean("enabled", false);
    String day = LocalDate.now().toString();
    long steps = p.getLong("count" + day, -1);
    total.setText(steps < 0 ? "--" : String.format("%,d", steps));
    String count = steps < 0 ? "" :
        DateFormat.getTimeFormat(this).format(new Date(p.getLong("time" + day, 0))) + " · ";
    status.setText(go ? count + p.getString("info", "Waiting for steps") :
        "Share Wear OS steps via Google Play services");
    sync.setText(go ? "Sync now" : "Enable steps");
    stop.setVisibility(go ? View.VISIBLE : View.GONE);
  }

  public static class Steps extends PassiveListenerService {
    @Override
    public void onPermissionLost() {
      Link.prefs(this).edit().putBoolean("enabled", false).apply();
      note(this, "Activity permission needed");
    }

    @Override
    public void onNewDataPointsReceived(DataPointContainer data) {
      if (!allowed(this) || !Link.prefs(this).getBoolean("enabled", false)) return;
      // Data point times are relative to device boot
      Instant boot = Instant.ofEpochMilli(System.currentTimeMillis() - SystemClock.elapsedRealtime());
      boolean changed = false;
      for (IntervalDataPoint<Long> p : data.getData(DataType.STEPS_DAILY)) {
        // Only points that end on today's local date are saved, so a batch that arrives after
        // midnight drops the previous day's final total.
        Instant at = p.getEndInstant(boot);
        String day = at.atZone(ZoneId.systemDefault()).toLocalDate().toString();
        if (!day.equals(LocalDate.now().toString())) continue;
        // The |= operator does not short-circuit, so every point is saved and changed stays true
        // once any save reports a change.
        changed |= Link.save(this, day, at.toEpochMilli(), p.getValue());
      }
      if (changed) {
        long now = System.currentTimeMillis();
        // Send urgently at most once every two minutes
        boolean urgent = now - Link.prefs(this).getLong("urgent", 0) > 120000;
        // With the stored default of 0, the first change is always urgent. If the last urgent send
        // was at 100000 ms, a change at 230000 has a gap of 130000 and is urgent, while a change
        // at 200000 is sent normally.
        if (urgent) Link.prefs(this).edit().putLong("urgent", now).apply();
        push(getApplicationContext(), urgent);
      }
    }
  }

  public static class Boot extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
      // goAsync keeps the broadcast alive after onReceive returns. Its finish is handed to
      // register, which always calls it.
      PendingResult done = goAsync();
      register(c.getApplicationContext(), done::finish);
    }
  }
}
