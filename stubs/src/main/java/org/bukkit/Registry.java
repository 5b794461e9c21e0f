// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.structure.Structure;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = of(Sound.values());
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.values());
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.values());
    Registry<PotionType> POTION = of(PotionType.values());
    Registry<Biome> BIOME = of(Biome.values());
    Registry<Structure> STRUCTURE = of(Structure.values());
    Registry<EntityType> ENTITY_TYPE = of(EntityType.values());
    Registry<Art> ART = of(Art.values());
    Registry<GameRule<?>> GAME_RULE = of(GameRule.values());

    T get(NamespacedKey key);

    Stream<T> stream();

    /**
     * Built once from the stub values arrays, so each registry holds only the constants declared
     * in these stubs, not the server's full contents.
     */
    private static <T extends Keyed> Registry<T> of(T[] values) {
        Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        for (T value : values) byKey.put(value.getKey(), value);
        return new Registry<>() {
            @Override public T get(NamespacedKey key) { return byKey.get(key); }
            @Override public Stream<T> stream() { return byKey.values().stream(); }
            @Override public Iterator<T> iterator() { return byKey.values().iterator(); }
        };
    }
}
