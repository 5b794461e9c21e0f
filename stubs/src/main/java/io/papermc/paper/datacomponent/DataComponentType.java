// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    String key();

    final class Valued<T> implements DataComponentType {
        private final String key;

        Valued(String key) {
            this.key = key;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
