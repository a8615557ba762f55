/*
 * Keeps a joining player frozen and limited to sign-in commands until AuthManager reports them
 * authenticated. On join, the player's state is checked in a fixed order: not registered (IP
 * limit, else kick), e-mail not verified, valid session (auto-login), active password reset, then
 * same or new IP. Each state gets its own localized instructions. The other handlers look up
 * isAuthenticated for the acting player and cancel or neutralize the action when it is false.
 * Command preprocessing uses staged allowlists instead. freezePlayer and unfreezePlayer add and
 * remove the freeze visuals and effects, with VersionHelper guarding features that differ between
 * server versions.
 */
package SollaLin.betterAuth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * All authentication state is read from AuthManager on each event; this listener only keeps the
 * fixed command sets and its own LocaleManager.
 */
public class AuthListener implements Listener {

    /**
     * The plugin is asked for its AuthManager inside every handler rather than holding one
     * reference, so each event uses whatever manager the plugin returns at that moment.
     */
    private final BetterAuth plugin;
    /**
     * Built from the plugin in the constructor; every player-facing text except the literal
     * command examples goes through it, keyed per player.
     */
    private final LocaleManager locale;

    /**
     * The three allowlists grow stage by stage: verify adds /verify and password reset, login adds
     * /confirm and /newpassword. Each holds Latin and Cyrillic aliases with the leading slash,
     * matched against the lowercased first word of a command.
     */
    private final Set<String> allowedCommandsBeforeRegister;
    private final Set<String> allowedCommandsBeforeVerify;
    private final Set<String> allowedCommandsBeforeLogin;

    /**
     * Checked before any allowlist for every unauthenticated player, so these commands get the
     * generic access-denied text even at the registration stage, where other blocked commands get
     * the register hint.
     */
    private final Set<String> bannedCommands;

    public AuthListener(BetterAuth plugin) {
        this.plugin = plugin;
        this.locale = new LocaleManager(plugin);

        allowedCommandsBeforeRegister = new HashSet<>(Arrays.asList(
                "/login", "/log", "/register", "/reg",
                "/вход", "/вх", "/регистрация", "/рег"
        ));

        allowedCommandsBeforeVerify = new HashSet<>(Arrays.asList(
                "/login", "/log", "/register", "/reg",
                "/verify", "/ver", "/resetpassword", "/respas",
                "/вход", "/вх", "/регистрация", "/рег",
                "/верификация", "/вериф", "/сброс_пароля", "/сбр_пар"
        ));

        allowedCommandsBeforeLogin = new HashSet<>(Arrays.asList(
                "/login", "/log", "/register", "/reg",
                "/verify", "/ver", "/confirm", "/resetpassword",
                "/respas", "/newpassword", "/newpas",
                "/вход", "/вх", "/регистрация", "/рег",
                "/верификация", "/вериф", "/подтверждение",
                "/сброс_пароля", "/сбр_пар",
                "/новый_пароль", "/нов_пар"
        ));

        bannedCommands = new HashSet<>(Arrays.asList(
                "/msg", "/tell", "/w", "/r", "/whisper", "/reply",
                "/me", "/say",
                "/skin", "/changeskin", "/setskin"
        ));
    }

