// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.List;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementRequirement;
import org.bukkit.advancement.AdvancementRequirements;

/** One of a handful of the game's advancements; each criterion is a requirement of its own. */
record Feat(NamespacedKey key, String title, String description, List<String> criteria) implements Advancement, AdvancementDisplay {
    /**
     * Only these five advancements exist here, while a real server lists every advancement of the
     * game, far more than five.
     */
    static final List<Advancement> ALL = List.of(
        feat("story/root", "Minecraft", "The heart and story of the game", "crafting_table"),
        feat("story/mine_stone", "Stone Age", "Mine Stone with your new Pickaxe", "get_stone"),
        feat("story/smelt_iron", "Acquire Hardware", "Smelt an Iron Ingot", "iron"),
        feat("story/mine_diamond", "Diamonds!", "Acquire diamonds", "diamond"),
        feat("story/enter_the_nether", "We Need to Go Deeper", "Build, light and enter a Nether Portal", "entered_nether"));

    private static Feat feat(String key, String title, String description, String... criteria) {
        return new Feat(NamespacedKey.minecraft(key), title, description, List.of(criteria));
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
    @Override public boolean isHidden() { return false; }
}
