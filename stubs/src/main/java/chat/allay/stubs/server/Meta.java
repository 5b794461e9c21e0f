// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.*;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.map.MapView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * An item's meta: its values in one map, so copies and comparisons are plain. Every meta can be damaged and
 * repaired; the subclasses add what their item types hold, picked by {@link #of(Material)}.
 */
class Meta implements ItemMeta, Damageable, Repairable {
    protected Map<String, Object> v = new LinkedHashMap<>();

    /** The meta kind a fresh item of the type gets. */
    static Meta of(Material type) {
        String n = type.name();
        if (type == Material.ENCHANTED_BOOK) return new Stored();
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) return new Potion();
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) return new Book();
        if (n.startsWith("LEATHER_") && (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS"))) return new Leather();
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) return new Armor();
        if (n.endsWith("BUNDLE")) return new Bundle();
        if (type == Material.FIREWORK_ROCKET) return new Firework();
        if (type == Material.FIREWORK_STAR) return new Star();
        if (type == Material.SUSPICIOUS_STEW) return new Stew();
        if (type == Material.FILLED_MAP) return new Map_();
        if (n.endsWith("SHULKER_BOX")) return new Stateful();
        // Every other type, air included, gets a plain Meta here, whereas Bukkit gives air no meta
        // at all (null) and gives types such as skulls and banners their own meta kinds.
        return new Meta();
    }

    @SuppressWarnings("unchecked")
    protected <T> T get(String key) { return (T) v.get(key); }
    protected void put(String key, Object value) {
        if (value == null) v.remove(key);
        else v.put(key, value);
    }
    protected <T> List<T> list(String key) {
        List<T> l = get(key);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    @Override public boolean hasDisplayName() { return v.containsKey("name"); }
    @Override public String getDisplayName() { return get("name"); }
    @Override public void setDisplayName(String name) { put("name", name); }
    @Override public boolean hasItemName() { return v.containsKey("itemName"); }
    @Override public String getItemName() { return get("itemName"); }
    @Override public void setItemName(String name) { put("itemName", name); }
    @Override public boolean hasLore() { return v.containsKey("lore"); }
    @Override public List<String> getLore() { return hasLore() ? list("lore") : null; }
    @Override public void setLore(List<String> lore) { put("lore", lore == null || lore.isEmpty() ? null : new ArrayList<>(lore)); }
    @Override public boolean isUnbreakable() { return v.containsKey("unbreakable"); }
    @Override public void setUnbreakable(boolean unbreakable) { put("unbreakable", unbreakable ? true : null); }
    @Override public boolean isHideTooltip() { return v.containsKey("hideTooltip"); }
    @Override public void setHideTooltip(boolean hide) { put("hideTooltip", hide ? true : null); }
    @Override public boolean hasEnchantmentGlintOverride() { return v.containsKey("glint"); }
    @Override public Boolean getEnchantmentGlintOverride() { return get("glint"); }
    @Override public void setEnchantmentGlintOverride(Boolean glint) { put("glint", glint); }
    @Override public boolean hasItemModel() { return v.containsKey("model"); }
    @Override public NamespacedKey getItemModel() { return get("model"); }
    @Override public void setItemModel(NamespacedKey model) { put("model", model); }
    @Override public boolean hasFood() { return v.containsKey("food"); }
    @Override public FoodComponent getFood() {
        Food food = get("food");
        return food == null ? new Food() : food.copy();
    }
    @Override public void setFood(FoodComponent food) { put("food", food == null ? null : new Food(food.getNutrition(), food.getSaturation(), food.canAlwaysEat())); }
    @Override public boolean hasAttributeModifiers() { return v.containsKey("modifiers"); }
    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        Multimap<Attribute, AttributeModifier> m = get("modifiers");
        return m == null ? null : LinkedHashMultimap.create(m);
    }

    @Override public boolean hasDamage() { return v.containsKey("damage"); }
    @Override public int getDamage() { Integer d = get("damage"); return d == null ? 0 : d; }
    @Override public void setDamage(int damage) { put("damage", damage > 0 ? damage : null); }
    @Override public boolean hasRepairCost() { return v.containsKey("repairCost"); }
    @Override public int getRepairCost() { Integer c = get("repairCost"); return c == null ? 0 : c; }
    @Override public void setRepairCost(int cost) { put("repairCost", cost > 0 ? cost : null); }

    @Override public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.v = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : v.entrySet()) {
                Object value = e.getValue();
                if (value instanceof List<?> l) value = new ArrayList<>(l);
                else if (value instanceof Map<?, ?> m) value = new LinkedHashMap<>(m);
                copy.v.put(e.getKey(), value);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((Meta) o).v.equals(v); }
    @Override public int hashCode() { return v.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + v; }

    /** A food component, compared by value. */
    static final class Food implements FoodComponent {
        private int nutrition;
        private float saturation;
        private boolean always;
        Food() {}
        Food(int nutrition, float saturation, boolean always) { this.nutrition = nutrition; this.saturation = saturation; this.always = always; }
        Food copy() { return new Food(nutrition, saturation, always); }
        @Override public int getNutrition() { return nutrition; }
        @Override public void setNutrition(int nutrition) { this.nutrition = nutrition; }
        @Override public float getSaturation() { return saturation; }
        @Override public void setSaturation(float saturation) { this.saturation = saturation; }
        @Override public boolean canAlwaysEat() { return always; }
        @Override public void setCanAlwaysEat(boolean always) { this.always = always; }
        @Override public boolean equals(Object o) { return o instanceof Food f && f.nutrition == nutrition && f.saturation == saturation && f.always == always; }
        @Override public int hashCode() { return java.util.Objects.hash(nutrition, saturation, always); }
    }

    /** Enchanted books. */
    static final class Stored extends Meta implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored() { Map<Enchantment, Integer> m = get("stored"); return m == null ? new LinkedHashMap<>() : m; }
        @Override public boolean hasStoredEnchants() { return !stored().isEmpty(); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored()); }
        @Override public int getStoredEnchantLevel(Enchantment e) { return stored().getOrDefault(e, 0); }
        @Override public boolean addStoredEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
            Map<Enchantment, Integer> m = new LinkedHashMap<>(stored());
            Integer old = m.put(e, level);
            put("stored", m);
            return old == null || old != level;
        }
    }

    /** Potions, splash and lingering potions, tipped arrows. */
    static final class Potion extends Meta implements PotionMeta {
        @Override public PotionType getBasePotionType() { return get("base"); }
        @Override public void setBasePotionType(PotionType type) { put("base", type); }
        @Override public boolean hasBasePotionType() { return v.containsKey("base"); }
        @Override public boolean hasCustomEffects() { return v.containsKey("effects"); }
        @Override public List<PotionEffect> getCustomEffects() { return list("effects"); }
        @Override public boolean addCustomEffect(PotionEffect effect, boolean overwrite) { return addEffect(this, effect, overwrite); }
        @Override public boolean hasColor() { return v.containsKey("color"); }
        @Override public Color getColor() { return get("color"); }
    }

    private static boolean addEffect(Meta meta, PotionEffect effect, boolean overwrite) {
        List<PotionEffect> effects = meta.list("effects");
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType() != effect.getType()) continue;
            if (!overwrite) return false;
            effects.set(i, effect);
            meta.put("effects", effects);
            return true;
        }
        effects.add(effect);
        meta.put("effects", effects);
        return true;
    }

    /** Written and writable books. */
    static final class Book extends Meta implements BookMeta {
        @Override public boolean hasPages() { return v.containsKey("pages"); }
        @Override public List<String> getPages() { return list("pages"); }
        @Override public void setPages(List<String> pages) { put("pages", pages == null || pages.isEmpty() ? null : new ArrayList<>(pages)); }
        /**
         * Page numbers start at 1; a number out of range fails here with the list's
         * IndexOutOfBoundsException, while Bukkit checks the number first and throws
         * IllegalArgumentException.
         */
        @Override public String getPage(int page) { return getPages().get(page - 1); }
        @Override public int getPageCount() { return getPages().size(); }
        @Override public boolean hasTitle() { return v.containsKey("title"); }
        @Override public String getTitle() { return get("title"); }
        @Override public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            put("title", title);
            return true;
        }
        @Override public boolean hasAuthor() { return v.containsKey("author"); }
        @Override public String getAuthor() { return get("author"); }
        @Override public void setAuthor(String author) { put("author", author); }
        @Override public boolean hasGeneration() { return v.containsKey("generation"); }
        @Override public Generation getGeneration() { return get("generation"); }
        @Override public void setGeneration(Generation generation) { put("generation", generation); }
    }

    /** Armour that takes a trim. */
    static class Armor extends Meta implements ArmorMeta {
        @Override public boolean hasTrim() { return v.containsKey("trim"); }
        @Override public ArmorTrim getTrim() { return get("trim"); }
        @Override public void setTrim(ArmorTrim trim) { put("trim", trim); }
    }

    /** Leather armour, dyed. */
    static final class Leather extends Armor implements LeatherArmorMeta {
        @Override public Color getColor() { Color c = get("color"); return c == null ? Color.fromRGB(0xA06540) : c; }
        @Override public void setColor(Color color) { put("color", color); }
    }

    /** Bundles. */
    static final class Bundle extends Meta implements BundleMeta {
        @Override public boolean hasItems() { return v.containsKey("items"); }
        @Override public List<ItemStack> getItems() { return list("items"); }
        @Override public void setItems(List<ItemStack> items) { put("items", items == null || items.isEmpty() ? null : new ArrayList<>(items)); }
        @Override public void addItem(ItemStack item) {
            List<ItemStack> items = getItems();
            items.add(item.clone());
            put("items", items);
        }
    }

    /** Firework rockets. */
    static final class Firework extends Meta implements FireworkMeta {
        @Override public int getPower() { Integer p = get("power"); return p == null ? 1 : p; }
        /**
         * Any power is stored, negative ones too, while Bukkit rejects a negative power or one
         * above its maximum with IllegalArgumentException.
         */
        @Override public void setPower(int power) { put("power", power); }
        @Override public boolean hasEffects() { return v.containsKey("effects"); }
        @Override public List<FireworkEffect> getEffects() { return list("effects"); }
        @Override public int getEffectsSize() { return getEffects().size(); }
        @Override public void addEffect(FireworkEffect effect) { addEffects(List.of(effect)); }
        @Override public void addEffects(Iterable<FireworkEffect> effects) {
            List<FireworkEffect> all = getEffects();
            effects.forEach(all::add);
            put("effects", all.isEmpty() ? null : all);
        }
        @Override public void clearEffects() { put("effects", null); }
    }

    /** Firework stars. */
    static final class Star extends Meta implements FireworkEffectMeta {
        @Override public boolean hasEffect() { return v.containsKey("effect"); }
        @Override public FireworkEffect getEffect() { return get("effect"); }
        @Override public void setEffect(FireworkEffect effect) { put("effect", effect); }
    }

    /** Suspicious stew. */
    static final class Stew extends Meta implements SuspiciousStewMeta {
        @Override public boolean hasCustomEffects() { return v.containsKey("effects"); }
        @Override public List<PotionEffect> getCustomEffects() { return list("effects"); }
        @Override public boolean addCustomEffect(PotionEffect effect, boolean overwrite) { return addEffect(this, effect, overwrite); }
    }

    /** Filled maps. */
    static final class Map_ extends Meta implements MapMeta {
        @Override public boolean hasMapView() { return v.containsKey("map"); }
        @Override public MapView getMapView() { return get("map"); }
        @Override public void setMapView(MapView map) { put("map", map); }
    }

    /** Items that carry a block's state, such as shulker boxes. */
    static final class Stateful extends Meta implements BlockStateMeta {
        @Override public boolean hasBlockState() { return v.containsKey("state"); }
        @Override public BlockState getBlockState() { return get("state"); }
        @Override public void setBlockState(BlockState state) { put("state", state); }
    }
}
