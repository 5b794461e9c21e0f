// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface Player extends HumanEntity, OfflinePlayer {
    String getLocale();
    InetSocketAddress getAddress();
    boolean performCommand(String command);
    void chat(String message);

    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getFoodLevel();
    void setFoodLevel(int level);
    float getSaturation();
    void setSaturation(float saturation);

    Location getCompassTarget();
    void setCompassTarget(Location target);

    int getStatistic(Statistic statistic);
    int getStatistic(Statistic statistic, Material material);
    int getStatistic(Statistic statistic, EntityType entity);
    AdvancementProgress getAdvancementProgress(Advancement advancement);

    void playSound(Location at, Sound sound, float volume, float pitch);
    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data, boolean force);
    void openBook(ItemStack book);
    /** Shows a block to this player alone, until the real one is sent again; a host that draws no blocks ignores it. */
    default void sendBlockChange(Location at, BlockData data) { }
    void showDialog(Dialog dialog);
    void clearDialog();

    @Override Spigot spigot();

    /**
     * An interface here, but a class in Spigot, where its methods throw
     * UnsupportedOperationException unless the server overrides them; here every implementer must
     * write both sendMessage methods.
     */
    interface Spigot extends CommandSender.Spigot {
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
