/*
 * Handles the login command. Checks run in a fixed order: registered, email verified, not already
 * authenticated, not blocked by failed attempts, exactly one argument. Each failure sends its own
 * localized message and stops. A correct password from the stored IP authenticates and unfreezes
 * the player at once. From a new IP with email enabled it only sends a confirmation code and
 * leaves the player unauthenticated; with email disabled it authenticates and records the new IP.
 */
package SollaLin.betterAuth;

import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {

    private final BetterAuth plugin;
    private final LocaleManager locale;

    public LoginCommand(BetterAuth plugin) {
        this.plugin = plugin;
        // Each command builds its own LocaleManager, so locale files are read when this executor
        // is created.
        this.locale = new LocaleManager(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix comes from AuthManager, not from the locale files, and is sent before each
        // title line.
        String p = plugin.getAuthManager().getPrefix();

        // Console and other non-player senders get the message in the default locale because no
        // player is passed.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(p + locale.getMessage("players-only", null));
            return true;
        }

        AuthManager auth = plugin.getAuthManager();

        // Не зарегистрирован
        if (!auth.isRegistered(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.not-registered-title", player));
            player.sendMessage("  " + locale.getMessage("login.not-registered-text", player));
            player.sendMessage("  " + locale.getMessage("login.not-registered-hint", player));
            player.sendMessage("");
            return true;
        }

        // Email не подтвержден
        if (!auth.isEmailVerified(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.email-not-verified-title", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-text", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-hint", player));
            player.sendMessage("");
            return true;
        }

        // Уже авторизован
        if (auth.isAuthenticated(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.already-authenticated-title", player));
            player.sendMessage("  " + locale.getMessage("login.already-authenticated-text", player));
            player.sendMessage("");
            return true;
        }

        // Заблокирован из-за попыток
        if (auth.isLoginBlocked(player.getUniqueId())) {
            // Minutes are rounded up by integer division plus one: 90 seconds gives 1 + 1 = 2, and
            // exactly 120 seconds gives 3.
            long seconds = auth.getLoginBlockRemainingSeconds(player.getUniqueId());
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.blocked-title", player));
            player.sendMessage("  " + locale.getMessage("login.blocked-text", player, Map.of("minutes", String.valueOf(seconds / 60 + 1))));
            player.sendMessage("  " + locale.getMessage("login.blocked-hint", player));
            player.sendMessage("");
            return true;
        }

        // Неверное количество аргументов
        if (args.length != 1) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.usage-title", player));
            // The label is the alias actually typed, so the usage text shows the command as the
            // player entered it.
            player.sendMessage("  " + locale.getMessage("login.usage-text", player, Map.of("command", label)));
            player.sendMessage("");
            return true;
        }

        String password = args[0];

        // Неверный пароль
        if (!auth.checkPassword(player.getUniqueId(), password)) {
            // The failure is recorded before the remaining count is read, so the count already
            // reflects this attempt.
            auth.recordFailedLogin(player.getUniqueId());
            int remaining = auth.getRemainingLoginAttempts(player.getUniqueId());

            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.wrong-password-title", player));
            player.sendMessage("  " + locale.getMessage("login.wrong-password-text", player));
            // When the count reaches zero, the attempts line is left out.
            if (remaining > 0) {
                player.sendMessage("  " + locale.getMessage("login.attempts-remaining", player, Map.of("count", String.valueOf(remaining))));
            }
            player.sendMessage("");
            return true;
        }

        // ПАРОЛЬ ВЕРНЫЙ! Проверяем IP
        String currentIp = player.getAddress().getAddress().getHostAddress();

        if (auth.isSameIp(player.getUniqueId(), currentIp)) {
            // IP совпадает — сразу авторизуем
            auth.setAuthenticated(player.getUniqueId());
            BetterAuth.getInstance().unfreezePlayer(player);

            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.success-title", player));
            player.sendMessage("  " + locale.getMessage("login.success-text", player));
            player.sendMessage("");

            // Sound.valueOf throws when the enum lacks this name; the catch keeps a missing sound
            // from failing the login.
            try { player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1f, 1.5f); } catch (Exception ignored) {}

        } else if (auth.isEmailEnabled()) {
            // IP отличается — отправляем код
            String email = auth.getStoredEmail(player.getUniqueId());
            // Null means the code could not be sent, and the player sees the reset-password email
            // error text. Either way the player is neither authenticated nor unfrozen in this
            // branch.
            String code = auth.sendLoginConfirmCode(player.getUniqueId(), email, locale.getPlayerLocale(player));

            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.new-ip-title", player));
            player.sendMessage("  " + locale.getMessage("login.new-ip-text", player));
            player.sendMessage("  " + locale.getMessage(code != null ? "login.new-ip-code-sent" : "resetpassword.email-send-error", player));
            player.sendMessage("  " + locale.getMessage("login.new-ip-hint", player));
            player.sendMessage("");
        } else {
            // Email отключен — просто авторизуем
            auth.setAuthenticated(player.getUniqueId());
            // Saving the IP here means the next login from this address takes the same-IP branch.
            auth.updateIp(player.getUniqueId(), currentIp);
            BetterAuth.getInstance().unfreezePlayer(player);

            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("login.success-title", player));
            player.sendMessage("  " + locale.getMessage("login.success-text", player));
            player.sendMessage("");

            try { player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1f, 1.5f); } catch (Exception ignored) {}
        }

        // Always true, so the server never prints the command's usage line.
        return true;
    }
}
