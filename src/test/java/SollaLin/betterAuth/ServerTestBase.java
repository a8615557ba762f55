package SollaLin.betterAuth;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder and enables the plug-in from plugin.yml, as a
 * server would load its jar.
 */
abstract class ServerTestBase {

    @TempDir
    File folder;
    StandInServer server;
    File dataFolder;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.load(getClass().getClassLoader());
        dataFolder = new File(folder, "plugins/BetterAuth");
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Sets config.yml keys (path, value, path, value...) on disk and reloads from the console. */
    void configure(Object... pathsAndValues) throws IOException {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file);
        server.console("betterauth reload");
    }

    YamlConfiguration playerData() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, "playerdata.yml"));
    }

    String stored(StandInPlayer player, String key) {
        return playerData().getString("players." + player.getUniqueId() + "." + key);
    }

    /** Joins and registers with email disabled, which logs the player in. */
    StandInPlayer registered(String name, String ip) {
        StandInPlayer player = server.join(name, ip, "en_us");
        server.chat(player, "/register secret1 secret1 " + name.toLowerCase() + "@example.org");
        return player;
    }

    boolean frozen(StandInPlayer player) {
        return player.effects().contains("BLINDNESS") && player.isInvulnerable() && player.listName().contains("❄");
    }

    /** The plug-in's guard cancels a move only for a player who is not logged in. */
    boolean loggedIn(StandInPlayer player) {
        return !server.fire(new PlayerMoveEvent(player)).isCancelled();
    }

    /** Whether the guard cancels a command line. */
    boolean commandBlocked(StandInPlayer player, String line) {
        return server.fire(new PlayerCommandPreprocessEvent(player, line)).isCancelled();
    }

    String lastLines(StandInPlayer player, int count) {
        var lines = player.lines();
        return String.join("\n", lines.subList(Math.max(0, lines.size() - count), lines.size()));
    }
}
