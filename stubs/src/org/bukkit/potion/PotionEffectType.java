// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_NAME = new ConcurrentHashMap<>();

    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS") {};
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("WATER_BREATHING") {};
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS") {};

    private final String name;

    protected PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    /**
     * Only the three types above resolve; other Bukkit names give null.
     */
    public static PotionEffectType getByName(String name) { return BY_NAME.get(name.toUpperCase()); }
}
