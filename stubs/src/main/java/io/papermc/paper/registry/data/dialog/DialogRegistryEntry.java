// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();

    DialogType type();

    interface Builder {
        Builder base(DialogBase base);

        Builder type(DialogType type);
    }
}
