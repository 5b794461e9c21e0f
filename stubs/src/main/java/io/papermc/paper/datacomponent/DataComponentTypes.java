// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.datacomponent;

import net.kyori.adventure.text.Component;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Component> CUSTOM_NAME = new DataComponentType.Valued<>("minecraft:custom_name");
    public static final DataComponentType.Valued<Component> ITEM_NAME = new DataComponentType.Valued<>("minecraft:item_name");

    private DataComponentTypes() {
    }
}
