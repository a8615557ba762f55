// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {

    private final LivingEntity who;

    public EntityPickupItemEvent(LivingEntity who) { this.who = who; }

    public LivingEntity getEntity() { return who; }
}
