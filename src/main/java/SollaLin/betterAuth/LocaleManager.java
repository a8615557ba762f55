/*
 * Serves chat messages in the player's language from YAML files kept under the plugin's locale
 * folder. The constructor settles the default locale name and then loads each locale once into the
 * map. Afterwards getMessage resolves the player's client language through getPlayerLocale, and
 * getMessageRaw looks the key up, fills placeholders and converts '&' colour codes. No method
 * reloads the files, so disk edits are seen only by a newly built instance.
 */
package SollaLin.betterAuth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads ru_ru, en_us and the configured default locale into memory. Each file on disk is layered
 * over the bundled resource as defaults, so keys missing on disk come from the jar.
 */
public class LocaleManager {

    private final BetterAuth plugin;
    /**
     * Keyed by lowercase locale names such as "en_us"; getPlayerLocale returns only keys of this
     * map or defaultLocale.
     */
    private final Map<String, YamlConfiguration> locales = new HashMap<>();
    private String defaultLocale;

    public LocaleManager(BetterAuth plugin) {
        this.plugin = plugin;
        // Falls back to en_us only when neither a data file nor a bundled resource exists for the
        // configured name. ru_ru and en_us are loaded besides whatever this resolves to.
        defaultLocale = plugin.getConfigYaml().getString("settings.default-locale", "en_us");

        File localeFile = new File(plugin.getDataFolder(), "locale/" + defaultLocale + ".yml");
        // The check passes if either source exists, so a name with only a bundled resource still
        // becomes the default and is copied out by loadLocale.
        if (!localeFile.exists() && plugin.getResource("locale/" + defaultLocale + ".yml") == null) {
            plugin.getLogger().warning("Локаль " + defaultLocale + " не найдена, использую en_us");
            defaultLocale = "en_us";
        }

        loadLocales();
    }

    private void loadLocales() {
        File localeFolder = new File(plugin.getDataFolder(), "locale");
        if (!localeFolder.exists()) {
            localeFolder.mkdirs();
        }
        loadLocale("ru_ru", localeFolder);
        loadLocale("en_us", localeFolder);
        // ru_ru and en_us are already in the map, so this loads a third locale only when the
        // default is something else.
        if (!locales.containsKey(defaultLocale)) loadLocale(defaultLocale, localeFolder);
        plugin.getLogger().info("Загружено локалей: " + locales.size());
    }

    /**
     * A missing file is created first, either as a copy of the bundled resource or empty. If that
     * fails, the locale is left out of the map and lookups for it fall back to the default.
     */
    private void loadLocale(String localeName, File folder) {
        File localeFile = new File(folder, localeName + ".yml");
        if (!localeFile.exists()) {
            try (InputStream in = plugin.getResource("locale/" + localeName + ".yml")) {
                if (in != null) {
                    Files.copy(in, localeFile.toPath());
                } else {
                    // Если ресурса нет, создаем пустой файл
                    localeFile.createNewFile();
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Не удалось создать файл локали: " + localeName);
                return;
            }
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(localeFile);
        try (InputStream defStream = plugin.getResource("locale/" + localeName + ".yml")) {
            if (defStream != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defStream, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {}

        locales.put(localeName, config);
    }

    /**
     * Returns the lowercased client locale when it is loaded. Otherwise it returns the first
     * loaded name, in map iteration order, that starts with the language part: "en_GB" becomes
     * "en_gb", which is not loaded, so its prefix "en" picks "en_us". getLocale is looked up by
     * reflection, and any failure returns the default.
     */
    public String getPlayerLocale(Player player) {
        if (player == null) return defaultLocale;

        if (!VersionHelper.hasPlayerLocale()) {
            return defaultLocale;
        }

        try {
            Method method = Player.class.getMethod("getLocale");
            String clientLocale = (String) method.invoke(player);
            if (clientLocale != null && !clientLocale.isEmpty()) {
                String lowerLocale = clientLocale.toLowerCase();
                if (locales.containsKey(lowerLocale)) {
                    return lowerLocale;
                }
                String lang = lowerLocale.split("_")[0];
                for (String available : locales.keySet()) {
                    if (available.startsWith(lang)) {
                        return available;
                    }
                }
            }
        } catch (Exception e) {
            // Старые версии не поддерживают
        }
        return defaultLocale;
    }

    public String getMessage(String key, Player player) {
        String locale = player != null ? getPlayerLocale(player) : defaultLocale;
        return getMessageRaw(key, locale, new HashMap<>());
    }

    public String getMessage(String key, Player player, Map<String, String> placeholders) {
        String locale = player != null ? getPlayerLocale(player) : defaultLocale;
        return getMessageRaw(key, locale, placeholders);
    }

    public String getPrefix(Player player) {
        return getMessage("prefix", player);
    }

    private String getMessageRaw(String key, String locale, Map<String, String> placeholders) {
        // An unknown locale falls back to the default locale's config; null here means even the
        // default failed to load.
        YamlConfiguration config = locales.getOrDefault(locale, locales.get(defaultLocale));
        if (config == null) {
            return "§c[Locale Error] No locale: " + key;
        }

        String message = config.getString(key);
        // Each config carries its bundled resource as defaults, so this fallback runs only when
        // both the locale's file and its resource lack the key.
        if (message == null) {
            YamlConfiguration defaultConfig = locales.get(defaultLocale);
            if (defaultConfig != null) {
                message = defaultConfig.getString(key);
            }
            if (message == null) {
                return "§c[Locale Error] Missing key: " + key;
            }
        }

        // Placeholders are replaced literally before colour translation, so '&' codes inside a
        // value are converted too. For example, "&cLeft: {count}" with count 3 becomes "&cLeft: 3"
        // and then coloured text.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
