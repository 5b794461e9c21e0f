// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/** Villagers and what they trade: a novice's offer from level 1 and an apprentice's from level 2, by profession. */
final class Trades {
    private Trades() {}

    /** Each profession's offers, "WANTS COUNT [WANTS COUNT] > GIVES COUNT", one a level. */
    private static final Map<Villager.Profession, String> OFFERS = Map.ofEntries(
        Map.entry(Villager.Profession.ARMORER, "COAL 15 > EMERALD 1; EMERALD 5 > IRON_HELMET 1"),
        Map.entry(Villager.Profession.BUTCHER, "CHICKEN 14 > EMERALD 1; EMERALD 1 > COOKED_PORKCHOP 5"),
        Map.entry(Villager.Profession.CARTOGRAPHER, "PAPER 24 > EMERALD 1; GLASS_PANE 11 > EMERALD 1"),
        Map.entry(Villager.Profession.CLERIC, "ROTTEN_FLESH 32 > EMERALD 1; EMERALD 1 > REDSTONE 2"),
        Map.entry(Villager.Profession.FARMER, "WHEAT 20 > EMERALD 1; EMERALD 1 > BREAD 6"),
        Map.entry(Villager.Profession.FISHERMAN, "STRING 20 > EMERALD 1; COD 6 EMERALD 1 > COOKED_COD 6"),
        Map.entry(Villager.Profession.FLETCHER, "STICK 32 > EMERALD 1; EMERALD 1 > ARROW 16"),
        Map.entry(Villager.Profession.LEATHERWORKER, "LEATHER 6 > EMERALD 1; EMERALD 3 > LEATHER_BOOTS 1"),
        Map.entry(Villager.Profession.LIBRARIAN, "PAPER 24 > EMERALD 1; EMERALD 9 > BOOKSHELF 1"),
        Map.entry(Villager.Profession.MASON, "CLAY_BALL 10 > EMERALD 1; EMERALD 1 > BRICKS 10"),
        Map.entry(Villager.Profession.SHEPHERD, "WHITE_WOOL 18 > EMERALD 1; EMERALD 2 > SHEARS 1"),
        Map.entry(Villager.Profession.TOOLSMITH, "COAL 15 > EMERALD 1; EMERALD 1 > STONE_AXE 1"),
        Map.entry(Villager.Profession.WEAPONSMITH, "COAL 15 > EMERALD 1; EMERALD 3 > IRON_AXE 1"));

    /** A villager of the profession and level (1 to 5) standing in the world, with the offers of its levels. */
    static Villager spawn(FlatWorld world, Location at, Villager.Profession profession, int level) {
        if (level < 1 || level > 5) throw new IllegalArgumentException("a villager's level is 1 to 5");
        List<MerchantRecipe> offers = new ArrayList<>();
        String[] all = OFFERS.getOrDefault(profession, "").split("; ");
        for (int i = 0; i < Math.min(level, all.length) && !all[i].isEmpty(); i++) {
            String[] wants = all[i].split(" > ")[0].split(" "), gives = all[i].split(" > ")[1].split(" ");
            MerchantRecipe offer = new MerchantRecipe(new ItemStack(Material.valueOf(gives[0]), Integer.parseInt(gives[1])), 16);
            for (int w = 0; w < wants.length; w += 2) offer.addIngredient(new ItemStack(Material.valueOf(wants[w]), Integer.parseInt(wants[w + 1])));
            offers.add(offer);
        }
        Villager villager = world.entity(Villager.class, at, Map.of("profession", profession, "villagerLevel", level, "recipes", offers));
        world.entities.add(villager);
        return villager;
    }
}
