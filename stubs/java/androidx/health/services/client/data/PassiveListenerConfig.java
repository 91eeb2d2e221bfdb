/* Stand-in for Health Services on Wear OS: which data types a passive listener asks for. */
package androidx.health.services.client.data;

import java.util.Collections;
import java.util.Set;

public class PassiveListenerConfig {
    public final Set<DataType<?, ?>> dataTypes;

    PassiveListenerConfig(Set<DataType<?, ?>> dataTypes) { this.dataTypes = dataTypes; }

    public static class Builder {
        private Set<DataType<?, ?>> dataTypes = Collections.emptySet();

        public Builder setDataTypes(Set<? extends DataType<?, ?>> dataTypes) { this.dataTypes = Set.copyOf(dataTypes); return this; }

        public PassiveListenerConfig build() { return new PassiveListenerConfig(dataTypes); }
    }
}
