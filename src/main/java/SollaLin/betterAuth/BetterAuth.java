/*
 * Sets up the authentication plugin. On enable it prepares the data folder, the config, the player
 * data and the locale files, then builds the locale manager, the auth manager and the listener. It
 * then binds each command family's English and Russian aliases to one shared executor, plus a tab
 * completer that shows argument placeholders. The config and player-data YAML objects live here
 * and are handed out through getters, and savePlayerData writes the player data back to disk.
 * Freeze and unfreeze calls are passed on to the listener, and on disable the auth manager saves
 * everything.
 */
package SollaLin.betterAuth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BetterAuth extends JavaPlugin {

    /**
     * Set first in onEnable so that objects built later in the same method, and command handlers
     * such as ConfirmCommand, can reach the plugin through getInstance.
     */
    private static BetterAuth instance;

    private AuthManager authManager;
    private AuthListener authListener;
    private LocaleManager localeManager;

    private File configFile;
    private YamlConfiguration config;

    private File playerDataFile;
    private YamlConfiguration playerData;

    @Override
    public void onEnable() {
        instance = this;

        // Создаём папки и файлы
        createPluginFolders();
        // createPluginFolders must run before this, because loadConfig dereferences configFile and
        // playerDataFile, which are only assigned there.
        loadConfig();
        // The locale files are put in place before LocaleManager is constructed on the next lines.
        createLocaleFolder();

        // Инициализация систем
        localeManager = new LocaleManager(this);
        authManager = new AuthManager(this);
        authListener = new AuthListener(this);
        getServer().getPluginManager().registerEvents(authListener, this);

        // TabCompleter для пустых команд
        TabCompleter emptyTabCompleter = (sender, cmd, alias, args) -> new ArrayList<>();

        // Команды
        getCommand("betterauth").setExecutor((sender, command, label, args) -> {
            // Accepts exactly one argument, either reload or its Russian equivalent, matched
            // case-insensitively. Any other word or argument count falls through to the usage
            // message, e.g. '/betterauth reload now' has two arguments and gets usage.
            if (args.length == 1 && (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("перезагрузка"))) {
                if (!sender.hasPermission("betterauth.admin")) {
                    sender.sendMessage(authManager.getPrefix() + localeManager.getMessage("no-permission", null));
                    return true;
                }
                // Replaces the plugin's config and player-data objects by re-reading both files
                // from disk, then calls AuthManager's own loadConfig.
                loadConfig();
                authManager.loadConfig();
                getLogger().info("Config reloaded by " + sender.getName());
                sender.sendMessage(authManager.getPrefix() + localeManager.getMessage("reload-success", null));
                return true;
            }
            sender.sendMessage(authManager.getPrefix() + localeManager.getMessage("reload-usage", null));
            // Every branch returns true, so Bukkit never sends the plugin.yml usage text and the
            // only feedback is the locale messages.
            return true;
        });

        getCommand("betterauth").setTabCompleter((sender, cmd, alias, args) -> {
            if (args.length == 1) {
                // The suggested word follows the alias typed: the Russian alias авторизация gets
                // the Russian subcommand, and every other alias gets reload.
                boolean ru = alias.equalsIgnoreCase("авторизация");
                return ru ? List.of("перезагрузка") : List.of("reload");
            }
            return new ArrayList<>();
        });

        // === ТАБ-КОМПЛИТЫ ДЛЯ КОМАНД ===
        TabCompleter registerTabCompleter = (sender, cmd, alias, args) -> {
            // These completers return one placeholder hint per argument position rather than real
            // values, and the language is picked by alias. For example, the second argument of
            // '/рег abc ' yields '<повторите пароль>', while '/register abc ' yields '<confirm
            // password>'. Positions past the last hint get an empty list.
            boolean ru = alias.equalsIgnoreCase("регистрация") || alias.equalsIgnoreCase("рег");
            if (args.length == 1) {
                return List.of(ru ? "<пароль>" : "<password>");
            }
            if (args.length == 2) {
                return List.of(ru ? "<повторите пароль>" : "<confirm password>");
            }
            if (args.length == 3) {
                return List.of(ru ? "<почта>" : "<email>");
            }
            return new ArrayList<>();
        };

        TabCompleter loginTabCompleter = (sender, cmd, alias, args) -> {
            boolean ru = alias.equalsIgnoreCase("вход") || alias.equalsIgnoreCase("вх");
            if (args.length == 1) {
                return List.of(ru ? "<пароль>" : "<password>");
            }
            return new ArrayList<>();
        };

        TabCompleter verifyTabCompleter = (sender, cmd, alias, args) -> {
            boolean ru = alias.equalsIgnoreCase("верификация") || alias.equalsIgnoreCase("вериф");
            if (args.length == 1) {
                return List.of(ru ? "<код из письма>" : "<code from email>");
            }
            return new ArrayList<>();
        };

        TabCompleter confirmTabCompleter = (sender, cmd, alias, args) -> {
            // Confirm has only one Russian alias, which matches the two registrations below.
            boolean ru = alias.equalsIgnoreCase("подтверждение");
            if (args.length == 1) {
                return List.of(ru ? "<код из письма>" : "<code from email>");
            }
            return new ArrayList<>();
        };

        TabCompleter newpasswordTabCompleter = (sender, cmd, alias, args) -> {
            // The argument order is code, new password, then confirmation, so '/newpas 123456 '
            // shows '<new password>' as the second hint.
            boolean ru = alias.equalsIgnoreCase("новый_пароль") || alias.equalsIgnoreCase("нов_пар");
            if (args.length == 1) {
                return List.of(ru ? "<код из письма>" : "<code from email>");
            }
            if (args.length == 2) {
                return List.of(ru ? "<новый пароль>" : "<new password>");
            }
            if (args.length == 3) {
                return List.of(ru ? "<повторите пароль>" : "<confirm password>");
            }
            return new ArrayList<>();
        };

        // Регистрируем все команды с таб-комплитами
        RegisterCommand registerCmd = new RegisterCommand(this);
        // Each command family shares one executor instance across its English and Russian aliases,
        // so any state an executor keeps is shared by all of its aliases.
        getCommand("register").setExecutor(registerCmd);
        getCommand("register").setTabCompleter(registerTabCompleter);
        getCommand("reg").setExecutor(registerCmd);
        getCommand("reg").setTabCompleter(registerTabCompleter);
        getCommand("регистрация").setExecutor(registerCmd);
        getCommand("регистрация").setTabCompleter(registerTabCompleter);
        getCommand("рег").setExecutor(registerCmd);
        getCommand("рег").setTabCompleter(registerTabCompleter);

        VerifyCommand verifyCmd = new VerifyCommand(this);
        getCommand("verify").setExecutor(verifyCmd);
        getCommand("verify").setTabCompleter(verifyTabCompleter);
        getCommand("ver").setExecutor(verifyCmd);
        getCommand("ver").setTabCompleter(verifyTabCompleter);
        getCommand("верификация").setExecutor(verifyCmd);
        getCommand("верификация").setTabCompleter(verifyTabCompleter);
        getCommand("вериф").setExecutor(verifyCmd);
        getCommand("вериф").setTabCompleter(verifyTabCompleter);

        LoginCommand loginCmd = new LoginCommand(this);
        getCommand("login").setExecutor(loginCmd);
        getCommand("login").setTabCompleter(loginTabCompleter);
        getCommand("log").setExecutor(loginCmd);
        getCommand("log").setTabCompleter(loginTabCompleter);
        getCommand("вход").setExecutor(loginCmd);
        getCommand("вход").setTabCompleter(loginTabCompleter);
        getCommand("вх").setExecutor(loginCmd);
        getCommand("вх").setTabCompleter(loginTabCompleter);

        ConfirmCommand confirmCmd = new ConfirmCommand(this);
        getCommand("confirm").setExecutor(confirmCmd);
        getCommand("confirm").setTabCompleter(confirmTabCompleter);
        getCommand("подтверждение").setExecutor(confirmCmd);
        getCommand("подтверждение").setTabCompleter(confirmTabCompleter);

        ResetPasswordCommand resetCmd = new ResetPasswordCommand(this);
        getCommand("resetpassword").setExecutor(resetCmd);
        // Reset takes no arguments, so its aliases get the completer that always returns an empty
        // list; an empty list also keeps Bukkit from falling back to suggesting player names.
        getCommand("resetpassword").setTabCompleter(emptyTabCompleter);
        getCommand("respas").setExecutor(resetCmd);
        getCommand("respas").setTabCompleter(emptyTabCompleter);
        getCommand("сброс_пароля").setExecutor(resetCmd);
        getCommand("сброс_пароля").setTabCompleter(emptyTabCompleter);
        getCommand("сбр_пар").setExecutor(resetCmd);
        getCommand("сбр_пар").setTabCompleter(emptyTabCompleter);

        NewPasswordCommand newpassCmd = new NewPasswordCommand(this);
        getCommand("newpassword").setExecutor(newpassCmd);
        getCommand("newpassword").setTabCompleter(newpasswordTabCompleter);
        getCommand("newpas").setExecutor(newpassCmd);
        getCommand("newpas").setTabCompleter(newpasswordTabCompleter);
        getCommand("новый_пароль").setExecutor(newpassCmd);
        getCommand("новый_пароль").setTabCompleter(newpasswordTabCompleter);
        getCommand("нов_пар").setExecutor(newpassCmd);
        getCommand("нов_пар").setTabCompleter(newpasswordTabCompleter);

        // Красивое сообщение о включении
        getLogger().info("===================================");
        getLogger().info("BetterAuth ВКЛЮЧЁН!");
        getLogger().info("Версия: 1.0");
        getLogger().info("Создатель: ExampleDev");
        getLogger().info("Совместимость: 1.8.9 - 26.x");
        getLogger().info("===================================");
    }

    private void createPluginFolders() {
        // Apart from creating the folder, this only builds File paths; nothing is read or written
        // here.
        File pluginFolder = getDataFolder();
        if (!pluginFolder.exists()) {
            pluginFolder.mkdirs();
        }

        configFile = new File(pluginFolder, "config.yml");
        playerDataFile = new File(pluginFolder, "playerdata.yml");
    }

    private void createLocaleFolder() {
        File localeFolder = new File(getDataFolder(), "locale");
        if (!localeFolder.exists()) {
            localeFolder.mkdirs();
        }

        // Копируем файлы локалей из resources
        File ruFile = new File(localeFolder, "ru_ru.yml");
        // An existing file is never overwritten, so edits to the locale files survive restarts.
        // When the jar has no bundled copy, an empty file is created instead, and IO errors are
        // logged while startup continues.
        if (!ruFile.exists()) {
            try (InputStream in = getResource("locale/ru_ru.yml")) {
                if (in != null) {
                    Files.copy(in, ruFile.toPath());
                } else {
                    ruFile.createNewFile();
                }
            } catch (IOException e) {
                getLogger().severe("Ошибка создания locale/ru_ru.yml: " + e.getMessage());
            }
        }

        File enFile = new File(localeFolder, "en_us.yml");
        if (!enFile.exists()) {
            try (InputStream in = getResource("locale/en_us.yml")) {
                if (in != null) {
                    Files.copy(in, enFile.toPath());
                } else {
                    enFile.createNewFile();
                }
            } catch (IOException e) {
                getLogger().severe("Ошибка создания locale/en_us.yml: " + e.getMessage());
            }
        }
    }

    public void loadConfig() {
        // A bundled config.yml is copied as is; only when the jar has none is an empty file
        // created and filled by createDefaultConfig. IO errors are printed and loading goes on
        // with whatever is on disk.
        if (!configFile.exists()) {
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                } else {
                    configFile.createNewFile();
                    createDefaultConfig();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The config is always re-read from disk, so the object createDefaultConfig built is
        // replaced by one loaded from the file it just saved.
        config = YamlConfiguration.loadConfiguration(configFile);

        // A missing player-data file is created empty, which loads as a configuration with no
        // keys.
        if (!playerDataFile.exists()) {
            try {
                playerDataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Replacing this object drops any in-memory player changes that savePlayerData has not yet
        // written.
        playerData = YamlConfiguration.loadConfiguration(playerDataFile);
    }

    private void createDefaultConfig() {
        // Файл только что создан пустым, поэтому начинаем с новой конфигурации
        config = new YamlConfiguration();
        // Durations carry their unit in the key name: seconds for the login timeout and email
        // cooldown, minutes for the code lifetime, session and login block. For example, 1440
        // session minutes is 24 hours.
        config.set("settings.min-password-length", 6);
        config.set("settings.max-accounts-per-ip", 3);
        config.set("settings.login-timeout-seconds", 450);
        config.set("settings.code-lifetime-minutes", 10);
        config.set("settings.session-timeout-minutes", 1440);
        config.set("settings.allow-duplicate-emails", false);
        config.set("settings.max-code-attempts", 3);
        config.set("settings.max-login-attempts", 5);
        config.set("settings.login-block-minutes", 5);
        config.set("settings.email-cooldown-seconds", 60);
        config.set("settings.default-locale", "en_us");
        // Email sending is off by default, and the credentials start blank.
        config.set("email.enabled", false);
        config.set("email.username", "");
        config.set("email.password", "");
        config.set("email.server-name", "BetterAuth");
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void savePlayerData() {
        try {
            // Writes the whole in-memory player data. A failure is logged and printed but not
            // rethrown, so callers cannot tell whether the save succeeded.
            playerData.save(playerDataFile);
        } catch (IOException e) {
            getLogger().severe("Не удалось сохранить данные игроков!");
            e.printStackTrace();
        }
    }

    public YamlConfiguration getConfigYaml() { return config; }
    public YamlConfiguration getPlayerData() { return playerData; }
    public LocaleManager getLocaleManager() { return localeManager; }

    @Override
    public void onDisable() {
        // authManager is null if onEnable failed before creating it, so the save is skipped rather
        // than throwing during shutdown.
        if (authManager != null) {
            authManager.saveAll();
        }
        getLogger().info("BetterAuth выключен.");
    }

    public static BetterAuth getInstance() { return instance; }
    public AuthManager getAuthManager() { return authManager; }
    public AuthListener getAuthListener() { return authListener; }

    public void freezePlayer(Player player) {
        // The null check covers calls made before onEnable has built the listener, or after an
        // enable that failed.
        if (authListener != null) {
            authListener.freezePlayer(player);
        }
    }

    public void unfreezePlayer(Player player) {
        if (authListener != null) {
            authListener.unfreezePlayer(player);
        }
    }
}
