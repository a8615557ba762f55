/*
 * Keeps track of which online players are logged in and stores their accounts in the plugin's
 * player-data YAML under "players.<uuid>". Login state is held in memory, but it is restored from
 * a saved session expiry when the player comes back from the stored IP. A successful login writes
 * that expiry, cancels the kick timer and clears the failed-attempt counters. Three separate
 * VerificationCode holders back email verification, login confirmation and password reset, and all
 * three share one per-player email cooldown. The constructor calls loadConfig, and calling it
 * again rebuilds the code holders, which drops any codes already issued.
 */
package SollaLin.betterAuth;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class AuthManager {

    private final BetterAuth plugin;
    // Игроки входят и выходят в потоках разных регионов (Folia), поэтому коллекции потокобезопасны
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds either a Folia scheduled task or a BukkitTask, so the value type is Object and
     * cancelLoginTimeout tells the two apart at runtime.
     */
    private final Map<UUID, Object> loginTimeoutTasks = new ConcurrentHashMap<>();
    /**
     * Filled only by a successful verifyPasswordResetCode and emptied by resetPassword or
     * clearPasswordResetConfirmation, so callers can require a checked code before changing a
     * password.
     */
    private final Set<UUID> passwordResetConfirmed = ConcurrentHashMap.newKeySet();

    // Security tracking
    private final Map<UUID, Integer> failedLoginAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> loginBlockedUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastEmailSent = new ConcurrentHashMap<>();

    private VerificationCode emailVerifyCodes;
    private VerificationCode loginConfirmCodes;
    private VerificationCode passwordResetCodes;
    private EmailManager emailManager;

    private boolean emailEnabled;
    private int minPasswordLength;
    private int maxAccountsPerIp;
    private int loginTimeoutSeconds;
    private int codeLifetimeMinutes;
    private int sessionTimeoutMinutes;
    private boolean allowDuplicateEmails;
    private int maxCodeAttempts;
    private int maxLoginAttempts;
    /**
     * Both cooldowns are kept in milliseconds, converted once in loadConfig, so the time checks
     * can compare them directly against System.currentTimeMillis().
     */
    private long loginBlockMs;
    private long emailCooldownMs;

    public AuthManager(BetterAuth plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        YamlConfiguration config = plugin.getConfigYaml();

        minPasswordLength = config.getInt("settings.min-password-length", 6);
        maxAccountsPerIp = config.getInt("settings.max-accounts-per-ip", 3);
        loginTimeoutSeconds = config.getInt("settings.login-timeout-seconds", 450);
        codeLifetimeMinutes = config.getInt("settings.code-lifetime-minutes", 10);
        sessionTimeoutMinutes = config.getInt("settings.session-timeout-minutes", 1440);
        allowDuplicateEmails = config.getBoolean("settings.allow-duplicate-emails", false);
        maxCodeAttempts = config.getInt("settings.max-code-attempts", 3);
        maxLoginAttempts = config.getInt("settings.max-login-attempts", 5);
        // The long literal makes the multiplication long: the default 5 minutes gives 300000 ms,
        // and a large minute count cannot overflow int.
        loginBlockMs = config.getInt("settings.login-block-minutes", 5) * 60000L;
        emailCooldownMs = config.getInt("settings.email-cooldown-seconds", 60) * 1000L;

        emailEnabled = config.getBoolean("email.enabled", false);
        // The mail sender is built only when email is enabled; every send method checks both the
        // flag and null before using it.
        if (emailEnabled) {
            emailManager = new EmailManager(plugin,
                    config.getString("email.username", ""),
                    config.getString("email.password", ""),
                    codeLifetimeMinutes,
                    config.getString("email.server-name", "BetterAuth"));
        }

        // Коды с ограничением попыток
        emailVerifyCodes = new VerificationCode(codeLifetimeMinutes, maxCodeAttempts);
        // Each flow gets its own instance, so a code issued for one flow is looked up only in that
        // flow's holder.
        loginConfirmCodes = new VerificationCode(codeLifetimeMinutes, maxCodeAttempts);
        passwordResetCodes = new VerificationCode(codeLifetimeMinutes, maxCodeAttempts);
    }

    public int getMinPasswordLength() { return minPasswordLength; }
    public boolean isEmailEnabled() { return emailEnabled; }
    public boolean isAllowDuplicateEmails() { return allowDuplicateEmails; }
    public String getPrefix() { return "§b✧ §7"; }

    // ========================================
    // Сессии
    // ========================================

    public boolean isAuthenticated(UUID uuid) {
        // Fast path: a player already marked in memory skips the file and IP checks.
        if (authenticatedPlayers.contains(uuid)) {
            return true;
        }
        // A persisted session counts only for a player who is online now, because the IP comes
        // from the live connection and is null otherwise.
        String currentIp = getOnlineIp(uuid);
        if (currentIp != null && hasValidSession(uuid, currentIp)) {
            // The restored login is cached so later calls take the fast path, until
            // removeAuthenticated clears it.
            authenticatedPlayers.add(uuid);
            return true;
        }
        return false;
    }

    private String getOnlineIp(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // The address or its InetAddress can be missing, so each level is checked before reading
        // the host string.
        if (player == null || player.getAddress() == null || player.getAddress().getAddress() == null) {
            return null;
        }
        return player.getAddress().getAddress().getHostAddress();
    }

    /**
     * Marks the login in memory, persists a fresh session expiry, stops the pending kick and
     * resets brute-force counters, all in one call.
     */
    public void setAuthenticated(UUID uuid) {
        authenticatedPlayers.add(uuid);
        saveSessionToFile(uuid);
        cancelLoginTimeout(uuid);
        clearFailedLogins(uuid);
    }

    /** Ends the in-memory login only; the session in playerdata.yml stays. */
    public void removeAuthenticated(UUID uuid) {
        authenticatedPlayers.remove(uuid);
    }

    public boolean hasValidSession(UUID uuid, String currentIp) {
        // The expiry check runs first and may delete an expired entry; the IP must also match the
        // stored IP exactly.
        return hasValidSessionInFile(uuid) && isSameIp(uuid, currentIp);
    }

    private void saveSessionToFile(UUID uuid) {
        YamlConfiguration pd = plugin.getPlayerData();
        // The default 1440 minutes adds 86400000 ms, so a session lasts one day from the last
        // successful login.
        pd.set("players." + uuid + ".session_expiry", System.currentTimeMillis() + sessionTimeoutMinutes * 60000L);
        plugin.savePlayerData();
    }

    private boolean hasValidSessionInFile(UUID uuid) {
        YamlConfiguration pd = plugin.getPlayerData();
        if (!pd.contains("players." + uuid + ".session_expiry")) return false;
        // Comparison is strict, so a session is still valid at the exact expiry millisecond; once
        // past it, the key is removed and saved so later checks fail at the contains test.
        if (System.currentTimeMillis() > pd.getLong("players." + uuid + ".session_expiry")) {
            pd.set("players." + uuid + ".session_expiry", null);
            plugin.savePlayerData();
            return false;
        }
        return true;
    }

    // ========================================
    // Таймаут логина (адаптировано для Folia)
    // ========================================

    public void startLoginTimeout(Player player) {
        UUID uuid = player.getUniqueId();

        // Tries the per-player Folia scheduler first; the delay is in ticks, so the default 450
        // seconds becomes 9000 ticks.
        try {
            // --- ПОДДЕРЖКА FOLIA ---
            // Используем планировщик, привязанный к игроку
            // Это гарантирует, что код выполнится в потоке того региона, где сейчас находится игрок
            loginTimeoutTasks.put(uuid, player.getScheduler().runDelayed(plugin, (task) -> {
                // Authentication is checked again when the task fires, so a player who logged in
                // without the task being cancelled is not kicked.
                if (!isAuthenticated(uuid) && player.isOnline()) {
                    // kickPlayer безопасно вызывать из региона игрока
                    player.kickPlayer("§8[§b✧§8] §cВремя на вход истекло!");
                }
                // The entry is removed once the task has run, so the map does not keep finished
                // tasks.
                loginTimeoutTasks.remove(uuid);
            }, null, loginTimeoutSeconds * 20L));

        } catch (NoSuchMethodError | Exception e) {
            // Fallback для обычных серверов (Paper/Spigot без Folia)
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Same check as the Folia branch, run on the global Bukkit scheduler when the
                // player scheduler cannot be used; NoSuchMethodError is listed on its own because
                // it is an Error, not an Exception.
                if (!isAuthenticated(uuid) && player.isOnline()) {
                    player.kickPlayer("§8[§b✧§8] §cВремя на вход истекло!");
                }
                loginTimeoutTasks.remove(uuid);
            }, loginTimeoutSeconds * 20L);

            // The BukkitTask is stored after scheduling, which is fine because it cannot fire
            // before this put with any non-zero delay.
            loginTimeoutTasks.put(uuid, task);
        }
    }

    public void cancelLoginTimeout(UUID uuid) {
        // Removing before cancelling makes a second call a no-op and leaves nothing behind even if
        // the cancel fails.
        Object task = loginTimeoutTasks.remove(uuid);
        if (task == null) return;

        try {
            // A BukkitTask is cancelled directly; any other task type has its public no-argument
            // cancel method called by reflection, and failures are ignored.
            if (task instanceof BukkitTask bukkitTask) {
                bukkitTask.cancel();
            } else {
                // Для прочих задач пытаемся вызвать cancel() через Reflection
                task.getClass().getMethod("cancel").invoke(task);
            }
        } catch (Exception e) {
            // Игнорируем ошибки отмены
        }
    }

    // ========================================
    // Хранилище
    // ========================================

    public boolean isRegistered(UUID uuid) {
        // An account counts as registered exactly when a password entry exists, whatever other
        // keys are present.
        return plugin.getPlayerData().contains("players." + uuid + ".password");
    }

    public String getStoredPassword(UUID uuid) {
        return plugin.getPlayerData().getString("players." + uuid + ".password");
    }

    public String getStoredEmail(UUID uuid) {
        return plugin.getPlayerData().getString("players." + uuid + ".email");
    }

    public String getStoredIp(UUID uuid) {
        return plugin.getPlayerData().getString("players." + uuid + ".ip");
    }

    public boolean isEmailVerified(UUID uuid) {
        return plugin.getPlayerData().getBoolean("players." + uuid + ".email_verified", false);
    }

    public void setEmailVerified(UUID uuid) {
        YamlConfiguration pd = plugin.getPlayerData();
        pd.set("players." + uuid + ".email_verified", true);
        plugin.savePlayerData();
    }

    public void registerPlayer(UUID uuid, String password, String email, String ip) {
        YamlConfiguration pd = plugin.getPlayerData();

        // Чужая запись с той же почтой удаляется, только если почта не может повторяться
        if (!allowDuplicateEmails && pd.contains("players")) {
            // Scans every stored player in a line; the first other UUID whose email matches
            // without regard to case has its whole entry removed, and the break stops after that
            // one.
            ConfigurationSection sec = pd.getConfigurationSection("players");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    if (email.equalsIgnoreCase(pd.getString("players." + uuidStr + ".email"))
                            && !uuidStr.equals(uuid.toString())) {
                        pd.set("players." + uuidStr, null);
                        break;
                    }
                }
            }
        }

        // Only the hash is stored and the email is lowercased; email_verified is set back to false
        // even when the same UUID registers again.
        pd.set("players." + uuid + ".password", PasswordHasher.hash(password));
        pd.set("players." + uuid + ".email", email.toLowerCase());
        pd.set("players." + uuid + ".ip", ip);
        pd.set("players." + uuid + ".email_verified", false);
        plugin.savePlayerData();
    }

    // ========================================
    // Защита от ботов
    // ========================================

    public boolean canRegisterFromIp(String ip) {
        // Counts accounts whose stored IP matches the string exactly; with the default limit of 3,
        // two existing accounts give 2 < 3 and allow another, three give false.
        int count = 0;
        YamlConfiguration pd = plugin.getPlayerData();
        if (pd.contains("players")) {
            ConfigurationSection sec = pd.getConfigurationSection("players");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    if (ip.equals(pd.getString("players." + uuidStr + ".ip"))) {
                        count++;
                    }
                }
            }
        }
        return count < maxAccountsPerIp;
    }

    /**
     * The match ignores case and includes the asking player's own entry.
     */
    public boolean isEmailTaken(String email) {
        YamlConfiguration pd = plugin.getPlayerData();
        if (pd.contains("players")) {
            ConfigurationSection sec = pd.getConfigurationSection("players");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    if (email.equalsIgnoreCase(pd.getString("players." + uuidStr + ".email"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ========================================
    // Проверки
    // ========================================

    public boolean checkPassword(UUID uuid, String inputPassword) {
        // A missing password returns false without calling the hasher.
        String stored = getStoredPassword(uuid);
        return stored != null && PasswordHasher.verify(inputPassword, stored);
    }

    public boolean isSameIp(UUID uuid, String currentIp) {
        String storedIp = getStoredIp(uuid);
        // A missing stored IP, or a null current IP, gives false.
        return storedIp != null && storedIp.equals(currentIp);
    }

    public void updateIp(UUID uuid, String ip) {
        YamlConfiguration pd = plugin.getPlayerData();
        pd.set("players." + uuid + ".ip", ip);
        plugin.savePlayerData();
    }

    // ========================================
    // Brute-force защита
    // ========================================

    public boolean isLoginBlocked(UUID uuid) {
        // Expired blocks are cleared here, lazily, and the attempt count is cleared too, so the
        // player starts again with the full number of tries.
        Long blockedUntil = loginBlockedUntil.get(uuid);
        if (blockedUntil == null) return false;
        if (System.currentTimeMillis() > blockedUntil) {
            loginBlockedUntil.remove(uuid);
            failedLoginAttempts.remove(uuid);
            return false;
        }
        return true;
    }

    public void recordFailedLogin(UUID uuid) {
        // Once the count reaches the limit, each further failure moves the block end forward to
        // now plus the block length; with the default of 5, the fifth failure starts the block.
        int attempts = failedLoginAttempts.getOrDefault(uuid, 0) + 1;
        failedLoginAttempts.put(uuid, attempts);
        if (attempts >= maxLoginAttempts) {
            loginBlockedUntil.put(uuid, System.currentTimeMillis() + loginBlockMs);
        }
    }

    public int getRemainingLoginAttempts(UUID uuid) {
        // With 5 allowed and 2 failures this gives 3; it is clamped at 0 when failures go past the
        // limit.
        return Math.max(0, maxLoginAttempts - failedLoginAttempts.getOrDefault(uuid, 0));
    }

    public long getLoginBlockRemainingSeconds(UUID uuid) {
        Long blockedUntil = loginBlockedUntil.get(uuid);
        if (blockedUntil == null) return 0;
        // Integer division truncates, so 4999 ms left is reported as 4 seconds, and a block
        // already past its end reports 0.
        return Math.max(0, (blockedUntil - System.currentTimeMillis()) / 1000);
    }

    public void clearFailedLogins(UUID uuid) {
        failedLoginAttempts.remove(uuid);
        loginBlockedUntil.remove(uuid);
    }

    // ========================================
    // Email cooldown
    // ========================================

    public boolean canSendEmail(UUID uuid) {
        Long lastSent = lastEmailSent.get(uuid);
        // A send is allowed once more than the cooldown has passed, so at exactly 60000 ms after
        // the last send it is still refused.
        return lastSent == null || (System.currentTimeMillis() - lastSent) > emailCooldownMs;
    }

    public long getEmailCooldownRemaining(UUID uuid) {
        Long lastSent = lastEmailSent.get(uuid);
        if (lastSent == null) return 0;
        // With a 60-second cooldown and a send 15500 ms ago, this gives 44500 / 1000 = 44 seconds.
        return Math.max(0, (lastSent + emailCooldownMs - System.currentTimeMillis()) / 1000);
    }

    public void recordEmailSent(UUID uuid) {
        lastEmailSent.put(uuid, System.currentTimeMillis());
    }

    // ========================================
    // Email коды
    // ========================================

    public String sendEmailVerifyCode(UUID uuid, String email, String playerLocale) {
        // Returns null if email is off, the cooldown is active or sending fails; the code is
        // generated before sending, and the cooldown is recorded only after a successful send.
        if (!emailEnabled || emailManager == null) return null;
        if (!canSendEmail(uuid)) return null;
        String code = emailVerifyCodes.generate(uuid);
        if (!emailManager.sendCode(email, code, playerLocale)) return null;
        recordEmailSent(uuid);
        return code;
    }

    /**
     * Returns whatever the verification store returns for this code and player, with no extra
     * state change.
     */
    public UUID verifyEmailCode(String code, UUID uuid) { return emailVerifyCodes.verify(code, uuid); }

    /**
     * Same steps as sendEmailVerifyCode, but the code is kept in the login-confirmation store.
     */
    public String sendLoginConfirmCode(UUID uuid, String email, String playerLocale) {
        if (!emailEnabled || emailManager == null) return null;
        if (!canSendEmail(uuid)) return null;
        String code = loginConfirmCodes.generate(uuid);
        if (!emailManager.sendCode(email, code, playerLocale)) return null;
        recordEmailSent(uuid);
        return code;
    }

    public UUID verifyLoginConfirmCode(String code, UUID uuid) { return loginConfirmCodes.verify(code, uuid); }

    /**
     * Same steps again, but for the password-reset store, which verifyPasswordResetCode and
     * hasActivePasswordReset read.
     */
    public String sendPasswordResetCode(UUID uuid, String email, String playerLocale) {
        if (!emailEnabled || emailManager == null) return null;
        if (!canSendEmail(uuid)) return null;
        String code = passwordResetCodes.generate(uuid);
        if (!emailManager.sendCode(email, code, playerLocale)) return null;
        recordEmailSent(uuid);
        return code;
    }

    public UUID verifyPasswordResetCode(String code, UUID playerUuid) {
        // The confirmation flag is set only when the store returns a UUID, and it is set for that
        // returned UUID.
        UUID uuid = passwordResetCodes.verify(code, playerUuid);
        if (uuid != null) passwordResetConfirmed.add(uuid);
        return uuid;
    }

    public boolean isPasswordResetConfirmed(UUID uuid) { return passwordResetConfirmed.contains(uuid); }
    public void clearPasswordResetConfirmation(UUID uuid) { passwordResetConfirmed.remove(uuid); }
    /**
     * Reports whether the reset store still holds a code for the player, whether or not it has
     * been checked yet.
     */
    public boolean hasActivePasswordReset(UUID uuid) { return passwordResetCodes.hasActiveCode(uuid); }

    public void resetPassword(UUID uuid, String newPassword) {
        YamlConfiguration pd = plugin.getPlayerData();
        // Does not itself check isPasswordResetConfirmed; afterwards it clears that flag and any
        // login block, so the new password can be used at once.
        pd.set("players." + uuid + ".password", PasswordHasher.hash(newPassword));
        plugin.savePlayerData();
        clearPasswordResetConfirmation(uuid);
        clearFailedLogins(uuid);
    }

    public void saveAll() {
        // Every method that changes the YAML already saves it, so this only writes the current
        // in-memory state again.
        plugin.savePlayerData();
    }
}
