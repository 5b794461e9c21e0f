// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BrewingStand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An inventory: a row of slots. A stack set in a slot is copied in; the stack got from a slot is the one kept there,
 * so changing it changes the inventory, as on a real server.
 */
class Inv implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Location location;
    final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    Inv(InventoryHolder holder, int size, String title, Location location) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
        this.location = location;
    }

    private static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    /** The slots addItem and removeItem work on. */
    protected int storage() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) {
        if (empty(slots[index])) slots[index] = null;
        return slots[index];
    }
    @Override public synchronized void setItem(int index, ItemStack item) { slots[index] = empty(item) ? null : item.clone(); }

    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null or air stack is skipped here and leaves nothing in the returned map, while
            // Bukkit's addItem throws IllegalArgumentException when any element is null.
            if (empty(item)) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack in = getItem(s);
                if (in == null || !in.isSimilar(item) || in.getAmount() >= max) continue;
                int moved = Math.min(amount, max - in.getAmount());
                in.setAmount(in.getAmount() + moved);
                amount -= moved;
            }
            for (int s = 0; s < storage() && amount > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                slots[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (empty(item)) continue;
            int amount = item.getAmount();
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack in = getItem(s);
                if (in == null || !in.isSimilar(item)) continue;
                int taken = Math.min(amount, in.getAmount());
                in.setAmount(in.getAmount() - taken);
                if (in.getAmount() <= 0) slots[s] = null;
                amount -= taken;
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }
    @Override public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("too many items: " + items.length + " > " + slots.length);
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storage()); }
    @Override public synchronized void setStorageContents(ItemStack[] items) {
        if (items.length > storage()) throw new IllegalArgumentException("too many items: " + items.length + " > " + storage());
        for (int i = 0; i < storage(); i++) setItem(i, i < items.length ? items[i] : null);
    }
    @Override public boolean contains(Material type) { return first(type) >= 0; }
    @Override public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int have = 0;
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null && slots[s].isSimilar(item)) have += slots[s].getAmount();
        return have >= amount;
    }
    @Override public synchronized int first(Material type) {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null && slots[s].getType() == type) return s;
        return -1;
    }
    @Override public synchronized int firstEmpty() {
        for (int s = 0; s < storage(); s++) if (getItem(s) == null) return s;
        return -1;
    }
    @Override public synchronized boolean isEmpty() {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null) return false;
        return true;
    }
    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public void clear(int index) { setItem(index, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    /** A player's inventory: 36 storage slots, then boots, leggings, chestplate, helmet, and the off hand (40). */
    static final class Player extends Inv implements PlayerInventory {
        private int held;

        Player(HumanEntity owner) { super(owner, 41, "Inventory", null); }

        @Override protected int storage() { return 36; }
        @Override public ItemStack getHelmet() { return getItem(39); }
        @Override public ItemStack getChestplate() { return getItem(38); }
        @Override public ItemStack getLeggings() { return getItem(37); }
        @Override public ItemStack getBoots() { return getItem(36); }
        @Override public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
        @Override public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item == null ? new ItemStack(Material.AIR) : item;
        }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public ItemStack getItemInOffHand() {
            ItemStack item = getItem(40);
            return item == null ? new ItemStack(Material.AIR) : item;
        }
        @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
        @Override public int getHeldItemSlot() { return held; }
        /**
         * Only the index is stored here, while a real server also sends the new hotbar slot to the
         * player's client.
         */
        @Override public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("slot " + slot + " is not in the hotbar");
            held = slot;
        }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }

    /** A brewing stand's inventory: three bottles, the ingredient (3) and the fuel (4). */
    static final class Brewer extends Inv implements BrewerInventory {
        Brewer(BrewingStand stand, Location at) { super(stand, 5, "Brewing Stand", at); }

        @Override public ItemStack getIngredient() { return getItem(3); }
        @Override public void setIngredient(ItemStack ingredient) { setItem(3, ingredient); }
        @Override public ItemStack getFuel() { return getItem(4); }
        @Override public void setFuel(ItemStack fuel) { setItem(4, fuel); }
        @Override public BrewingStand getHolder() { return (BrewingStand) super.getHolder(); }
    }

    /** What a player has open: an inventory above their own. */
    record View(Inventory top, Inventory bottom, HumanEntity player, String title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
        @Override public void close() { player.closeInventory(); }
    }
}
