/*
 * Stand-in for the device's Health Connect service, which Robolectric lacks. It keeps the step
 * records put in through insertRecords, under the inserting context's package, and answers from
 * them: aggregateRecords gives the sum of the steps in the range, limited to the package filters
 * and, as on a device, to the apps in the data-source priority list, which a writing app joins
 * and the device's settings may leave (no record gives no total); readRecords gives one page,
 * token -1. Register it with ShadowServiceManager.addBinderService("healthconnect", ...) before
 * the app asks for HealthConnectManager.
 */
package com.galrania.stride.device;

import android.content.AttributionSource;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.RecordTypeIdentifier;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.StepsRecordInternal;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HealthConnectStandIn extends IHealthConnectService.Default {
    private final List<StepsRecordInternal> steps = new ArrayList<>();
    /** The data-source priority list: aggregates count only these apps' records. */
    public final Set<String> priority = ConcurrentHashMap.newKeySet();

    private synchronized List<StepsRecordInternal> find(long start, long end, List<String> packages) {
        List<StepsRecordInternal> out = new ArrayList<>();
        for (StepsRecordInternal r : steps)
            if (r.getStartTimeInMillis() < end && r.getEndTimeInMillis() > start && (packages.isEmpty() || packages.contains(r.getPackageName()))) out.add(r);
        out.sort(Comparator.comparingLong(StepsRecordInternal::getStartTimeInMillis));
        return out;
    }

    @Override public void insertRecords(AttributionSource source, RecordsParcel records, IInsertRecordsResponseCallback callback) throws RemoteException {
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (RecordInternal<?> r : records.getRecords()) {
                // HealthConnectManager names the record after the package of the context it was asked from.
                if (r.getPackageName() == null) r.setPackageName(source.getPackageName());
                priority.add(r.getPackageName());
                r.setUuid(UUID.randomUUID());
                ids.add(r.getUuid().toString());
                if (r instanceof StepsRecordInternal) steps.add((StepsRecordInternal) r);
            }
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }

    @Override public void aggregateRecords(AttributionSource source, AggregateDataRequestParcel request, IAggregateRecordsResponseCallback callback) throws RemoteException {
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        List<StepsRecordInternal> found = find(request.getStartTime(), request.getEndTime(), request.getPackageFilters());
        long total = 0;
        found.removeIf(r -> !priority.contains(r.getPackageName()));
        for (StepsRecordInternal r : found) total += r.getCount();
        if (!found.isEmpty()) for (int id : request.getAggregateIds()) results.put(id, new AggregateResult<>(total));
        callback.onResult(new AggregateDataResponseParcel(List.of(new AggregateRecordsResponse<>(results))));
    }

    @Override public void readRecords(AttributionSource source, ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback) throws RemoteException {
        List<RecordInternal<?>> out = new ArrayList<>();
        if (request.getRecordType() == RecordTypeIdentifier.RECORD_TYPE_STEPS) out.addAll(find(request.getStartTime(), request.getEndTime(), request.getPackageFilters()));
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(out), -1));
    }
}
