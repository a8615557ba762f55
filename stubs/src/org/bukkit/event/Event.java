// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.event;

/**
 * Base of all events. The cancelled flag lives here for the stand-in's brevity; only events that
 * implement Cancellable are cancelled by listeners.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
