// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

/**
 * Only these sounds exist, so Registry.SOUNDS returns null for any other vanilla sound key.
 */
public enum Sound implements Keyed {
    ENTITY_ALLAY_ITEM_GIVEN("entity.allay.item_given"),
    ENTITY_ALLAY_AMBIENT_WITHOUT_ITEM("entity.allay.ambient_without_item"),
    ENTITY_ALLAY_AMBIENT_WITH_ITEM("entity.allay.ambient_with_item"),
    ENTITY_ALLAY_ITEM_TAKEN("entity.allay.item_taken"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_BREWING_STAND_BREW("block.brewing_stand.brew"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_WOOD_PLACE("block.wood.place"),
    BLOCK_STONE_PLACE("block.stone.place"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    UI_TOAST_IN("ui.toast.in"),
    UI_TOAST_OUT("ui.toast.out");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
