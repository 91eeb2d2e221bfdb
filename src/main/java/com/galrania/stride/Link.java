/*
 * Keeps per-day step counts from a paired watch in private shared preferences and returns them as
 * JSON text. accept keeps only items on PATH and passes their day, stamp and count to save. save
 * checks them with valid, refuses a stamp older than the one stored for that day, and drops
 * expired days in the same edit. value reads one day back.
 */
package com.galrania.stride;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

final class Link {
    static final String PATH = "/grind/steps";

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("pairedSteps", Context.MODE_PRIVATE); }

    // The stamp may be at most five minutes ahead and 32 days behind, and must fall on the given day.
    static boolean valid(String day, long at, long n, long now) {
        // The count must be 0 to 999999, so a missing steps field, which accept reads as -1, is
        // refused here.
        if (n < 0 || n > 999999 || at <= 0 || at > now + 300000 || at < now - 32 * 86400000L) return false;
        try {
            // The day is compared in the device's time zone; a null or unparsable day throws and
            // becomes false.
            return LocalDate.parse(day).equals(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate());
        } catch (Exception x) { return false; }
    }

    /**
     * Static synchronized, so the read of the stored stamp and the write that follows cannot
     * interleave with another save.
     */
    static synchronized boolean save(Context c, String day, long at, long n) {
        if (!valid(day, at, n, System.currentTimeMillis())) return false;
        SharedPreferences p = prefs(c);
        // An equal stamp passes and overwrites the count, but an older one is refused, so late
        // deliveries cannot roll a day back.
        if (at < p.getLong("time" + day, 0)) return false;
        SharedPreferences.Editor e = p.edit().putLong("time" + day, at).putLong("count" + day, n);
        // Drop entries for days older than the retention window.
        String cut = LocalDate.now().minusDays(32).toString();
        // Keys end in yyyy-MM-dd text, which sorts in date order, so a plain string compare finds
        // expired days and removes the matching count key with each time key.
        for (String k : p.getAll().keySet()) if (k.startsWith("time") && k.substring(4).compareTo(cut) < 0) e.remove(k).remove("count" + k.substring(4));
        e.apply();
        return true;
    }

    static boolean accept(Context c, DataItem item) {
        try {
            if (!PATH.equals(item.getUri().getPath())) return false;
            DataMap map = DataMapItem.fromDataItem(item).getDataMap();
            return save(c, map.getString("day"), map.getLong("at"), map.getLong("steps", -1));
        } catch (Exception x) { return false; }
    }

    static String value(Context c, String day) {
        try {
            SharedPreferences p = prefs(c);
            long at = p.getLong("time" + day, 0), n = p.getLong("count" + day, -1);
            // Gives the literal text null when the day has no valid stamp or count, so the result
            // always parses as JSON.
            return at > 0 && n >= 0 ? new JSONObject().put("at", at).put("n", n).toString() : "null";
        } catch (Exception x) { return "null"; }
    }
}
