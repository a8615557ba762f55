// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
