/*
 * Handles the confirm command, which uses an emailed code to confirm a login from a new IP. It
 * turns away non-players and players who are already authenticated, and it requires exactly one
 * argument. It then asks AuthManager to check the code. Only when the code maps to the sender's
 * own UUID does it record the current IP, mark the player authenticated and unfreeze them.
 * Messages come from a LocaleManager that this command creates for itself.
 */
package SollaLin.betterAuth;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConfirmCommand implements CommandExecutor {

    private final BetterAuth plugin;
    private final LocaleManager locale;

    public ConfirmCommand(BetterAuth plugin) {
        this.plugin = plugin;
        this.locale = new LocaleManager(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String prefix = plugin.getAuthManager().getPrefix();

        // Console and command-block senders get a players-only message; the pattern variable binds
        // player for the rest of the method.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(prefix + locale.getMessage("players-only", null));
            return true;
        }

        AuthManager auth = plugin.getAuthManager();

        if (auth.isAuthenticated(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("confirm.already-authenticated-title", player));
            player.sendMessage("  " + locale.getMessage("confirm.already-authenticated-text", player));
            player.sendMessage("");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("confirm.usage-title", player));
            // The label is passed so the usage text shows the alias the player actually typed,
            // e.g. подтверждение rather than confirm.
            player.sendMessage("  " + locale.getMessage("confirm.usage-text", player, Map.of("command", label)));
            player.sendMessage("");
            return true;
        }

        String code = args[0];
        // A wrong code counts against this player's own code, but a code that exists may belong to
        // another player; the ownership check below is required.
        UUID confirmedUuid = auth.verifyLoginConfirmCode(code, player.getUniqueId());

        // A null result means AuthManager found no matching code.
        if (confirmedUuid == null) {
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("confirm.invalid-code-title", player));
            player.sendMessage("  " + locale.getMessage("confirm.invalid-code-text", player));
            player.sendMessage("  " + locale.getMessage("confirm.invalid-code-hint", player));
            player.sendMessage("");
            return true;
        }

        if (!confirmedUuid.equals(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("confirm.wrong-player-title", player));
            player.sendMessage("  " + locale.getMessage("confirm.wrong-player-text", player));
            player.sendMessage("");
            return true;
        }

        // The IP is read from the live connection and stored before the player is marked
        // authenticated, so this login's address is the one recorded.
        String currentIp = player.getAddress().getAddress().getHostAddress();
        auth.updateIp(player.getUniqueId(), currentIp);
        auth.setAuthenticated(player.getUniqueId());

        BetterAuth.getInstance().unfreezePlayer(player);

        player.sendMessage("");
        player.sendMessage("  " + prefix + locale.getMessage("confirm.success-title", player));
        player.sendMessage("  " + locale.getMessage("confirm.success-text", player));
        player.sendMessage("  " + locale.getMessage("confirm.success-welcome", player));
        player.sendMessage("");

        try {
            // The sound is looked up by name inside a try: on a server whose Sound enum lacks this
            // constant, valueOf throws IllegalArgumentException, which is swallowed. The
            // confirmation has already finished by this point.
            player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1.0f, 1.5f);
        } catch (Exception ignored) {}

        plugin.getLogger().info("Игрок " + player.getName() + " подтвердил вход с нового IP: " + currentIp);
        return true;
    }
}
