/*
 * Sends an EmailRequest through Amazon SES v2. send resolves the sender, recipients, configuration
 * set and tags, then asks createMailContent for the body. Requests without attachments become an
 * SES simple message. Requests with attachments are built as a MIME message by createMimeMessage,
 * serialized by getMimeMessageBytes and sent as raw content. Sender address and name fall back to
 * EmailProperties when the request leaves them blank, both in send and in the MIME From header,
 * and failures are logged rather than thrown to the caller.
 */
package com.spring.boxes.email.providers;

import com.spring.boxes.dollar.JSONUtils;
import com.spring.boxes.dollar.term.Attachment;
import com.spring.boxes.dollar.term.EmailRequest;
import com.spring.boxes.email.EmailTemplate;
import com.spring.boxes.email.properties.EmailProperties;

import jakarta.activation.DataHandler;
import jakarta.activation.URLDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sesv2.SesV2Client;
import software.amazon.awssdk.services.sesv2.model.Body;
import software.amazon.awssdk.services.sesv2.model.Content;
import software.amazon.awssdk.services.sesv2.model.Destination;
import software.amazon.awssdk.services.sesv2.model.EmailContent;
import software.amazon.awssdk.services.sesv2.model.Message;
import software.amazon.awssdk.services.sesv2.model.MessageTag;
import software.amazon.awssdk.services.sesv2.model.RawMessage;
import software.amazon.awssdk.services.sesv2.model.SendEmailRequest;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class AwsEmailTemplate implements EmailTemplate {

    private SesV2Client sesV2Client;

    private EmailProperties mailProperties;

    @Override
    public void send(EmailRequest request) {
        try {
            // A null, empty or whitespace-only request value selects the configured default.
            String from = StringUtils.isNotBlank(request.getFrom()) ? request.getFrom() : mailProperties.getFrom();
            String fromName = StringUtils.isNotBlank(request.getFromName()) ? request.getFromName() : mailProperties.getFromName();

            SendEmailRequest.Builder builder = SendEmailRequest.builder();
            builder.destination(Destination.builder().toAddresses(request.getTo()).ccAddresses(request.getCc()).build());
            // Requires the aws properties block to be present, otherwise the NullPointerException
            // is caught and logged below and nothing is sent.
            builder.configurationSetName(mailProperties.getAws().getSetName());

            Optional<EmailContent> emailContent = createMailContent(request);
            // Only the attachment path can give an empty result, when building or serializing the
            // MIME message throws.
            if (!emailContent.isPresent()) {
                log.warn("AwsMailTemplate, mailContent is null, request={}", JSONUtils.toJSON(request));
                return;
            }

            builder.content(emailContent.get());

            if (MapUtils.isNotEmpty(request.getTags())) {
                List<MessageTag> tagList = new ArrayList<>();
                // Each tag value is turned into text with String.valueOf, so a null value becomes
                // the text null and the number 5 becomes 5.
                request.getTags().forEach((k, v) -> {
                    tagList.add(MessageTag.builder().name(k).value(String.valueOf(v)).build());
                });
                builder.emailTags(tagList);
            }

            // InternetAddress combines name and address into the form name <address> and
            // MIME-encodes a non-ASCII name as UTF-8.
            String fullFrom = new InternetAddress(from, fromName, StandardCharsets.UTF_8.name()).toString();
            SendEmailRequest sendEmailRequest = builder.fromEmailAddress(fullFrom).build();
            sesV2Client.sendEmail(sendEmailRequest);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only a request with at least one attachment takes the raw MIME path, and a null or empty
     * list uses simple content.
     */
    private Optional<EmailContent> createMailContent(EmailRequest request) {
        if (CollectionUtils.isNotEmpty(request.getAttachments())) {
            return createAttachContent(request);
        } else {
            return createSimpleContent(request);
        }
    }

    private Optional<EmailContent> createAttachContent(EmailRequest request) {
        try {
            MimeMessage mimeMessage = createMimeMessage(request);
            // The whole message, attachments included, is held in memory as one byte array.
            SdkBytes data = SdkBytes.fromByteArray(getMimeMessageBytes(mimeMessage));
            RawMessage rawMessage = RawMessage.builder()
                    .data(data)
                    .build();

            EmailContent emailContent = EmailContent.builder().raw(rawMessage).build();
            return Optional.of(emailContent);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return Optional.empty();
        }
    }

    private Optional<EmailContent> createSimpleContent(EmailRequest request) {
        Content content = Content.builder().data(request.getBody()).build();
        // The body goes in as HTML or as plain text depending on isHtml, never both.
        Message message = Message.builder().subject(Content.builder().data(request.getSubject()).build())
                .body(request.isHtml() ? Body.builder().html(content).build() : Body.builder().text(content).build()).build();

        EmailContent emailContent = EmailContent.builder().simple(message).build();
        // The builder result is never null, so this Optional is always present.
        return Optional.ofNullable(emailContent);
    }

    private MimeMessage createMimeMessage(EmailRequest request) throws Exception {
        // getDefaultInstance returns a JVM-wide shared session, and this message is only
        // serialized locally, never sent through JavaMail transport.
        MimeMessage mimeMessage = new MimeMessage(Session.getDefaultInstance(new Properties()));

        String from = StringUtils.isNotBlank(request.getFrom()) ? request.getFrom() : mailProperties.getFrom();
        String fromName = StringUtils.isNotBlank(request.getFromName()) ? request.getFromName() : mailProperties.getFromName();
        // No charset is passed here, so JavaMail's default charset applies to the display name,
        // unlike the UTF-8 used in send.
        mimeMessage.setFrom(new InternetAddress(from, fromName));

        mimeMessage.setSubject(request.getSubject(), StandardCharsets.UTF_8.name());

        if (CollectionUtils.isNotEmpty(request.getTo())) {
            // The list is joined into one comma-separated string that parse splits back into
            // addresses, and a malformed entry throws, which drops the whole message.
            mimeMessage.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(String.join(",", request.getTo())));
        }

        if (CollectionUtils.isNotEmpty(request.getCc())) {
            mimeMessage.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(String.join(",", request.getCc())));
        }

        MimeMultipart multipart = new MimeMultipart();
        if (request.isHtml()) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(request.getBody(), "text/html; charset=UTF-8");
            multipart.addBodyPart(htmlPart);
        } else {
            BodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(request.getBody());
            multipart.addBodyPart(bodyPart);
        }

        if (CollectionUtils.isNotEmpty(request.getAttachments())) {
            for (Attachment attachment : request.getAttachments()) {

                BodyPart attachmentBodyPart = new MimeBodyPart();
                // The path must be a URL string such as file:/tmp/report.pdf, and a bare file path
                // throws MalformedURLException, which empties the content and skips the send. The
                // data itself is read only when the message is written out.
                attachmentBodyPart.setDataHandler(new DataHandler(new URLDataSource(new URL(attachment.getPath()))));
                // Without a name, the last path segment is used, e.g. file:/tmp/report.pdf gives
                // report.pdf.
                String fileName = StringUtils.isNotBlank(attachment.getName()) ? attachment.getName() : new File(attachment.getPath()).getName();
                attachmentBodyPart.setFileName(fileName);

                multipart.addBodyPart(attachmentBodyPart);
            }
        }

        mimeMessage.setContent(multipart);
        return mimeMessage;
    }

    private byte[] getMimeMessageBytes(MimeMessage mimeMessage) throws Exception {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // writeTo finalizes the headers and streams every part, opening each attachment URL at
            // this point.
            mimeMessage.writeTo(outputStream);
            return outputStream.toByteArray();
        }
    }

}
