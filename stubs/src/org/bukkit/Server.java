// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    Player getPlayer(UUID id);
    BukkitScheduler getScheduler();
    String getBukkitVersion();
    String getVersion();
}
