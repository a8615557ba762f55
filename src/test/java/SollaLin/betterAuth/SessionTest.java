/*
 * Covers what a joining player meets depending on account and session, and how the per-IP account
 * limit, the login timeout and the wrong-password block behave. It also checks that failed logins
 * counted on several threads are all kept. Settings change through configure, time advances with
 * server ticks or short sleeps, and state is read through frozen, loggedIn and the saved data.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Joining by account state, sessions, the IP limit, the login timeout and the brute-force block. */
class SessionTest extends ServerTestBase {

    @Test
    void joinPromptFollowsTheAccountState() {
        StandInPlayer alice = server.join("Alice", "127.0.0.5", "en_us");
        assertTrue(frozen(alice));
        assertTrue(alice.effects().containsAll(List.of("BLINDNESS", "DARKNESS", "WATER_BREATHING")));
        assertTrue(alice.lines().contains("  ✧ Welcome to the server!"));
        // With email off, this logs the player in and starts a session for this IP.
        server.chat(alice, "/register secret1 secret1 alice@example.org");

        // Действующая сессия с того же IP: вход без пароля
        server.quit(alice);
        alice = server.join("Alice", "127.0.0.5", "en_us");
        assertFalse(frozen(alice));
        assertTrue(loggedIn(alice));
        assertTrue(alice.lines().contains("  ✧ Welcome back!"));

        // Новый IP: вход заново, с подсказкой про /confirm
        server.quit(alice);
        alice = server.join("Alice", "127.0.0.9", "en_us");
        assertTrue(frozen(alice));
        assertFalse(loggedIn(alice));
        assertTrue(alice.lines().contains("  ✧ Login from a new IP address"));
    }

    @Test
    void expiredSessionAsksForThePasswordOnTheKnownIp() throws Exception {
        // A session time of 0 and the 5 ms sleep make the session expire before the rejoin, after
        // which the stored expiry is cleared.
        configure("settings.session-timeout-minutes", 0);
        StandInPlayer alice = registered("Alice", "127.0.0.5");
        Thread.sleep(5);
        server.quit(alice);
        alice = server.join("Alice", "127.0.0.5", "en_us");
        assertTrue(frozen(alice));
        assertFalse(loggedIn(alice));
        assertTrue(alice.lines().contains("  Log in to play:"));
        assertNull(stored(alice, "session_expiry"));
        server.chat(alice, "/login secret1");
        assertTrue(loggedIn(alice));
        assertFalse(frozen(alice));
    }

    @Test
    void ipLimitKicksNewPlayersAndRefusesRegistration() throws Exception {
        configure("settings.max-accounts-per-ip", 1);
        // This player joins before any account exists on the IP, so the join is allowed. After the
        // registration below, the limit of 1 is reached and their own registration is refused.
        StandInPlayer bob = server.join("Bob", "127.0.0.5", "en_us");
        registered("Alice", "127.0.0.5");
        server.chat(bob, "/register secret1 secret1 bob@example.org");
        assertTrue(lastLines(bob, 3).contains("Registration limit reached"));
        assertNull(stored(bob, "password"));

        // A later join from the full IP is kicked at once, while another IP is unaffected.
        StandInPlayer carol = server.join("Carol", "127.0.0.5", "en_us");
        assertFalse(carol.isOnline());
        assertTrue(carol.lines().contains("kicked: Too many accounts are registered from your IP address."));
        assertTrue(server.join("Dave", "127.0.0.6", "en_us").isOnline());
    }

    @Test
    void playersWhoDoNotLogInInTimeAreKicked() throws Exception {
        configure("settings.login-timeout-seconds", 10);
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        StandInPlayer alice = registered("Alice", "127.0.0.5");
        // 10 seconds are 200 ticks at 20 ticks per second. After 199 ticks the unregistered player
        // is still online; the 200th kicks them and removes them from the player list, while the
        // logged-in player stays.
        server.tick(199);
        assertTrue(bob.isOnline());
        server.tick(1);
        assertFalse(bob.isOnline());
        assertNull(server.player("Bob"));
        assertTrue(alice.isOnline());
    }

    @Test
    void wrongPasswordsBlockLoginForTheBlockTime() throws Exception {
        registered("Alice", "127.0.0.5");
        server.quit(server.player("Alice"));
        StandInPlayer alice = server.join("Alice", "127.0.0.9", "en_us");
        // Five attempts in all: the first four wrong passwords report 4 down to 1 left, and the
        // fifth starts the block.
        for (int left = 4; left >= 1; left--) {
            server.chat(alice, "/login wrong12");
            assertTrue(lastLines(alice, 2).contains("Attempts left: " + left));
        }
        server.chat(alice, "/login wrong12");
        // Меньше 300 с до конца блокировки: округление вверх даёт ровно 5 минут
        Thread.sleep(5);
        server.chat(alice, "/login secret1");
        assertFalse(loggedIn(alice));
        assertTrue(lastLines(alice, 4).contains("Too many wrong passwords. Try again in 5 min."));

        // Блокировка на 0 минут снимается сразу, как только её время прошло
        configure("settings.login-block-minutes", 0);
        StandInPlayer bob = registered("Bob", "127.0.0.6");
        server.quit(bob);
        bob = server.join("Bob", "127.0.0.8", "en_us");
        for (int i = 0; i < 5; i++) {
            server.chat(bob, "/login wrong12");
        }
        Thread.sleep(5);
        // After five misses and a 0-minute block, the right password logs the player in and saves
        // the new IP.
        server.chat(bob, "/login secret1");
        assertTrue(loggedIn(bob));
        assertEquals("127.0.0.8", stored(bob, "ip"));
    }

    /** Folia runs each player in its own region thread, so failures arrive on several threads. */
    @Test
    void failedLoginsOnSeveralThreadsAreAllCounted() throws Exception {
        // The plug-in's AuthManager is used directly, with random IDs that belong to no joined
        // player.
        AuthManager auth = BetterAuth.getInstance().getAuthManager();
        ExecutorService regions = Executors.newFixedThreadPool(4);
        List<Future<List<UUID>>> players = new ArrayList<>();
        // Four threads each record one failure for 5000 distinct IDs. A lost update on the shared
        // counts would show up as a wrong remaining number.
        for (int region = 0; region < 4; region++) {
            players.add(regions.submit(() -> {
                List<UUID> ids = new ArrayList<>();
                for (int i = 0; i < 5000; i++) {
                    ids.add(UUID.randomUUID());
                    auth.recordFailedLogin(ids.get(i));
                }
                return ids;
            }));
        }
        for (Future<List<UUID>> ids : players) {
            for (UUID id : ids.get()) {
                // One failure out of the five allowed leaves 4.
                assertEquals(4, auth.getRemainingLoginAttempts(id));
            }
        }
        regions.shutdown();
    }
}
