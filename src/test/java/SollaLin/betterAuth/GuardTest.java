/*
 * Checks the guard that holds back a player who has not logged in. A list of event factories is
 * fired before and after registration; every event must be cancelled at first and pass afterwards.
 * Experience gain and death are damped rather than cancelled, and command lines are allowed or
 * blocked according to the player's stage.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Function;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GuardTest extends ServerTestBase {

    /** A horse of which only the type is read. */
    private Entity horse() {
        // The proxy answers getType with HORSE and returns null for every other method, so only
        // getType may be called; a method returning a primitive would fail on the null.
        return (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[] {Entity.class},
                (proxy, method, args) -> method.getName().equals("getType") ? EntityType.HORSE : null);
    }

    /** Every event the guard cancels for a player who has not logged in. */
    private List<Function<StandInPlayer, Event>> guardedEvents() {
        Entity horse = horse();
        // These are factories rather than events, so each loop fires fresh objects for the given
        // player. Otherwise an event cancelled in the first pass would still read as cancelled in
        // the second.
        return List.of(
                p -> new AsyncPlayerChatEvent(p, "hi"),
                p -> new BlockBreakEvent(p),
                p -> new BlockPlaceEvent(p),
                p -> new PlayerInteractEvent(p),
                p -> new EntityDamageEvent(p),
                p -> new FoodLevelChangeEvent(p),
                p -> new PlayerDropItemEvent(p),
                p -> new EntityPickupItemEvent(p),
                p -> new InventoryClickEvent(p),
                p -> new InventoryDragEvent(p),
                p -> new PlayerEditBookEvent(p),
                p -> new PlayerPortalEvent(p),
                p -> new PlayerFishEvent(p),
                p -> new VehicleEnterEvent(p),
                p -> new PlayerLeashEntityEvent(p),
                p -> new PlayerInteractEntityEvent(p, horse),
                p -> new EntityDamageByEntityEvent(p, horse));
    }

    @Test
    void actionsAreBlockedUntilLoginAndPassAfter() {
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        assertFalse(loggedIn(bob));
        for (Function<StandInPlayer, Event> event : guardedEvents()) {
            Event fired = server.fire(event.apply(bob));
            assertTrue(fired.isCancelled(), fired.getClass().getSimpleName());
        }
        // Experience gain is not cancelled; its amount is set to 0 instead.
        assertEquals(0, server.fire(new PlayerExpChangeEvent(bob, 7)).getAmount());
        // On death the player keeps the inventory, and neither the item nor the 5 experience drop.
        PlayerDeathEvent death = server.fire(new PlayerDeathEvent(bob, List.of(new ItemStack()), 5));
        assertTrue(death.getKeepInventory());
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
        // Damage between this player and a logged-in one is still cancelled, because one side has
        // not logged in.
        assertTrue(server.fire(new EntityDamageByEntityEvent(bob, registered("Alice", "127.0.0.5"))).isCancelled());

        // Email is off by default, so registering logs the player in, and the same events must now
        // pass unchanged.
        server.chat(bob, "/register secret1 secret1 bob@example.org");
        assertTrue(loggedIn(bob));
        for (Function<StandInPlayer, Event> event : guardedEvents()) {
            Event fired = server.fire(event.apply(bob));
            assertFalse(fired.isCancelled(), fired.getClass().getSimpleName());
        }
        assertEquals(7, server.fire(new PlayerExpChangeEvent(bob, 7)).getAmount());
        assertFalse(server.fire(new PlayerDeathEvent(bob, List.of(new ItemStack()), 5)).getKeepInventory());
        assertFalse(commandBlocked(bob, "/msg Alice hi"));
    }

    @Test
    void onlyTheAuthCommandsOfEachStagePass() {
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        // Before registering, only registration and login pass. /РЕГ shows that aliases match
        // regardless of case, while /verify belongs to a later stage.
        assertFalse(commandBlocked(bob, "/login secret1"));
        assertFalse(commandBlocked(bob, "/РЕГ a b c"));
        assertTrue(commandBlocked(bob, "/verify 123456"));
        assertTrue(commandBlocked(bob, "/spawn"));
        // A blocked command before registering is answered with the register prompt.
        assertTrue(lastLines(bob, 3).contains("Register to play"));

        registered("Alice", "127.0.0.5");
        // Rejoining from another IP puts the registered player in the confirmation stage, where
        // /confirm and /newpassword pass.
        server.quit(server.player("Alice"));
        StandInPlayer alice = server.join("Alice", "127.0.0.9", "en_us");
        assertFalse(commandBlocked(alice, "/confirm 123456"));
        assertFalse(commandBlocked(alice, "/newpassword 1 2 3"));
        assertTrue(commandBlocked(alice, "/spawn"));

        for (StandInPlayer player : List.of(bob, alice)) {
            // These commands are refused at both stages with an access-denied line rather than the
            // stage prompt.
            for (String banned : List.of("/msg Alice hi", "/me waves", "/skin steve")) {
                assertTrue(commandBlocked(player, banned), banned);
                assertTrue(lastLines(player, 3).contains("Access denied"));
            }
        }
    }
}
