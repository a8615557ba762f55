// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerLeashEntityEvent extends Event implements Cancellable {

    private final Player who;

    public PlayerLeashEntityEvent(Player who) { this.who = who; }

    public Player getPlayer() { return who; }
}
