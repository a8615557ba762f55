/*
 * Handles the password reset request: for a registered player with a verified email, it mails a
 * reset code to the stored address, subject to the email cooldown. The command only sends the
 * code; the password itself is not changed here. Checks run in a fixed order, and each failure
 * sends a localized message framed by blank lines and returns.
 */
package SollaLin.betterAuth;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResetPasswordCommand implements CommandExecutor {

    private final BetterAuth plugin;
    private final LocaleManager locale;

    public ResetPasswordCommand(BetterAuth plugin) {
        this.plugin = plugin;
        this.locale = new LocaleManager(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String p = plugin.getAuthManager().getPrefix();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(p + locale.getMessage("players-only", null));
            return true;
        }
        AuthManager auth = plugin.getAuthManager();

        // No arguments are read, so any that are typed are ignored.
        if (!auth.isRegistered(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("resetpassword.not-registered-title", player));
            player.sendMessage("  " + locale.getMessage("resetpassword.not-registered-text", player));
            player.sendMessage("");
            return true;
        }
        // Verification is checked before whether email is enabled, so an unverified player sees
        // the join.* not-verified texts even when mailing is off.
        if (!auth.isEmailVerified(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.email-not-verified-title", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-text", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-hint", player));
            player.sendMessage("");
            return true;
        }
        if (!auth.isEmailEnabled()) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("resetpassword.email-disabled-title", player));
            player.sendMessage("  " + locale.getMessage("resetpassword.email-disabled-text", player));
            player.sendMessage("  " + locale.getMessage("resetpassword.email-disabled-hint", player));
            player.sendMessage("");
            return true;
        }
        // The remaining cooldown from getEmailCooldownRemaining is passed into the cooldown text
        // as the 'seconds' value.
        if (!auth.canSendEmail(player.getUniqueId())) {
            long seconds = auth.getEmailCooldownRemaining(player.getUniqueId());
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("resetpassword.cooldown-title", player));
            player.sendMessage("  " + locale.getMessage("resetpassword.cooldown-text", player, Map.of("seconds", String.valueOf(seconds))));
            player.sendMessage("");
            return true;
        }
        // The address comes from stored account data, not from arguments, so the code can only go
        // to the email already on record.
        String email = auth.getStoredEmail(player.getUniqueId());
        String code = auth.sendPasswordResetCode(player.getUniqueId(), email, locale.getPlayerLocale(player));
        // A null code means sending failed. Nothing is logged in that case, and the player only
        // sees the error text.
        if (code == null) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("resetpassword.email-send-error", player));
            player.sendMessage("");
            return true;
        }
        player.sendMessage("");
        player.sendMessage("  " + p + locale.getMessage("resetpassword.success-title", player));
        player.sendMessage("  " + locale.getMessage("resetpassword.success-text", player));
        player.sendMessage("  " + locale.getMessage("resetpassword.success-hint", player));
        player.sendMessage("");
        // This is reached only after a code was returned, so the log records requests that
        // actually mailed a code.
        plugin.getLogger().info("Игрок " + player.getName() + " запросил сброс пароля");
        return true;
    }
}
