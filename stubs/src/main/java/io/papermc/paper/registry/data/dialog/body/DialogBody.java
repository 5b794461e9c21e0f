// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessage plainMessage(Component contents, int width) {
        return new PlainMessage(contents, width);
    }

    record PlainMessage(Component contents, int width) implements DialogBody {
    }
}
