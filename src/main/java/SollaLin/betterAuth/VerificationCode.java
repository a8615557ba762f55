/*
 * Keeps short-lived six-digit codes in memory, each tied to one player UUID and its creation time,
 * with a separate attempt counter per code. generate replaces any earlier code of that player.
 * verify removes a code on success, on expiry, or once the attempts exceed the limit, and wrong
 * guesses count against the player's own pending code. Both maps are concurrent and keyed by the
 * code string.
 */
package SollaLin.betterAuth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VerificationCode {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, CodeEntry> codes = new ConcurrentHashMap<>();
    /**
     * The attempt count per code string; it is removed together with the matching entry in codes.
     */
    private final Map<String, Integer> codeAttempts = new ConcurrentHashMap<>();
    private final long lifetimeMillis;
    private final int maxAttempts;

    public VerificationCode(long lifetimeMinutes, int maxAttempts) {
        // For example, 10 minutes gives 10 * 60 * 1000 = 600000 ms.
        this.lifetimeMillis = lifetimeMinutes * 60L * 1000L;
        this.maxAttempts = maxAttempts;
    }

    public String generate(UUID uuid) {
        // Removing the player's earlier codes first leaves each player with at most one pending
        // code.
        codes.entrySet().removeIf(e -> e.getValue().uuid.equals(uuid));
        // Drop attempt counters whose code no longer exists
        codeAttempts.keySet().removeIf(code -> !codes.containsKey(code));
        // nextInt(1000000) yields 0 to 999999, and %06d pads it to six digits, so 42 becomes
        // '000042'.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(code, new CodeEntry(uuid, System.currentTimeMillis()));
        codeAttempts.put(code, 0);
        return code;
    }

    public UUID verify(String code, UUID uuid) {
        CodeEntry entry = codes.get(code);
        if (entry == null) {
            // Неверный код тратит попытку собственного кода игрока
            for (Map.Entry<String, CodeEntry> e : codes.entrySet()) {
                if (e.getValue().uuid.equals(uuid)) codeAttempts.merge(e.getKey(), 1, Integer::sum);
            }
            // The player's real code is not removed here; it becomes unusable only when its
            // counter passes maxAttempts on a later verify.
            return null;
        }
        // Expiry is checked before attempts and costs no attempt; an expired code is deleted and
        // yields null.
        if (System.currentTimeMillis() - entry.createdAt > lifetimeMillis) {
            codes.remove(code);
            codeAttempts.remove(code);
            return null;
        }
        // The correct guess counts too. With maxAttempts 3, two wrong guesses then the right code
        // give 3, which is not over 3, so it succeeds. Three wrong guesses then the right code
        // give 4, so the code is dropped.
        int attempts = codeAttempts.getOrDefault(code, 0) + 1;
        codeAttempts.put(code, attempts);
        if (attempts > maxAttempts) {
            codes.remove(code);
            codeAttempts.remove(code);
            return null;
        }
        // A correct code within its lifetime works only once.
        codes.remove(code);
        codeAttempts.remove(code);
        return entry.uuid;
    }

    /**
     * Returns 0 for unknown or already removed codes. It ignores expiry, so an expired code that
     * is still stored can report attempts left.
     */
    public int getRemainingAttempts(String code) {
        if (!codes.containsKey(code)) return 0;
        int used = codeAttempts.getOrDefault(code, 0);
        return Math.max(0, maxAttempts - used);
    }

    /**
     * Unlike getRemainingAttempts, this respects the lifetime, but it leaves expired entries in
     * place.
     */
    public boolean hasActiveCode(UUID uuid) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, CodeEntry> entry : codes.entrySet()) {
            CodeEntry ce = entry.getValue();
            if (ce.uuid.equals(uuid) && (now - ce.createdAt) <= lifetimeMillis) {
                return true;
            }
        }
        return false;
    }

    public void removeAll(UUID uuid) {
        codes.entrySet().removeIf(e -> e.getValue().uuid.equals(uuid));
        codeAttempts.keySet().removeIf(code -> !codes.containsKey(code));
    }

    private static class CodeEntry {
        final UUID uuid;
        final long createdAt;

        CodeEntry(UUID uuid, long createdAt) {
            this.uuid = uuid;
            this.createdAt = createdAt;
        }
    }
}
