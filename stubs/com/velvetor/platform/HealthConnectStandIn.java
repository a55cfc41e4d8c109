/*
 * Stand-in for the Health Connect system service, which Robolectric does not publish. install()
 * publishes it under "healthconnect", so the platform's HealthConnectManager talks to it as to the
 * real service. It holds the records that other apps (a watch's companion app, say) wrote with
 * insert, reads a record type within a time range, and sums steps, distance and active calories
 * for the aggregates.
 */
package com.velvetor.platform;

import android.content.AttributionSource;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.internal.datatypes.InstantRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HealthConnectStandIn extends IHealthConnectService.Default {
    private static final List<Record> RECORDS = new CopyOnWriteArrayList<>();
    /** The package of the app that wrote each record, which the service reports as its origin. */
    private static final Map<Record, String> WRITERS = new java.util.concurrent.ConcurrentHashMap<>();
    /** The id the service gave each record when it was written. */
    private static final Map<Record, java.util.UUID> IDS = new java.util.concurrent.ConcurrentHashMap<>();
    private final Binder binder = new Binder();

    private HealthConnectStandIn() { binder.attachInterface(this, IHealthConnectService.DESCRIPTOR); }

    /** Publishes the service through Robolectric's service manager, the host these stand-ins run on. */
    public static void install() throws ReflectiveOperationException {
        RECORDS.clear();
        WRITERS.clear();
        Class.forName("org.robolectric.shadows.ShadowServiceManager")
                .getMethod("addBinderService", String.class, Class.class, IInterface.class)
                .invoke(null, "healthconnect", IHealthConnectService.class, new HealthConnectStandIn());
    }

    public static void insert(String writerPackage, Record record) {
        WRITERS.put(record, writerPackage);
        IDS.put(record, java.util.UUID.randomUUID());
        RECORDS.add(record);
    }

    @Override public IBinder asBinder() { return binder; }

    private static List<Record> inRange(List<Integer> types, long start, long end) {
        List<Record> found = new ArrayList<>();
        for (Record record : RECORDS) {
            RecordInternal<?> internal = record.toRecordInternal();
            long time = internal instanceof IntervalRecordInternal
                    ? ((IntervalRecordInternal<?>) internal).getStartTimeInMillis()
                    : ((InstantRecordInternal<?>) internal).getTimeInMillis();
            if (types.contains(internal.getRecordType()) && time >= start && time < end) found.add(record);
        }
        return found;
    }

    private static int record(Class<? extends Record> type) {
        return android.health.connect.internal.datatypes.utils.RecordMapper.getInstance().getRecordType(type);
    }

    @Override
    public void readRecords(AttributionSource source, ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback)
            throws RemoteException {
        List<RecordInternal<?>> found = new ArrayList<>();
        for (Record record : inRange(List.of(request.getRecordType()), request.getStartTime(), request.getEndTime()))
            found.add(record.toRecordInternal().setPackageName(WRITERS.get(record)).setUuid(IDS.get(record)));
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(found), -1));
    }

    @Override
    public void aggregateRecords(AttributionSource source, AggregateDataRequestParcel request,
                                 IAggregateRecordsResponseCallback callback) throws RemoteException {
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (int id : request.getAggregateIds()) {
            long steps = 0;
            double metres = 0, calories = 0;
            int found = 0;
            for (Record record : inRange(List.of(record(StepsRecord.class), record(DistanceRecord.class),
                    record(ActiveCaloriesBurnedRecord.class)), request.getStartTime(), request.getEndTime())) {
                if (id == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier() && record instanceof StepsRecord) {
                    steps += ((StepsRecord) record).getCount();
                } else if (id == DistanceRecord.DISTANCE_TOTAL.getAggregationTypeIdentifier() && record instanceof DistanceRecord) {
                    metres += ((DistanceRecord) record).getDistance().getInMeters();
                } else if (id == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.getAggregationTypeIdentifier()
                        && record instanceof ActiveCaloriesBurnedRecord) {
                    calories += ((ActiveCaloriesBurnedRecord) record).getEnergy().getInCalories();
                } else continue;
                found++;
            }
            if (found == 0) continue;
            results.put(id, id == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier() ? new AggregateResult<>(steps)
                    : id == DistanceRecord.DISTANCE_TOTAL.getAggregationTypeIdentifier()
                    ? new AggregateResult<>(Length.fromMeters(metres)) : new AggregateResult<>(Energy.fromCalories(calories)));
        }
        callback.onResult(new AggregateDataResponseParcel(List.of(new AggregateRecordsResponse<>(results))));
    }
}
