// Stand-in (stubs/) for a Paper server, which no registry here serves: it does the host's part for
// BetterAuth and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-ins of a server folder, keeps the online players, fires events to the registered
 * handlers in priority order and runs tasks on a clock of 20 ticks a second. Console lines: join,
 * quit, chat, tab, move, stop, or any other line as a console command.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final File folder;
    private final PrintStream out;
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final PriorityQueue<Task> tasks =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
    private final List<String> consoleLines = new ArrayList<>();
    private long currentTick;
    private long taskCount;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { consoleLines.add(strip(message)); print("[console] " + strip(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
        clock.submit(server::start).get();
        clock.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean stopped = false;
        while (!stopped && (line = in.readLine()) != null) {
            String command = line.replace("\r", "");
            stopped = clock.submit(() -> server.console(command)).get();
        }
        if (!stopped) {
            clock.submit(server::stop).get();
        }
        clock.shutdownNow();
    }

    /** Loads every jar in plugins/ as its plug-in. */
    public void start() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                print("Could not load " + jar.getName() + ": " + e);
                e.printStackTrace(out);
            }
        }
        print("Done. Lines: join <name> <ip> [locale], quit <name>, chat <name> <text>, tab <name> <line>, move <name>, stop, or a console command.");
    }

    /** Reads plugin.yml from the loader, registers its commands and permissions, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, spec) -> {
            PluginCommand command = new PluginCommand();
            own.put(label.toLowerCase(), command);
            Object aliases = spec == null ? null : spec.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                own.put(alias.toString().toLowerCase(), command);
            }
        });
        commands.putAll(own);
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, spec) -> permissionDefaults.put(permission, String.valueOf(spec.get("default"))));

        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, own);
        plugins.add(plugin);
        print("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; answers true when the line was stop. */
    public boolean console(String line) {
        String[] words = line.split(" ", 3);
        StandInPlayer player = words.length > 1 ? player(words[1]) : null;
        try {
            if (player == null && List.of("quit", "chat", "tab", "move").contains(words[0])) {
                print("No player online by that name.");
                return false;
            }
            switch (words[0]) {
                case "stop" -> { stop(); return true; }
                case "join" -> {
                    String[] address = words[2].split(" ");
                    join(words[1], address[0], address.length > 1 ? address[1] : "en_us");
                }
                case "quit" -> quit(player);
                case "chat" -> chat(player, words[2]);
                case "tab" -> print(tab(player, words[2]).toString());
                case "move" -> print("move " + (fire(new PlayerMoveEvent(player)).isCancelled() ? "cancelled" : "allowed"));
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e);
        }
        return false;
    }

    public StandInPlayer join(String name, String ip, String locale) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(ip, 25565), locale);
        players.put(uuid, player);
        broadcast(fire(new PlayerJoinEvent(player, name + " joined the game")).getJoinMessage());
        return player;
    }

    public void quit(StandInPlayer player) {
        if (players.remove(player.getUniqueId()) == null) return;
        player.online = false;
        broadcast(fire(new PlayerQuitEvent(player, player.getName() + " left the game")).getQuitMessage());
    }

    /** A line typed in the client's chat: a command when it starts with a slash. */
    public void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            if (!fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text.substring(1));
            }
        } else if (!fire(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            // The text goes to every online player as typed, ignoring any message, format or
            // recipient changes a handler made to the event, unlike Bukkit, which builds the line
            // from them.
            broadcast("<" + player.getName() + "> " + text);
        }
    }

    /** What the command's tab completer suggests for a partly typed command line. */
    public List<String> tab(StandInPlayer player, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A missing completer gives an empty list in this stub, unlike Bukkit, which then suggests
        // the names of online players matching the last word.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's boolean result is ignored and no command permission is tested, unlike
        // Bukkit, which checks the command's permission first and sends the usage text when the
        // executor returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public <T extends Event> T fire(T event) {
        // Handlers run in the sorted list's order whether or not an earlier one cancelled the
        // event, so @EventHandler(ignoreCancelled = true) has no effect in this stub, unlike
        // Bukkit, which skips such handlers for a cancelled event.
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                    e.printStackTrace(out);
                }
            }
        }
        return event;
    }

    /** Moves the clock on, running each task when its tick comes. */
    public void tick(long ticks) {
        for (long end = currentTick + ticks; currentTick < end; ) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().due <= currentTick) {
                Task task = tasks.poll();
                if (!task.cancelled) {
                    task.action.run();
                }
            }
        }
    }

    public void stop() {
        plugins.forEach(plugin -> {
            print("Disabling " + plugin.getName());
            plugin.onDisable();
        });
        plugins.clear();
        print("Server stopped.");
    }

    public StandInPlayer player(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public List<String> consoleLines() { return consoleLines; }

    Task schedule(long delay, Runnable action) {
        Task task = new Task(currentTick + Math.max(1, delay), taskCount++, action);
        tasks.add(task);
        return task;
    }

    boolean isDefaultPermission(String permission) {
        return "true".equals(permissionDefaults.get(permission));
    }

    void broadcast(String message) {
        if (message != null) {
            new ArrayList<>(players.values()).forEach(p -> p.show(message));
        }
    }

    void print(String line) {
        out.println(line);
    }

    static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so handlers stay registered after stop() disables their
        // plug-in, unlike Bukkit, which keeps handlers per plug-in and drops them on disable.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    /**
     * The plugin argument is ignored and stop() leaves queued tasks in place, unlike Bukkit, which
     * cancels a plug-in's tasks when it is disabled.
     */
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(delay, task); }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public StandInPlayer getPlayer(UUID id) { return players.get(id); }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.4)"; }
}
