// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {
    static MultiAction multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new MultiAction(List.copyOf(actions), exitAction, columns);
    }

    record MultiAction(List<ActionButton> actions, ActionButton exitAction, int columns) implements DialogType {
    }
}
