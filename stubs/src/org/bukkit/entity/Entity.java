// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    void setInvulnerable(boolean flag);
    EntityScheduler getScheduler();
}
