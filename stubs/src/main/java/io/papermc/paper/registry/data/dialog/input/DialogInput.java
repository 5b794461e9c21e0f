// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    static Text.Builder text(String key, Component label) {
        return new Text.Builder(key, label);
    }

    /**
     * Only width, initial text and maximum length are settable here; Paper's text input builder
     * offers more options, such as multiline.
     */
    record Text(String key, Component label, int width, String initial, int maxLength) implements DialogInput {
        public static final class Builder {
            private final String key;
            private final Component label;
            private int width = 200;
            private String initial = "";
            private int maxLength = 32;

            Builder(String key, Component label) {
                this.key = key;
                this.label = label;
            }

            public Builder width(int width) {
                this.width = width;
                return this;
            }

            public Builder initial(String initial) {
                this.initial = initial;
                return this;
            }

            public Builder maxLength(int maxLength) {
                this.maxLength = maxLength;
                return this;
            }

            public Text build() {
                return new Text(key, label, width, initial, maxLength);
            }
        }
    }
}
