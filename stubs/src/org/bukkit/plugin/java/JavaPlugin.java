// Stand-in (stubs/) for the Bukkit/Paper API, which no registry here serves: only what BetterAuth calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader loader;
    private Map<String, PluginCommand> commands;
    private Logger logger;

    /** Called by the stand-in server before onEnable: what the real plugin loader hands in. */
    public final void init(Server server, String name, File dataFolder, ClassLoader loader, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** A command of this plug-in by its name or one of its aliases. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** A file packed in the plug-in's jar, or null. */
    public InputStream getResource(String filename) { return loader.getResourceAsStream(filename); }
}
