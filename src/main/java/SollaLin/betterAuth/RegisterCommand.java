/*
 * Handles the register command for players. It takes a password, the same password repeated and an
 * email, runs them through a fixed chain of checks and, when all of them pass, stores the account
 * through the plugin's AuthManager. Each failed check sends a localized message framed by blank
 * lines and returns at once. After registration the path depends on whether email is enabled:
 * either a verification code is mailed and the player is not unfrozen here, or the account is
 * marked verified and authenticated at once and the player is unfrozen. LocaleManager supplies
 * every text.
 */
package SollaLin.betterAuth;

import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {

    private final BetterAuth plugin;
    /**
     * Each command builds its own LocaleManager from the plugin. It serves every message key and
     * supplies the player's locale handed to the mailer.
     */
    private final LocaleManager locale;

    public RegisterCommand(BetterAuth plugin) {
        this.plugin = plugin;
        this.locale = new LocaleManager(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix is fetched before the sender check so that the console reply carries it too.
        String p = plugin.getAuthManager().getPrefix();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(p + locale.getMessage("players-only", null));
            return true;
        }
        AuthManager auth = plugin.getAuthManager();

        if (auth.isRegistered(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.already-registered-title", player));
            player.sendMessage("  " + locale.getMessage("register.already-registered-text", player));
            player.sendMessage("  " + locale.getMessage("register.already-registered-hint", player));
            player.sendMessage("");
            return true;
        }
        // Expects exactly three arguments: password, repeated password and email. Any other count,
        // including none, shows usage built with the typed label, so an alias appears as the
        // player typed it.
        if (args.length != 3) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.usage-title", player));
            player.sendMessage("  " + locale.getMessage("register.usage-text", player, Map.of("command", label)));
            player.sendMessage("  " + locale.getMessage("register.usage-example", player));
            player.sendMessage("");
            return true;
        }
        String password = args[0];
        String confirmPassword = args[1];
        String email = args[2].toLowerCase();

        if (!password.equals(confirmPassword)) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.password-mismatch-title", player));
            player.sendMessage("  " + locale.getMessage("register.password-mismatch-text", player));
            player.sendMessage("");
            return true;
        }
        // A password exactly as long as the minimum passes. For example, with a minimum of 6,
        // 'abc12' is rejected and 'abc123' is accepted.
        if (password.length() < auth.getMinPasswordLength()) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.password-too-short-title", player));
            player.sendMessage("  " + locale.getMessage("register.password-too-short-text", player, Map.of("min", String.valueOf(auth.getMinPasswordLength()))));
            player.sendMessage("");
            return true;
        }
        if (!email.contains("@") || !email.contains(".")) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.email-invalid-title", player));
            player.sendMessage("  " + locale.getMessage("register.email-invalid-text", player));
            player.sendMessage("");
            return true;
        }
        // When duplicate emails are allowed, isEmailTaken is never called.
        if (!auth.isAllowDuplicateEmails() && auth.isEmailTaken(email)) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.email-taken-title", player));
            player.sendMessage("  " + locale.getMessage("register.email-taken-text", player));
            player.sendMessage("");
            return true;
        }
        String ip = player.getAddress().getAddress().getHostAddress();
        if (!auth.canRegisterFromIp(ip)) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.ip-limit-title", player));
            player.sendMessage("  " + locale.getMessage("register.ip-limit-text", player));
            player.sendMessage("");
            return true;
        }
        // The cooldown is checked before registerPlayer, so a player stopped here is left
        // unregistered and can retry later. With email disabled, no cooldown applies.
        if (auth.isEmailEnabled() && !auth.canSendEmail(player.getUniqueId())) {
            long seconds = auth.getEmailCooldownRemaining(player.getUniqueId());
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.cooldown-title", player));
            player.sendMessage("  " + locale.getMessage("register.cooldown-text", player, Map.of("seconds", String.valueOf(seconds))));
            player.sendMessage("");
            return true;
        }
        // Every step above only reads state; this is the first write.
        auth.registerPlayer(player.getUniqueId(), password, email, ip);
        if (auth.isEmailEnabled()) {
            String code = auth.sendEmailVerifyCode(player.getUniqueId(), email, locale.getPlayerLocale(player));
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.success-title", player));
            player.sendMessage("  " + locale.getMessage("register.success-text", player));
            // A null code means the mail could not be sent. The account stays registered anyway,
            // and the error text reuses the resetpassword key.
            player.sendMessage("  " + locale.getMessage(code != null ? "register.success-email-sent" : "resetpassword.email-send-error", player));
            player.sendMessage("  " + locale.getMessage("register.success-verify-hint", player));
            player.sendMessage("");
        } else {
            // Without email the account is completed immediately: it is marked verified, then
            // authenticated, then the player is unfrozen through the plugin singleton rather than
            // the injected field.
            auth.setEmailVerified(player.getUniqueId());
            auth.setAuthenticated(player.getUniqueId());
            BetterAuth.getInstance().unfreezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("register.success-title", player));
            player.sendMessage("  " + locale.getMessage("register.success-no-email", player));
            player.sendMessage("");
        }
        // The sound is looked up by name. Any exception from the lookup or from playback is
        // swallowed, so the finished registration is still logged and the method still returns.
        try {
            player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1.0f, 1.5f);
        } catch (Exception ignored) {}
        plugin.getLogger().info("Игрок " + player.getName() + " зарегистрировался");
        // Every branch returns true and sends its own message, which keeps Bukkit from also
        // printing the command's usage text.
        return true;
    }
}
