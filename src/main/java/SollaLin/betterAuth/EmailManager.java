/*
 * Sends a verification code by email over authenticated SMTP. The constructor derives the SMTP
 * host from the domain of the sender account. sendCode then fetches subject and body templates
 * through getEmailString, fills the {server}, {code} and {lifetime} placeholders, and hands the
 * result to sendWithSettings. sendWithSettings builds a fresh mail session for each attempt, and
 * delivery is tried with up to three port and encryption settings until one succeeds.
 */
package SollaLin.betterAuth;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.bukkit.configuration.file.YamlConfiguration;

public class EmailManager {

    private final String username;
    private final String password;
    private final String smtpHost;
    private final int smtpPort;
    private final boolean useTls;
    private final int codeLifetimeMinutes;
    private final String serverName;
    private final BetterAuth plugin;
    private final Logger logger;

    public EmailManager(BetterAuth plugin, String username, String password, int codeLifetimeMinutes, String serverName) {
        this.plugin = plugin;
        this.username = username;
        this.password = password;
        this.codeLifetimeMinutes = codeLifetimeMinutes;
        this.serverName = serverName;
        this.logger = plugin.getLogger();

        String domain = username.substring(username.indexOf("@") + 1).toLowerCase();
        // Every case chooses port 587 with STARTTLS and only the host differs; sendCode supplies
        // its own ports for the later attempts.
        switch (domain) {
            case "gmail.com":
            case "googlemail.com":
                smtpHost = "smtp.gmail.com";
                smtpPort = 587;
                useTls = true;
                break;
            case "mail.ru":
            case "inbox.ru":
            case "list.ru":
            case "bk.ru":
                smtpHost = "smtp.mail.ru";
                smtpPort = 587;
                useTls = true;
                break;
            case "yandex.ru":
            case "yandex.com":
            case "ya.ru":
                smtpHost = "smtp.yandex.ru";
                smtpPort = 587;
                useTls = true;
                break;
            case "rambler.ru":
            case "lenta.ru":
            case "autorambler.ru":
            case "ro.ru":
                smtpHost = "smtp.rambler.ru";
                smtpPort = 587;
                useTls = true;
                break;
            case "outlook.com":
            case "hotmail.com":
            case "live.com":
                smtpHost = "smtp-mail.outlook.com";
                smtpPort = 587;
                useTls = true;
                break;
            case "yahoo.com":
                smtpHost = "smtp.mail.yahoo.com";
                smtpPort = 587;
                useTls = true;
                break;
            default:
                smtpHost = "smtp." + domain;
                smtpPort = 587;
                useTls = true;
                break;
        }
    }

    /**
     * Returns true as soon as one attempt succeeds and false only after all three have thrown.
     * Transport.send is synchronous, so the calling thread waits through each attempt. With the
     * 10-second connect and read timeouts, an unreachable server can hold it for tens of seconds.
     */
    public boolean sendCode(String toEmail, String code, String playerLocale) {
        logger.info("Отправка письма на " + toEmail + " с локалью: " + playerLocale);
        
        String subject = getEmailString("email.subject", playerLocale);
        String body = getEmailString("email.body", playerLocale);
        
        // Заменяем плейсхолдеры
        subject = subject.replace("{server}", serverName);
        // {code} and {lifetime} are filled only in the body; a subject template containing them
        // keeps the raw tokens.
        body = body.replace("{server}", serverName)
                   .replace("{code}", code)
                   .replace("{lifetime}", String.valueOf(codeLifetimeMinutes));

        try {
            // First attempt: the port chosen in the constructor (587) with STARTTLS.
            sendWithSettings(smtpPort, true, toEmail, subject, body);
            return true;
        } catch (Exception e1) {
            logger.warning("Ошибка с TLS: " + e1.getMessage());
            try {
                // Second attempt: port 465 with tls false, which sendWithSettings turns into SSL
                // from the first byte of the connection.
                sendWithSettings(465, false, toEmail, subject, body);
                return true;
            } catch (Exception e2) {
                logger.warning("Ошибка с SSL: " + e2.getMessage());
                try {
                    // Last attempt: port 25 with STARTTLS.
                    sendWithSettings(25, true, toEmail, subject, body);
                    return true;
                } catch (Exception e3) {
                    logger.warning("Ошибка на порту 25: " + e3.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Looks a key up in the player's locale file, then in ru_ru.yml, then in built-in text. The
     * YAML is read from disk on every call, so edits apply to the next email. A null or empty
     * value counts as missing, and any exception while reading is swallowed so the next source is
     * tried. The locale string goes straight into the path, so "en_us" reads locale/en_us.yml.
     */
    private String getEmailString(String key, String locale) {
        try {
            // Сначала загружаем файл с нужной локалью
            File localeFile = new File(plugin.getDataFolder(), "locale/" + locale + ".yml");
            if (localeFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(localeFile);
                String value = config.getString(key);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        } catch (Exception e) {}
        
        // Если не нашли, берем ru_ru
        try {
            File ruFile = new File(plugin.getDataFolder(), "locale/ru_ru.yml");
            if (ruFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(ruFile);
                String value = config.getString(key);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        } catch (Exception e) {}
        
        // Если вообще ничего нет - дефолтные значения
        if (key.equals("email.subject")) {
            return serverName + " — Код подтверждения";
        }
        return serverName + "\n\nВаш код подтверждения: {code}\n\nКод действителен {lifetime} мин.";
    }

    /**
     * Builds a new Session from these properties on each call, so attempts with different ports
     * share no connection state. Failures surface as MessagingException, or as
     * UnsupportedEncodingException from the sender display name or the subject encoding.
     */
    private void sendWithSettings(int port, boolean tls, String toEmail, String subject, String body)
            throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", String.valueOf(tls));
        // Без STARTTLS пароль не отправляется открытым текстом: попытка завершается ошибкой
        props.put("mail.smtp.starttls.required", String.valueOf(tls));
        // SSL is enabled only for port 465 without STARTTLS.
        props.put("mail.smtp.ssl.enable", String.valueOf(!tls && port == 465));
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(port));
        // Both timeouts are in milliseconds, so each connect or read waits at most 10 seconds.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Supplies the sender account's own credentials whenever the server asks for
                // authentication.
                return new PasswordAuthentication(username, password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        // The From address is the login account, shown with the server name as its display name.
        message.setFrom(new InternetAddress(username, serverName));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
        // The subject is encoded as a UTF-8 Base64 encoded-word so non-ASCII text, such as the
        // Cyrillic defaults, survives in mail headers.
        message.setSubject(MimeUtility.encodeText(subject, "UTF-8", "B"));
        message.setText(body, "UTF-8");

        Transport.send(message);
        logger.info("Письмо успешно отправлено на " + toEmail);
    }
}
