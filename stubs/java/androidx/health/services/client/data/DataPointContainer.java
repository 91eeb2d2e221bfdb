/* Stand-in for Health Services on Wear OS: the data points of one delivery, by data type. */
package androidx.health.services.client.data;

import java.util.ArrayList;
import java.util.List;

public class DataPointContainer {
    private final List<IntervalDataPoint<?>> points;

    public DataPointContainer(List<? extends IntervalDataPoint<?>> points) { this.points = new ArrayList<>(points); }

    @SuppressWarnings("unchecked")
    public <T, D> List<D> getData(DataType<T, D> type) {
        List<D> out = new ArrayList<>();
        for (IntervalDataPoint<?> p : points) if (p.dataType == type) out.add((D) p);
        return out;
    }
}
