/*
 * Tests the mailed-code flows end to end. Before each test, email is switched on with the mail
 * account's credentials and no cooldown. Players type commands in chat, and mailedCode pulls the
 * six-digit code out of the newest message received for an address. The code goes back in through
 * /verify, /confirm or /newpassword, and the assertions check login state, freezing and saved
 * data. One test swaps the TLS server for a plain SMTP one and shows that nothing reaches it.
 */
package SollaLin.betterAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import standin.StandInPlayer;

/**
 * The emailed-code jobs against an SMTP server with implicit TLS on 127.0.0.1:465 and the
 * certificate in stubs/smtp.p12; stubs/hosts points the plug-in's smtp.betterauth.test there. Codes
 * are read out of the mails that arrived.
 */
class EmailTest extends ServerTestBase {

    /**
     * One account serves both the TLS server and the plain server started in the no-TLS test, so
     * the plug-in's credentials match either.
     */
    private static final GreenMailConfiguration ACCOUNT = GreenMailConfiguration.aConfig().withUser("auth@betterauth.test", "mailpass");

    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
            .withConfiguration(ACCOUNT);

    /**
     * JUnit runs this after the base class has started the server, so configure can reload. A
     * cooldown of 0 lets a single test trigger several mails in a row.
     */
    @BeforeEach
    void enableEmail() throws Exception {
        configure("email.enabled", true, "email.username", "auth@betterauth.test", "email.password", "mailpass",
                "settings.email-cooldown-seconds", 0);
    }

    /** The code in the newest mail to this address. */
    private String mailedCode(String to) throws Exception {
        MimeMessage[] mails = MAIL.getReceivedMessagesForDomain(to);
        assertTrue(mails.length > 0, "no mail to " + to);
        // The body is read as plain text. \b keeps a longer run of digits from yielding a
        // six-digit slice, so the first standalone six-digit number is taken as the code.
        Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher((String) mails[mails.length - 1].getContent());
        assertTrue(code.find());
        return code.group();
    }

    /** A six-digit code that is not the given one. */
    private static String otherThan(String code) {
        // Example: for 000000 it gives 000001, and for 123456 it gives 000000. Either way the
        // result differs from the code and still has six digits.
        return code.equals("000000") ? "000001" : "000000";
    }

    /**
     * Registers with email on and confirms with the mailed code. The player ends logged in with
     * email_verified set and one mail already received.
     */
    private StandInPlayer verified(String name, String ip) throws Exception {
        StandInPlayer player = server.join(name, ip, "en_us");
        server.chat(player, "/register secret1 secret1 " + name.toLowerCase() + "@example.org");
        server.chat(player, "/verify " + mailedCode(name.toLowerCase() + "@example.org"));
        // При паузе 0 с следующее письмо уходит лишь в следующую миллисекунду
        Thread.sleep(5);
        return player;
    }

    @Test
    void registerMailsACodeThatVerifyAccepts() throws Exception {
        StandInPlayer alice = server.join("Alice", "127.0.0.5", "en_us");
        server.chat(alice, "/register secret1 secret1 alice@example.org");
        // With email on, registering does not log the player in; they stay frozen until the mailed
        // code is entered.
        assertTrue(frozen(alice));
        assertFalse(loggedIn(alice));
        MimeMessage mail = MAIL.getReceivedMessagesForDomain("alice@example.org")[0];
        assertEquals("BetterAuth: your confirmation code", mail.getSubject());
        assertTrue(((String) mail.getContent()).contains("valid for 10 minutes"));

        server.chat(alice, "/verify " + mailedCode("alice@example.org"));
        assertFalse(frozen(alice));
        assertTrue(loggedIn(alice));
        assertEquals("true", stored(alice, "email_verified"));

        // A ru_ru client using the Russian alias gets the Russian subject and body, so the mail's
        // language follows the client.
        server.chat(server.join("Ivan", "127.0.0.7", "ru_ru"), "/рег secret1 secret1 ivan@example.org");
        mail = MAIL.getReceivedMessagesForDomain("ivan@example.org")[0];
        assertEquals("BetterAuth: ваш код подтверждения", mail.getSubject());
        assertTrue(((String) mail.getContent()).contains("Код действителен 10 мин."));
    }

    @Test
    void loginFromANewIpMailsACodeThatConfirmAccepts() throws Exception {
        // The first mail held the verification code. A correct password from a new IP only
        // triggers a second mail, the confirmation code.
        StandInPlayer alice = verified("Alice", "127.0.0.5");
        server.quit(alice);
        alice = server.join("Alice", "127.0.0.9", "en_us");
        server.chat(alice, "/login secret1");
        assertFalse(loggedIn(alice));
        assertEquals(2, MAIL.getReceivedMessagesForDomain("alice@example.org").length);

        server.chat(alice, "/confirm " + mailedCode("alice@example.org"));
        assertTrue(loggedIn(alice));
        assertFalse(frozen(alice));
        assertEquals("127.0.0.9", stored(alice, "ip"));
    }

