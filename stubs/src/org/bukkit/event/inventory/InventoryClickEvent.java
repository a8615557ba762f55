// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event implements Cancellable {

    private final HumanEntity who;

    public InventoryClickEvent(HumanEntity who) { this.who = who; }

    public HumanEntity getWhoClicked() { return who; }
}
