// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    DialogBase base();

    DialogType type();

    /**
     * Returns the builder itself as the dialog, so a later base or type call changes it; Paper
     * hands back a separate built dialog.
     */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, DialogRegistryEntry.Builder>> value) {
        Built built = new Built();
        value.accept(() -> built);
        if (built.base == null || built.type == null) throw new IllegalStateException("a dialog needs a base and a type");
        return built;
    }

    final class Built implements Dialog, DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        Built() {
        }

        @Override
        public DialogBase base() {
            return base;
        }

        @Override
        public DialogType type() {
            return type;
        }

        @Override
        public Built base(DialogBase base) {
            this.base = base;
            return this;
        }

        @Override
        public Built type(DialogType type) {
            this.type = type;
            return this;
        }

        @Override
        public String toString() {
            return "Dialog[base=" + base + ", type=" + type + "]";
        }
    }
}
