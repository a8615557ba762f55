// Stand-in (stubs/) for a player connected to a Paper server, which no registry here serves.
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/**
 * A client joined to the stand-in server. Every line its client would show is printed with the
 * player's name in front and kept in lines().
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final String locale;
    private final List<String> lines = new ArrayList<>();
    private final Set<String> effects = new LinkedHashSet<>();
    private String listName;
    private boolean invulnerable;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, String locale) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.locale = locale;
        this.listName = name;
    }

    /** What the client has shown so far, colour codes stripped. */
    public List<String> lines() { return lines; }
    /** Names of the potion effects the player has now. */
    public Set<String> effects() { return effects; }
    public String listName() { return listName; }
    public boolean isInvulnerable() { return invulnerable; }

    void show(String line) {
        String text = StandInServer.strip(line);
        lines.add(text);
        server.print("[" + name + "] " + text);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public String getLocale() { return locale; }
    @Override public boolean isOnline() { return online; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    /**
     * A fresh empty Location on each call, while Paper gives the player's actual position.
     */
    @Override public Location getLocation() { return new Location(); }
    @Override public void sendMessage(String message) { show(message); }
    @Override public boolean hasPermission(String permission) { return server.isDefaultPermission(permission); }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    /**
     * Does nothing here, while Paper clears the title shown on the client.
     */
    @Override public void resetTitle() {}

    @Override
    public void kickPlayer(String message) {
        show("kicked: " + message);
        server.quit(this);
    }

    @Override
    public void setPlayerListName(String name) {
        listName = name == null ? this.name : name;
        show("list name: " + listName);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound: " + sound.name());
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.add(effect.getType().getName());
        show("effect added: " + effect.getType().getName());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type.getName())) {
            show("effect removed: " + type.getName());
        }
    }

    /** Like Paper's: a task whose player has left runs the retired callback instead. */
    @Override
    public EntityScheduler getScheduler() {
        // Unlike Paper, this never returns null for a player who has already left; the task is
        // still scheduled, and when it fires it runs the retired callback instead.
        return (plugin, task, retired, delay) -> {
            Task[] self = new Task[1];
            self[0] = server.schedule(delay, () -> {
                if (online) {
                    task.accept(self[0]);
                } else if (retired != null) {
                    retired.run();
                }
            });
            return self[0];
        };
    }
}
