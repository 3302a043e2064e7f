/*
 * Checks the SES-backed template by pointing the AWS SDK at a local HTTP server through the
 * aws.endpointUrl system property, then parsing the JSON body that the server last received. The
 * server starts once before all tests and stops after them. Each send boots a fresh context from
 * the runner with AWS enabled. The shared received field carries the request body from the
 * server's thread back to the assertions.
 */
package com.spring.boxes.email.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.spring.boxes.dollar.term.Attachment;
import com.spring.boxes.dollar.term.EmailRequest;
import com.spring.boxes.email.EmailAutoConfiguration;
import com.spring.boxes.email.properties.EmailProperties;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import software.amazon.awssdk.services.sesv2.SesV2Client;

import static org.assertj.core.api.Assertions.assertThat;

class AwsEmailTemplateTest {

    private static HttpServer server;

    /**
     * Volatile because the server's handler thread writes it while the test thread reads it; each
     * request overwrites it.
     */
    private static volatile String received;

    /**
     * Leaves out spring.boxes.mail.aws.enabled, so the AWS beans stay off unless a test adds it;
     * the set-name value here is what ConfigurationSetName must echo.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MailSenderAutoConfiguration.class, EmailAutoConfiguration.class))
            .withPropertyValues("spring.mail.host=localhost", "spring.boxes.mail.from=noreply@example.com",
                    "spring.boxes.mail.from-name=Boxes", "spring.boxes.mail.aws.app-key=key",
                    "spring.boxes.mail.aws.app-secret=secret", "spring.boxes.mail.aws.region=us-east-1",
                    "spring.boxes.mail.aws.set-name=boxes");

    @BeforeAll
    static void startSes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the endpoint
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every path gets a 200 with a small JSON body carrying a MessageId, so each send
            // receives a well-formed success reply.
            byte[] answer = "{\"MessageId\":\"id-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopSes() {
        // Cleared so that later code in the same JVM does not target the stopped server.
        System.clearProperty("aws.endpointUrl");
        server.stop(0);
    }

    @Test
    void sendsSimpleMessage() throws Exception {
        EmailRequest request = request();
        request.setCc(List.of("c@example.com"));
        request.setHtml(true);
        request.setBody("<b>Hi</b>");
        request.setTags(Map.of("campaign", "winter"));

        // This request has no attachments, so the message is expected as Simple content rather
        // than Raw.
        JsonNode sent = send(request);

        assertThat(sent.get("FromEmailAddress").asText()).isEqualTo("Boxes <noreply@example.com>");
        assertThat(sent.at("/Destination/ToAddresses").toString()).isEqualTo("[\"a@example.com\",\"b@example.com\"]");
        assertThat(sent.at("/Destination/CcAddresses").toString()).isEqualTo("[\"c@example.com\"]");
        assertThat(sent.at("/Content/Simple/Subject/Data").asText()).isEqualTo("Hello");
        assertThat(sent.at("/Content/Simple/Body/Html/Data").asText()).isEqualTo("<b>Hi</b>");
        assertThat(sent.get("ConfigurationSetName").asText()).isEqualTo("boxes");
        // Each entry of the tag map is expected as one Name and Value pair.
        assertThat(sent.get("EmailTags").toString()).isEqualTo("[{\"Name\":\"campaign\",\"Value\":\"winter\"}]");
    }

    @Test
    void sendsRawMessageWithAttachment(@TempDir Path dir) throws Exception {
        Attachment attachment = new Attachment();
        // The attachment has no name, so the expected filename=note.txt must come from the last
        // segment of this file URI.
        attachment.setPath(Files.writeString(dir.resolve("note.txt"), "attached text").toUri().toString());
        EmailRequest request = request();
        request.setBody("plain words");
        request.setAttachments(List.of(attachment));

        JsonNode sent = send(request);

        // Raw content arrives Base64-encoded, so it is decoded back to MIME text before it is
        // searched.
        String mime = new String(Base64.getDecoder().decode(sent.at("/Content/Raw/Data").asText()), StandardCharsets.UTF_8);
        assertThat(mime).contains("filename=note.txt", "attached text", "plain words", "Subject: Hello");
    }

    @Test
    void senderNameIsEncodedOrLeftOut() throws Exception {
        EmailRequest request = request();
        request.setFromName("Zoë");
        // A non-ASCII sender name is expected in RFC 2047 Q encoding: here ë becomes its UTF-8
        // bytes, C3 and AB.
        assertThat(send(request).get("FromEmailAddress").asText()).isEqualTo("=?UTF-8?Q?Zo=C3=AB?= <noreply@example.com>");

        runner.withPropertyValues("spring.boxes.mail.aws.enabled=true").run(context -> {
            // Clearing the bound sender name on the context's properties bean shows that the
            // address is then sent bare, without angle brackets.
            context.getBean(EmailProperties.class).setFromName(null);
            context.getBean(AwsEmailTemplate.class).send(request());
        });
        assertThat(new ObjectMapper().readTree(received).get("FromEmailAddress").asText()).isEqualTo("noreply@example.com");
    }

    @Test
    void awsBeansNeedAwsEnabled() {
        runner.run(context -> assertThat(context).doesNotHaveBean(SesV2Client.class).doesNotHaveBean(AwsEmailTemplate.class));
    }

    private JsonNode send(EmailRequest request) throws Exception {
        // Reset so that a send which never reaches the server cannot be judged against an earlier
        // test's body.
        received = null;
        runner.withPropertyValues("spring.boxes.mail.aws.enabled=true")
                .run(context -> context.getBean(AwsEmailTemplate.class).send(request));
        return new ObjectMapper().readTree(received);
    }

    private static EmailRequest request() {
        EmailRequest request = new EmailRequest();
        request.setTo(List.of("a@example.com", "b@example.com"));
        request.setSubject("Hello");
        return request;
    }

}
