/*
 * Checks what enabling writes to the data folder, the register and login path with its saved hash
 * and IP, and PasswordHasher's salted format and its refusals.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PluginStartTest extends ServerTestBase {

    @Test
    void enablingWritesConfigPlayerDataAndLocales() {
        // The fallbacks 0 and true are the opposite of the expected values, so a missing key fails
        // the asserts.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertEquals(6, config.getInt("settings.min-password-length", 0));
        assertFalse(config.getBoolean("email.enabled", true));
        assertTrue(new File(dataFolder, "playerdata.yml").isFile());
        assertTrue(new File(dataFolder, "locale/en_us.yml").isFile());
        assertTrue(new File(dataFolder, "locale/ru_ru.yml").isFile());
    }

    @Test
    void registerStoresHashAndRejoinFromOtherIpNeedsLogin() throws Exception {
        StandInPlayer alice = server.join("Alice", "127.0.0.5", "en_us");
        assertTrue(frozen(alice));
        server.chat(alice, "/register secret1 secret1 alice@example.org");
        assertFalse(frozen(alice));
        assertTrue(loggedIn(alice));
        // Sounds played to the player are recorded among their lines, which is how the level-up
        // sound on registering is checked.
        assertTrue(alice.lines().contains("sound: ENTITY_PLAYER_LEVELUP"));
        String hash = stored(alice, "password");
        assertNotEquals("secret1", hash);
        assertTrue(PasswordHasher.verify("secret1", hash));

        server.quit(alice);
        alice = server.join("Alice", "127.0.0.9", "en_us");
        assertTrue(frozen(alice));
        // A wrong password leaves the player frozen; the right one unfreezes them and saves the
        // new IP.
        server.chat(alice, "/login wrong12");
        assertTrue(frozen(alice));
        assertFalse(loggedIn(alice));
        server.chat(alice, "/login secret1");
        assertFalse(frozen(alice));
        assertTrue(loggedIn(alice));
        assertEquals("127.0.0.9", stored(alice, "ip"));

        // Где почта может повторяться, чужой аккаунт с ней остаётся
        configure("settings.allow-duplicate-emails", true);
        server.chat(server.join("Bob", "127.0.0.6", "en_us"), "/register secret2 secret2 alice@example.org");
        assertTrue(PasswordHasher.verify("secret1", stored(alice, "password")));
    }

    @Test
    void passwordHashIsSaltedAndRefusesWrongOrUnreadableValues() {
        String first = PasswordHasher.hash("secret1");
        // The random salt makes two hashes of the same password differ, yet each one verifies.
        assertNotEquals(first, PasswordHasher.hash("secret1"));
        assertTrue(PasswordHasher.verify("secret1", first));
        assertFalse(PasswordHasher.verify("secret2", first));
        // Three kinds of stored value verify as false: one without three parts, one with an
        // unreadable Base64 or number part, and one with zero iterations. PBEKeySpec refuses zero
        // iterations with IllegalArgumentException, which verify turns into false.
        assertFalse(PasswordHasher.verify("secret1", "secret1"));
        assertFalse(PasswordHasher.verify("secret1", "x:%%:abc"));
        assertFalse(PasswordHasher.verify("secret1", "0:AAAA:AAAA"));
    }
}
