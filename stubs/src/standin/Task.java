// Stand-in (stubs/) for a Paper server's scheduled task, which no registry here serves.
package standin;

import org.bukkit.scheduler.BukkitTask;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

/** A task on the stand-in server's tick clock; public so that cancel() can be called by reflection. */
public final class Task implements BukkitTask, ScheduledTask {

    final long due;
    final long order;
    final Runnable action;
    boolean cancelled;

    Task(long due, long order, Runnable action) {
        this.due = due;
        this.order = order;
        this.action = action;
    }

    @Override
    public void cancel() { cancelled = true; }
}
