/*
 * Handles the verify command that completes email confirmation. A registered, unauthenticated
 * player whose email is still unverified passes one code; AuthManager checks it, and on a match
 * the account is marked verified and authenticated and the player is unfrozen. Every failing check
 * sends a localized message framed by blank lines and returns.
 */
package SollaLin.betterAuth;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VerifyCommand implements CommandExecutor {

    private final BetterAuth plugin;
    private final LocaleManager locale;

    public VerifyCommand(BetterAuth plugin) {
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

        // Authentication is tested first, so a logged-in player gets this message even when other
        // states would also apply.
        if (auth.isAuthenticated(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.already-authenticated-title", player));
            player.sendMessage("  " + locale.getMessage("verify.already-authenticated-text", player));
            player.sendMessage("");
            return true;
        }
        if (!auth.isRegistered(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.not-registered-title", player));
            player.sendMessage("  " + locale.getMessage("verify.not-registered-text", player));
            player.sendMessage("  " + locale.getMessage("verify.not-registered-hint", player));
            player.sendMessage("");
            return true;
        }
        // A player who is verified but not authenticated stops here and is pointed elsewhere by
        // the hint text; no code is consumed.
        if (auth.isEmailVerified(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.already-verified-title", player));
            player.sendMessage("  " + locale.getMessage("verify.already-verified-text", player));
            player.sendMessage("  " + locale.getMessage("verify.already-verified-hint", player));
            player.sendMessage("");
            return true;
        }
        // Exactly one argument, the code; anything else shows usage with the typed label.
        if (args.length != 1) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.usage-title", player));
            player.sendMessage("  " + locale.getMessage("verify.usage-text", player, Map.of("command", label)));
            player.sendMessage("");
            return true;
        }
        String code = args[0];
        // The player's UUID is passed along with the code. The result is the UUID the code belongs
        // to, or null when it is rejected.
        UUID verifiedUuid = auth.verifyEmailCode(code, player.getUniqueId());
        if (verifiedUuid == null) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.invalid-code-title", player));
            player.sendMessage("  " + locale.getMessage("verify.invalid-code-text", player));
            player.sendMessage("  " + locale.getMessage("verify.invalid-code-hint", player));
            player.sendMessage("");
            return true;
        }
        // A code that resolves to another player's UUID does not verify the caller, and the
        // caller's own UUID decides which account changes.
        if (!verifiedUuid.equals(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("verify.wrong-player-title", player));
            player.sendMessage("  " + locale.getMessage("verify.wrong-player-text", player));
            player.sendMessage("");
            return true;
        }
        // The same order as the no-email branch of registration: verified, then authenticated,
        // then unfreeze.
        auth.setEmailVerified(player.getUniqueId());
        auth.setAuthenticated(player.getUniqueId());
        BetterAuth.getInstance().unfreezePlayer(player);
        player.sendMessage("");
        player.sendMessage("  " + p + locale.getMessage("verify.success-title", player));
        player.sendMessage("  " + locale.getMessage("verify.success-text", player));
        player.sendMessage("  " + locale.getMessage("verify.success-welcome", player));
        player.sendMessage("");
        // Any exception from the sound lookup or playback is ignored, so verification still
        // completes.
        try {
            player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1.0f, 1.5f);
        } catch (Exception ignored) {}
        plugin.getLogger().info("Игрок " + player.getName() + " подтвердил почту");
        return true;
    }
}
