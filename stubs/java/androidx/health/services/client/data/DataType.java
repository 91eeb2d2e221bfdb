/* Stand-in for Health Services on Wear OS: a kind of data, with the points it is delivered as. */
package androidx.health.services.client.data;

public final class DataType<T, D> {
    public static final DataType<Long, IntervalDataPoint<Long>> STEPS_DAILY = new DataType<>("Daily Steps");
    private final String name;

    private DataType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
