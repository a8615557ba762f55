/*
 * Completes a password reset: the player supplies a reset code plus the new password twice. After
 * checking registration and argument count, it validates the code against the player, then the
 * password match and the minimum length. Each failure sends a localized title-and-text message and
 * stops. On success it stores the new password, authenticates and unfreezes the player, plays a
 * sound and logs the change.
 */
package SollaLin.betterAuth;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class NewPasswordCommand implements CommandExecutor {

    private final BetterAuth plugin;
    private final LocaleManager locale;

    public NewPasswordCommand(BetterAuth plugin) {
        this.plugin = plugin;
        // A separate LocaleManager per executor; messages use the player's client locale when
        // available.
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

        // Не зарегистрирован
        if (!auth.isRegistered(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.not-registered-title", player));
            player.sendMessage("  " + locale.getMessage("newpassword.not-registered-text", player));
            player.sendMessage("");
            return true;
        }

        // Неверное количество аргументов
        if (args.length != 3) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.usage-title", player));
            // Both usage lines substitute the typed label for {command}.
            player.sendMessage("  " + locale.getMessage("newpassword.usage-text", player, Map.of("command", label)));
            player.sendMessage("  " + locale.getMessage("newpassword.usage-example", player, Map.of("command", label)));
            player.sendMessage("");
            return true;
        }

        String code = args[0];
        String password = args[1];
        String confirmPassword = args[2];

        // Проверяем код
        UUID verifiedUuid = auth.verifyPasswordResetCode(code, player.getUniqueId());

        if (verifiedUuid == null) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.invalid-code-title", player));
            player.sendMessage("  " + locale.getMessage("newpassword.invalid-code-text", player));
            player.sendMessage("  " + locale.getMessage("newpassword.invalid-code-hint", player));
            player.sendMessage("");
            return true;
        }

        // Проверяем что код принадлежит этому игроку
        if (!verifiedUuid.equals(player.getUniqueId())) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.wrong-player-title", player));
            player.sendMessage("  " + locale.getMessage("newpassword.wrong-player-text", player));
            player.sendMessage("");
            return true;
        }

        // Проверяем совпадение паролей
        if (!password.equals(confirmPassword)) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.password-mismatch-title", player));
            player.sendMessage("  " + locale.getMessage("newpassword.password-mismatch-text", player));
            player.sendMessage("");
            return true;
        }

        // Проверяем длину пароля
        if (password.length() < auth.getMinPasswordLength()) {
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("newpassword.password-too-short-title", player));
            player.sendMessage("  " + locale.getMessage("newpassword.password-too-short-text", player, Map.of("min", String.valueOf(auth.getMinPasswordLength()))));
            player.sendMessage("");
            return true;
        }

        // Всё ок — меняем пароль!
        auth.resetPassword(player.getUniqueId(), password);

        // Автоматически логиним игрока
        auth.setAuthenticated(player.getUniqueId());
        // Authentication is set before unfreezing, the same order the login command uses.
        BetterAuth.getInstance().unfreezePlayer(player);

        // Сообщение об успехе
        player.sendMessage("");
        player.sendMessage("  " + p + locale.getMessage("newpassword.success-title", player));
        player.sendMessage("  " + locale.getMessage("newpassword.success-text", player));
        player.sendMessage("  " + locale.getMessage("newpassword.success-logged-in", player));
        player.sendMessage("");

        // Звук успеха
        try { player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1f, 1.5f); } catch (Exception ignored) {}

        plugin.getLogger().info("Игрок " + player.getName() + " изменил пароль");

        // Every path returns true, so the server never shows its own usage text.
        return true;
    }
}
