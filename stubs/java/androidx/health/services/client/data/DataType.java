/* Stand-in for Health Services on Wear OS: a kind of data, with the points it is delivered as. */
package androidx.health.services.client.data;

public final class DataType<T, D> {
    public static final DataType<Long, IntervalDataPoint<Long>> STEPS_DAILY = new DataType<>();

    private DataType() {}
}
