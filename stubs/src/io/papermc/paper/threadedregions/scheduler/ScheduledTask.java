// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
