/* Stand-in for Health Services on Wear OS: a value over an interval, timed from the device's boot. */
package androidx.health.services.client.data;

import java.time.Duration;
import java.time.Instant;

public class IntervalDataPoint<T> {
    final DataType<T, IntervalDataPoint<T>> dataType;
    private final T value;
    private final Duration endDurationFromBoot;

    public IntervalDataPoint(DataType<T, IntervalDataPoint<T>> dataType, T value, Duration startDurationFromBoot, Duration endDurationFromBoot) {
        this.dataType = dataType;
        this.value = value;
        this.endDurationFromBoot = endDurationFromBoot;
    }

    public T getValue() { return value; }

    public Instant getEndInstant(Instant bootInstant) { return bootInstant.plus(endDurationFromBoot); }
}