    @Test
    void resetMailsACodeThatSetsTheNewPassword() throws Exception {
        // With no session time, the later rejoin from the original IP cannot skip /login, so both
        // the old and the new password are really checked.
        configure("settings.session-timeout-minutes", 0);
        StandInPlayer alice = verified("Alice", "127.0.0.5");
        // The reset is requested while logged in. The next join, from another IP, is met with the
        // reset prompt, and the player stays frozen until /newpassword succeeds.
        server.chat(alice, "/resetpassword");
        server.quit(alice);
        alice = server.join("Alice", "127.0.0.9", "en_us");
        assertTrue(frozen(alice));
        assertTrue(alice.lines().contains("  ✧ A password reset is in progress"));
        server.chat(alice, "/newpassword " + mailedCode("alice@example.org") + " newpass1 newpass1");
        assertTrue(loggedIn(alice));
        assertFalse(frozen(alice));

        server.quit(alice);
        alice = server.join("Alice", "127.0.0.5", "en_us");
        server.chat(alice, "/login secret1");
        assertFalse(loggedIn(alice));
        server.chat(alice, "/login newpass1");
        assertTrue(loggedIn(alice));
    }

    @Test
    void aServerWithoutTlsGetsNoPasswordAndEachCommandSaysTheMailFailed() throws Exception {
        StandInPlayer alice = verified("Alice", "127.0.0.5");
        // Only a plain SMTP server on port 587 remains, with the same account, so any mail the
        // plug-in handed over would land in plain.
        MAIL.stop();
        GreenMail plain = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        plain.withConfiguration(ACCOUNT).start();
        try {
            server.chat(alice, "/resetpassword");
            assertEquals(0, plain.getReceivedMessages().length);
            assertTrue(lastLines(alice, 2).contains("The mail could not be sent. Try again later."), lastLines(alice, 2));
            server.quit(alice);
            StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
            server.chat(bob, "/register secret1 secret1 bob@example.org");
            StandInPlayer newIp = server.join("Alice", "127.0.0.9", "en_us");
            server.chat(newIp, "/login secret1");
            // Reset, registration and a new-IP login each need a mail. The whole history is
            // searched because the failure notice need not be among the last lines.
            for (StandInPlayer player : List.of(bob, newIp)) {
                assertTrue(String.join("\n", player.lines()).contains("The mail could not be sent. Try again later."));
            }
        } finally {
            plain.stop();
        }
    }

    @Test
    void resetIsRefusedDuringTheCooldownAndWithEmailDisabled() throws Exception {
        StandInPlayer alice = verified("Alice", "127.0.0.5");
        // The verification mail was just sent, so a 60 s cooldown is still running. Either 59 or
        // 60 seconds is accepted, since time passes between the two steps.
        configure("settings.email-cooldown-seconds", 60);
        server.chat(alice, "/resetpassword");
        assertTrue(lastLines(alice, 2).matches("(?s).*You can ask for a new mail in (59|60) seconds.*"), lastLines(alice, 2));
        assertEquals(1, MAIL.getReceivedMessagesForDomain("alice@example.org").length);

        // With email off, the reset is refused with its own message and no mail is sent.
        configure("email.enabled", false);
        server.chat(alice, "/resetpassword");
        assertTrue(lastLines(alice, 4).contains("Mail is turned off on this server."));
        assertEquals(1, MAIL.getReceivedMessagesForDomain("alice@example.org").length);
    }

    @Test
    void wrongForeignAndExpiredCodesAreRefused() throws Exception {
        StandInPlayer alice = server.join("Alice", "127.0.0.5", "en_us");
        StandInPlayer bob = server.join("Bob", "127.0.0.6", "en_us");
        server.chat(alice, "/register secret1 secret1 alice@example.org");
        server.chat(bob, "/register secret1 secret1 bob@example.org");
        String aliceCode = mailedCode("alice@example.org");
        // A wrong code and then another player's valid code are both refused. The player's own
        // code still logs them in afterwards, so these two refusals did not use it up.
        server.chat(alice, "/verify " + otherThan(aliceCode));
        assertTrue(lastLines(alice, 4).contains("Wrong code"));
        server.chat(alice, "/verify " + mailedCode("bob@example.org"));
        assertTrue(lastLines(alice, 3).contains("This code is not yours"));
        assertFalse(loggedIn(alice));
        server.chat(alice, "/verify " + aliceCode);
        assertTrue(loggedIn(alice));

        // Три неверных кода тратят все попытки: верный код после них уже не принимается
        Thread.sleep(5);
        server.chat(alice, "/resetpassword");
        String resetCode = mailedCode("alice@example.org");
        for (int i = 0; i < 3; i++) {
            server.chat(alice, "/newpassword " + otherThan(resetCode) + " newpass1 newpass1");
        }
        server.chat(alice, "/newpassword " + resetCode + " newpass1 newpass1");
        assertTrue(lastLines(alice, 4).contains("The code is wrong or has expired."));
        assertTrue(PasswordHasher.verify("secret1", stored(alice, "password")));

        // The other player registered but never verified. On rejoin they are frozen with the
        // unconfirmed prompt, and only /verify, not /confirm, gets past the guard.
        server.quit(bob);
        bob = server.join("Bob", "127.0.0.6", "en_us");
        assertTrue(frozen(bob));
        assertTrue(bob.lines().contains("  ✧ Your email is not confirmed"));
        assertTrue(commandBlocked(bob, "/confirm 1"));
        assertFalse(commandBlocked(bob, "/verify 1"));

        // A lifetime of 0 minutes makes the code expire as soon as the clock moves on, which the 5
        // ms sleep ensures before the code is sent back.
        configure("settings.code-lifetime-minutes", 0);
        server.chat(alice, "/resetpassword");
        String expired = mailedCode("alice@example.org");
        Thread.sleep(5);
        server.chat(alice, "/newpassword " + expired + " newpass1 newpass1");
        assertTrue(lastLines(alice, 4).contains("The code is wrong or has expired."));
        assertTrue(PasswordHasher.verify("secret1", stored(alice, "password")));
    }
}
