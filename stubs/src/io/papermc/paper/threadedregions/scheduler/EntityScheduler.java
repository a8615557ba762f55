// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity; a task whose entity has left runs retired instead, if given. */
public interface EntityScheduler {
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
