// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickEvent;

public interface DialogAction {
    static StaticAction staticAction(ClickEvent value) {
        return new StaticAction(value);
    }

    static CommandTemplateAction commandTemplate(String template) {
        return new CommandTemplateAction(template);
    }

    record StaticAction(ClickEvent value) implements DialogAction {
    }

    record CommandTemplateAction(String template) implements DialogAction {
    }
}
