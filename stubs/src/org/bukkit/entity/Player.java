// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity {
    InetSocketAddress getAddress();
    String getLocale();
    boolean isOnline();
    void kickPlayer(String message);
    void setPlayerListName(String name);
    void resetTitle();
    void playSound(Location location, Sound sound, float volume, float pitch);
}
