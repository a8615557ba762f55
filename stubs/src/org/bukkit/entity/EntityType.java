// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, HORSE
}
