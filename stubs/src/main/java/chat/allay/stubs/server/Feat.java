// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;
import org.bukkit.advancement.AdvancementRequirement;
import org.bukkit.advancement.AdvancementRequirements;
import org.bukkit.inventory.ItemStack;

/** One of a handful of the game's advancements, shown as a task; each criterion is a requirement of its own. */
record Feat(NamespacedKey key, String title, String description, Material icon, List<String> criteria) implements Advancement, AdvancementDisplay {
    static final List<Advancement> ALL = List.of(
        feat("story/root", "Minecraft", "The heart and story of the game", Material.GRASS_BLOCK, "crafting_table"),
        feat("story/mine_stone", "Stone Age", "Mine Stone with your new Pickaxe", Material.WOODEN_PICKAXE, "get_stone"),
        feat("story/smelt_iron", "Acquire Hardware", "Smelt an Iron Ingot", Material.IRON_INGOT, "iron"),
        feat("story/mine_diamond", "Diamonds!", "Acquire diamonds", Material.DIAMOND, "diamond"),
        feat("story/enter_the_nether", "We Need to Go Deeper", "Build, light and enter a Nether Portal", Material.OBSIDIAN, "entered_nether"));

    private static Feat feat(String key, String title, String description, Material icon, String... criteria) {
        return new Feat(NamespacedKey.minecraft(key), title, description, icon, List.of(criteria));
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public List<String> getCriteria() { return criteria; }
    @Override public AdvancementRequirements getRequirements() {
        return () -> criteria.stream().map(c -> (AdvancementRequirement) new AdvancementRequirement() {
            @Override public List<String> getRequiredCriteria() { return List.of(c); }
            @Override public boolean isStrict() { return false; }
        }).toList();
    }
    @Override public AdvancementDisplay getDisplay() { return this; }
    @Override public String getTitle() { return title; }
    @Override public String getDescription() { return description; }
    @Override public ItemStack getIcon() { return new ItemStack(icon); }
    @Override public boolean shouldShowToast() { return true; }
    @Override public boolean shouldAnnounceChat() { return true; }
    @Override public boolean isHidden() { return false; }
    @Override public AdvancementDisplayType getType() { return AdvancementDisplayType.TASK; }
}
