/*
 * Exercises the admin command, tab completion, quitting and stopping on a running server.
 * configure edits config.yml and reloads it from the console, players type commands in chat, and
 * the assertions read the last lines each side received or the saved player data.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /betterauth reload, tab completion, quitting and stopping the server. */
class AdminTest extends ServerTestBase {

    @Test
    void reloadTakesTheNewConfigOnlyFromAnAdmin() throws Exception {
        // The reload issued by configure is what puts the new minimum length of 10 in force, and
        // the last console line shows that it ran.
        configure("settings.min-password-length", 10);
        assertEquals("✧ Configuration reloaded.", server.consoleLines().get(server.consoleLines().size() - 1));
        StandInPlayer alice = server.join("Alice", "127.0.0.5", "en_us");
        // secret1 has seven characters, under the new minimum, so nothing is saved. secret1234 has
        // ten, and with email off by default it logs the player in.
        server.chat(alice, "/register secret1 secret1 alice@example.org");
        assertTrue(lastLines(alice, 3).contains("at least 10 characters"));
        assertNull(stored(alice, "password"));
        server.chat(alice, "/register secret1234 secret1234 alice@example.org");
        assertTrue(loggedIn(alice));

        // Being logged in is not enough to reload: a player without the permission is refused.
        server.chat(alice, "/betterauth reload");
        assertEquals("✧ You do not have permission to do that.", alice.lines().get(alice.lines().size() - 1));
        // An extra argument on the Russian alias gets the usage line instead of the permission
        // refusal, in English for this en_us client.
        server.chat(alice, "/авторизация reload now");
        assertEquals("✧ Usage: /betterauth reload", alice.lines().get(alice.lines().size() - 1));
        server.console("betterauth");
        assertEquals("✧ Usage: /betterauth reload", server.consoleLines().get(server.consoleLines().size() - 1));
    }

    @Test
    void tabHintsFollowTheLanguageOfTheAlias() {
        // Hints follow the alias typed, not the en_us client locale, and name only the argument at
        // the cursor. After two words of /reg that is the third argument, the email.
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        assertEquals(List.of("reload"), server.tab(bob, "/betterauth "));
        assertEquals(List.of("перезагрузка"), server.tab(bob, "/авторизация "));
        assertEquals(List.of("<email>"), server.tab(bob, "/reg a b "));
        assertEquals(List.of("<почта>"), server.tab(bob, "/рег a b "));
        assertEquals(List.of("<password>"), server.tab(bob, "/login "));
        assertEquals(List.of("<пароль>"), server.tab(bob, "/вх "));
        assertEquals(List.of("<code from email>"), server.tab(bob, "/verify "));
        assertEquals(List.of("<код из письма>"), server.tab(bob, "/вериф "));
        assertEquals(List.of("<code from email>"), server.tab(bob, "/confirm "));
        assertEquals(List.of("<код из письма>"), server.tab(bob, "/подтверждение "));
        assertEquals(List.of("<new password>"), server.tab(bob, "/newpassword 1 "));
        assertEquals(List.of("<повторите пароль>"), server.tab(bob, "/нов_пар 1 2 "));
        // A command without arguments, or a cursor past the last argument, gets an empty list.
        assertEquals(List.of(), server.tab(bob, "/сброс_пароля "));
        assertEquals(List.of(), server.tab(bob, "/login a "));
    }

    @Test
    void quitIsAnnouncedAndStopSavesPlayerData() {
        StandInPlayer alice = registered("Alice", "127.0.0.5");
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        server.quit(alice);
        assertEquals("Alice left the server", bob.lines().get(bob.lines().size() - 1));

        // Deleting the file first shows that stop writes the player data held in memory back out.
        File playerData = new File(dataFolder, "playerdata.yml");
        assertTrue(playerData.delete());
        server.stop();
        assertTrue(playerData.isFile());
        assertTrue(PasswordHasher.verify("secret1", stored(alice, "password")));
        assertFalse(stored(alice, "ip").isEmpty());
    }
}
