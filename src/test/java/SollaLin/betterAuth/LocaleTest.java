/*
 * Checks that messages are chosen per client locale and that a different default locale serves
 * unknown languages. It also checks that the two bundled locale files define the same keys, by
 * flattening each YAML tree into dotted paths.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import standin.StandInPlayer;

class LocaleTest extends ServerTestBase {

    @Test
    void eachClientSeesItsOwnLanguageWithPlaceholdersFilled() {
        StandInPlayer ivan = server.join("Ivan", "127.0.0.7", "ru_ru");
        StandInPlayer ann = server.join("Ann", "127.0.0.8", "en_us");
        assertTrue(ivan.lines().contains("  ✧ Добро пожаловать на сервер!"));
        assertTrue(ann.lines().contains("  ✧ Welcome to the server!"));
        // Commands typed without arguments make each client get its usage line, whose placeholders
        // must be filled in that client's language.
        server.chat(ivan, "/рег");
        server.chat(ann, "/register");
        assertTrue(lastLines(ivan, 4).contains("Использование: /рег <пароль> <пароль> <почта>"), lastLines(ivan, 4));
        assertTrue(lastLines(ann, 4).contains("Usage: /register <password> <password> <email>"), lastLines(ann, 4));
        assertFalse(String.join("\n", ivan.lines()).contains("[Locale Error]"));
        assertFalse(String.join("\n", ann.lines()).contains("[Locale Error]"));
    }

    @Test
    void anotherDefaultLocaleServesClientsOfUnknownLanguages() throws Exception {
        Files.writeString(new File(dataFolder, "locale/de_de.yml").toPath(), "join:\n  welcome-title: 'Willkommen!'\n");
        configure("settings.default-locale", "de_de");
        // The server is stopped and rebuilt on the same folder so the new file and setting are
        // read at start. A fr_fr client, having no file of its own, then gets the de_de text.
        server.stop();
        startServer();
        assertTrue(server.join("Jean", "127.0.0.8", "fr_fr").lines().contains("  ✧ Willkommen!"));
    }

    @Test
    void bothLocaleFilesHoldTheSameKeys() {
        assertEquals(keys("locale/en_us.yml"), keys("locale/ru_ru.yml"));
    }

    /**
     * Reads the bundled copy from the class path, not the one written to the data folder.
     */
    private TreeSet<String> keys(String resource) {
        Map<String, Object> tree = new Yaml().load(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8));
        TreeSet<String> keys = new TreeSet<>();
        collect("", tree, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private void collect(String prefix, Map<String, Object> tree, TreeSet<String> keys) {
        tree.forEach((key, value) -> {
            if (value instanceof Map) {
                collect(prefix + key + ".", (Map<String, Object>) value, keys);
            } else {
                keys.add(prefix + key);
            }
        });
    }
}