    /**
     * LOWEST priority makes this handler run before other plugins' join handlers, so the freeze
     * and instructions are applied first.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        AuthManager auth = plugin.getAuthManager();
        String p = auth.getPrefix();

        event.setJoinMessage(locale.getMessage("join-message", player, 
            Map.of("player", player.getName())));

        // Started for every joining player, including those who are then kicked or auto-logged in;
        // the session branch and quit handler are what cancel it.
        auth.startLoginTimeout(player);

        if (!auth.isRegistered(player.getUniqueId())) {
            // The host address is the textual IP, the same form later passed to hasValidSession
            // and isSameIp.
            String ip = player.getAddress().getAddress().getHostAddress();
            // When the IP has reached its registration limit the player is kicked instead of
            // frozen; the return below skips all registered-player checks either way.
            if (auth.canRegisterFromIp(ip)) {
                freezePlayer(player);
                player.sendMessage("");
                player.sendMessage("  " + p + locale.getMessage("join.welcome-title", player));
                player.sendMessage("  " + locale.getMessage("join.welcome-not-registered", player));
                player.sendMessage("  " + locale.getMessage("join.welcome-register-hint", player));
                player.sendMessage("  " + locale.getMessage("join.welcome-register-example", player));
                player.sendMessage("");
            } else {
                player.kickPlayer(locale.getMessage("kick-ip-limit", player));
            }
            return;
        }

        // A registered but unverified account is told to re-register; the command example is a
        // literal string, not a locale key.
        if (!auth.isEmailVerified(player.getUniqueId())) {
            freezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.email-not-verified-title", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-text", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-hint", player));
            player.sendMessage("  " + locale.getMessage("join.email-not-verified-reregister", player));
            player.sendMessage("  §6/register <пароль> <пароль> <почта>");
            player.sendMessage("");
            return;
        }

        String currentIp = player.getAddress().getAddress().getHostAddress();

        // A session valid for this UUID and IP skips the password: the player is marked
        // authenticated, the timeout started above is cancelled, and unfreezePlayer clears any
        // freeze effects still on the player.
        if (auth.hasValidSession(player.getUniqueId(), currentIp)) {
            auth.setAuthenticated(player.getUniqueId());
            auth.cancelLoginTimeout(player.getUniqueId());

            unfreezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.auto-login-title", player));
            player.sendMessage("  " + locale.getMessage("join.auto-login-text", player));
            player.sendMessage("  " + locale.getMessage("join.auto-login-welcome", player));
            player.sendMessage("");
            return;
        }

        // An open password reset outranks the IP comparison, so such a player is never shown the
        // plain /login prompt.
        if (auth.hasActivePasswordReset(player.getUniqueId())) {
            freezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.password-reset-active-title", player));
            player.sendMessage("  " + locale.getMessage("join.password-reset-active-text", player));
            player.sendMessage("  " + locale.getMessage("join.password-reset-active-hint", player));
            player.sendMessage("  " + locale.getMessage("join.password-reset-or-login", player));
            player.sendMessage("");
            return;
        }

        // Same-IP players are shown only /login; a new IP also shows /confirm with a code, both as
        // literal command examples.
        boolean sameIp = auth.isSameIp(player.getUniqueId(), currentIp);

        if (sameIp) {
            freezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.welcome-back-title", player));
            player.sendMessage("  " + locale.getMessage("join.welcome-back-hint", player));
            player.sendMessage("  §6/login <пароль>");
            player.sendMessage("");
        } else {
            freezePlayer(player);
            player.sendMessage("");
            player.sendMessage("  " + p + locale.getMessage("join.new-ip-title", player));
            player.sendMessage("  " + locale.getMessage("join.new-ip-text", player));
            player.sendMessage("  " + locale.getMessage("join.new-ip-hint", player));
            player.sendMessage("  §6/login <пароль>");
            player.sendMessage("  §6/confirm <код>");
            player.sendMessage("");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        e.setQuitMessage(locale.getMessage("quit-message", e.getPlayer(), 
            Map.of("player", e.getPlayer().getName())));
        // Stops the login timeout started on join for this player.
        plugin.getAuthManager().cancelLoginTimeout(e.getPlayer().getUniqueId());
        // Вход в память заканчивается с выходом; сессия в файле решает авто-вход при возврате
        plugin.getAuthManager().removeAuthenticated(e.getPlayer().getUniqueId());
    }

    /**
     * Cancelling a move event keeps the player at the from location, so any movement is undone
     * while not authenticated.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * This event arrives on an async chat thread, so isAuthenticated is called off the main thread
     * here and AuthManager's lookup must tolerate that.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * Covers every damage cause (falls, fire, drowning, etc.), not only hits from entities.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent e) {
        if (e.getEntity() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerPickupItem(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * getWhoClicked returns a HumanEntity, so the Player pattern match is needed before the UUID
     * lookup.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * PlayerExpChangeEvent cannot be cancelled, so the gained amount is zeroed instead.
     */
    @EventHandler
    public void onPlayerExpChange(PlayerExpChangeEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setAmount(0);
        }
    }

    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerFish(PlayerFishEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent e) {
        if (e.getEntered() instanceof Player p) {
            if (!plugin.getAuthManager().isAuthenticated(p.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerLeashEntity(PlayerLeashEntityEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * A player who has not logged in can neither be hurt by an entity nor hurt one, player, mob or
     * hanging entity alike.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        if (e.getEntity() instanceof Player target) {
            if (!plugin.getAuthManager().isAuthenticated(target.getUniqueId())) {
                e.setCancelled(true);
            }
        }
        // The two checks are independent; if either side is an unauthenticated player the damage
        // is cancelled, so a logged-in player hitting a frozen one and the reverse are both
        // blocked.
        if (e.getDamager() instanceof Player damager) {
            if (!plugin.getAuthManager().isAuthenticated(damager.getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Only the listed rideable or chest-carrying animals are blocked, by comparing the entity type
     * name as a string; right-clicks on any other entity still go through for unauthenticated
     * players.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getPlayer().getUniqueId())) {
            String name = e.getRightClicked().getType().name();
            if (name.equals("LLAMA") || name.equals("DONKEY") || 
                name.equals("MULE") || name.equals("CHESTED_HORSE") || 
                name.equals("HORSE")) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * An unauthenticated player who dies drops nothing: the drop list is emptied, dropped
     * experience is zero and the inventory is kept.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        if (!plugin.getAuthManager().isAuthenticated(e.getEntity().getUniqueId())) {
            e.getDrops().clear();
            e.setDroppedExp(0);
            e.setKeepInventory(true);
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        AuthManager auth = plugin.getAuthManager();

        if (auth.isAuthenticated(player.getUniqueId())) return;

        // Only the first word counts, lowercased; e.g. "/LOGIN a b" becomes "/login" and passes,
        // while "/plugin:login" matches no set and is blocked.
        String cmd = event.getMessage().split(" ")[0].toLowerCase();
        String prefix = auth.getPrefix();

        // Checked before the stage checks, so these commands are refused for unauthenticated
        // players whatever their registration stage.
        if (bannedCommands.contains(cmd)) {
            event.setCancelled(true);
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("access-denied", player));
            player.sendMessage("  " + locale.getMessage("access-denied-text", player));
            player.sendMessage("");
            return;
        }

        // Not registered yet: only register/login aliases pass, and a blocked command repeats the
        // register hint; the return keeps later stage checks from running.
        if (!auth.isRegistered(player.getUniqueId())) {
            if (!allowedCommandsBeforeRegister.contains(cmd)) {
                event.setCancelled(true);
                player.sendMessage("");
                player.sendMessage("  " + prefix + locale.getMessage("access-denied", player));
                player.sendMessage("  " + locale.getMessage("join.welcome-register-hint", player));
                player.sendMessage("");
            }
            return;
        }

        // Registered but unverified: the wider verify set applies, and blocked commands show the
        // e-mail verification hint.
        if (!auth.isEmailVerified(player.getUniqueId())) {
            if (!allowedCommandsBeforeVerify.contains(cmd)) {
                event.setCancelled(true);
                player.sendMessage("");
                player.sendMessage("  " + prefix + locale.getMessage("access-denied", player));
                player.sendMessage("  " + locale.getMessage("join.email-not-verified-hint", player));
                player.sendMessage("");
            }
            return;
        }

        // Registered and verified but not yet logged in: the widest set applies, with the generic
        // denial text.
        if (!allowedCommandsBeforeLogin.contains(cmd)) {
            event.setCancelled(true);
            player.sendMessage("");
            player.sendMessage("  " + prefix + locale.getMessage("access-denied", player));
            player.sendMessage("  " + locale.getMessage("access-denied-text", player));
            player.sendMessage("");
        }
    }

    /**
     * Public so other classes can freeze a player too. Each effect lasts Integer.MAX_VALUE ticks
     * at level 0 without ambient or particles. Each effect is added in its own try so one failing
     * does not stop the rest.
     */
    public void freezePlayer(Player player) {
        if (VersionHelper.hasInvulnerable()) {
            player.setInvulnerable(true);
        }
        // The grey snowflake tag marks frozen players in the tab list; unfreezePlayer resets it by
        // passing null.
        player.setPlayerListName("§7[❄] " + player.getName());
        // Clears any title currently shown so it does not cover the join instructions.
        player.resetTitle();

        try {
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
        } catch (Exception ignored) {}

        if (VersionHelper.hasDarkness()) {
            try {
                // Looked up by name at run time; getByName returns null when the server has no
                // such effect, which the check below handles.
                PotionEffectType darkness = PotionEffectType.getByName("DARKNESS");
                if (darkness != null) {
                    player.addPotionEffect(new PotionEffect(darkness, Integer.MAX_VALUE, 0, false, false));
                }
            } catch (Exception ignored) {}
        }

        // Water breathing keeps a frozen player from drowning while movement is cancelled.
        if (VersionHelper.hasWaterBreathing()) {
            try {
                player.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, Integer.MAX_VALUE, 0, false, false));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reverses freezePlayer under the same VersionHelper guards; the title is not restored since
     * freezing only cleared it.
     */
    public void unfreezePlayer(Player player) {
        if (VersionHelper.hasInvulnerable()) {
            player.setInvulnerable(false);
        }
        // Null restores the default tab-list name, removing the freeze tag.
        player.setPlayerListName(null);

        try {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        } catch (Exception ignored) {}

        if (VersionHelper.hasDarkness()) {
            try {
                PotionEffectType darkness = PotionEffectType.getByName("DARKNESS");
                if (darkness != null) {
                    player.removePotionEffect(darkness);
                }
            } catch (Exception ignored) {}
        }

        // removePotionEffect removes the effect by type, so any water breathing the player has is
        // cleared here.
        if (VersionHelper.hasWaterBreathing()) {
            try {
                player.removePotionEffect(PotionEffectType.WATER_BREATHING);
            } catch (Exception ignored) {}
        }
    }
}
