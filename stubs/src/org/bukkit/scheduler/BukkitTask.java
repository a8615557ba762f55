// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
