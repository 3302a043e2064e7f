/*
 * Checks the SMTP-backed template end to end. Each test boots a fresh context whose mail sender
 * points at a GreenMail SMTP server on its test port. The test sends a request through
 * JavaEmailTemplate and then inspects the MimeMessage that GreenMail received.
 */
package com.spring.boxes.email.providers;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.spring.boxes.dollar.term.Attachment;
import com.spring.boxes.dollar.term.EmailRequest;
import com.spring.boxes.email.EmailAutoConfiguration;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class JavaEmailTemplateTest {

    /**
     * JUnit drives the server's start and stop through this extension, and received messages are
     * read from it after each send.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * The port matches GreenMail's test SMTP setup, and from and from-name supply the sender
     * whenever a request leaves them empty.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MailSenderAutoConfiguration.class, EmailAutoConfiguration.class))
            .withPropertyValues("spring.mail.host=localhost", "spring.mail.port=" + ServerSetupTest.SMTP.getPort(),
                    "spring.boxes.mail.from=noreply@example.com", "spring.boxes.mail.from-name=Boxes");

    @Test
    void sendsHtmlMessageWithCcAttachmentAndTag(@TempDir Path dir) throws Exception {
        Attachment attachment = new Attachment();
        attachment.setName("note.txt");
        attachment.setPath(Files.writeString(dir.resolve("file.txt"), "attached text").toUri().toString());
        // Shares the named attachment's file but has no name, so its filename is expected to come
        // from the path, file.txt.
        Attachment nameless = new Attachment();
        nameless.setPath(attachment.getPath());
        EmailRequest request = request("a@example.com", "b@example.com");
        request.setCc(List.of("c@example.com"));
        request.setHtml(true);
        request.setBody("<b>Hi</b>");
        request.setAttachments(List.of(attachment, nameless));
        request.setTags(Map.of("campaign", "winter"));

        runner.run(context -> context.getBean(JavaEmailTemplate.class).send(request));

        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertThat(message.getSubject()).isEqualTo("Hello");
        assertThat(message.getFrom()).containsExactly(new InternetAddress("noreply@example.com", "Boxes"));
        assertThat(InternetAddress.toString(message.getRecipients(RecipientType.TO))).isEqualTo("a@example.com, b@example.com");
        assertThat(InternetAddress.toString(message.getRecipients(RecipientType.CC))).isEqualTo("c@example.com");
        // Each tag entry is expected as a message header named by its key.
        assertThat(message.getHeader("campaign")).containsExactly("winter");
        // The raw multipart text must hold the HTML part and both attachments, one named note.txt
        // and one named file.txt.
        assertThat(GreenMailUtil.getBody(message)).contains("text/html", "<b>Hi</b>", "filename=note.txt", "attached text",
                "filename=file.txt");
    }

    @Test
    void requestSenderOverridesPropertiesTextBodyAndNoRecipientIsNotSent() throws Exception {
        EmailRequest request = request("a@example.com");
        request.setFrom("owner@example.com");
        request.setFromName("Owner");
        request.setBody("plain words");

        runner.run(context -> {
            context.getBean(JavaEmailTemplate.class).send(request);
            // A request built with no addresses has an empty To list; the single received message
            // shows it was dropped without sending.
            context.getBean(JavaEmailTemplate.class).send(request());
        });

        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        MimeMessage message = greenMail.getReceivedMessages()[0];
        // The request's own sender address and name take precedence over the configured Boxes
        // defaults.
        assertThat(message.getFrom()).containsExactly(new InternetAddress("owner@example.com", "Owner"));
        // A body with html false and no attachments is expected as a single text/plain part, not
        // as multipart.
        assertThat(message.getContentType()).startsWith("text/plain");
        assertThat(message.getContent()).isEqualTo("plain words");
    }

    /**
     * With no arguments the To list is empty, and no body is set.
     */
    private static EmailRequest request(String... to) {
        EmailRequest request = new EmailRequest();
        request.setTo(List.of(to));
        request.setSubject("Hello");
        return request;
    }

}
