/*
 * Sends an EmailRequest through Spring's JavaMailSender. send asks createMimeMessage for a fully
 * built MimeMessage and passes it to the sender only when one comes back. A request with no To
 * recipients, or a build failure, gives an empty result that is logged and dropped. Sender address
 * and name fall back to EmailProperties when they are blank in the request.
 */
package com.spring.boxes.email.providers;

import com.spring.boxes.dollar.JSONUtils;
import com.spring.boxes.dollar.term.Attachment;
import com.spring.boxes.dollar.term.EmailRequest;
import com.spring.boxes.email.EmailTemplate;
import com.spring.boxes.email.properties.EmailProperties;

import jakarta.activation.URLDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.URL;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class JavaEmailTemplate implements EmailTemplate {

    private JavaMailSender javaMailSender;

    private EmailProperties mailProperties;

    @Override
    public void send(EmailRequest request) {
        Optional<MimeMessage> mimeMessage = createMimeMessage(request);
        if (!mimeMessage.isPresent()) {
            log.warn("JavaMailTemplate, mimeMessage is null, request={}", JSONUtils.toJSON(request));
            return;
        }

        // Unlike the build step, errors from the actual send are not caught here and reach the
        // caller.
        javaMailSender.send(mimeMessage.get());
    }

    private Optional<MimeMessage> createMimeMessage(EmailRequest request) {
        // A null or empty To list means no mail, so a request with only Cc recipients is never
        // sent.
        if (CollectionUtils.isEmpty(request.getTo())) {
            return Optional.empty();
        }

        try {
            String from = StringUtils.isNotBlank(request.getFrom()) ? request.getFrom() : mailProperties.getFrom();
            String fromName = StringUtils.isNotBlank(request.getFromName()) ? request.getFromName() : mailProperties.getFromName();

            MimeMessage mimeMessage = javaMailSender.createMimeMessage();
            // attachments need a multipart message
            boolean multipart = request.isHtml() || CollectionUtils.isNotEmpty(request.getAttachments());
            MimeMessageHelper messageHelper = new MimeMessageHelper(mimeMessage, multipart);
            messageHelper.setSubject(request.getSubject());
            // isHtml picks an HTML or plain-text body, and with multipart off the text becomes the
            // whole message content.
            messageHelper.setText(request.getBody(), request.isHtml());
            // setFrom with a display name can throw for an unsupported encoding, which the outer
            // catch turns into an empty result.
            messageHelper.setFrom(from, fromName);

            if (CollectionUtils.isNotEmpty(request.getTo())) {
                messageHelper.setTo(request.getTo().toArray(new String[0]));
            }

            if (CollectionUtils.isNotEmpty(request.getCc())) {
                messageHelper.setCc(request.getCc().toArray(new String[0]));
            }

            if (CollectionUtils.isNotEmpty(request.getAttachments())) {
                for (Attachment attachment : request.getAttachments()) {
                    // Each attachment is tried on its own. A bad URL is logged and skipped while
                    // the rest of the message still goes out, and paths must be URL strings such
                    // as file:/tmp/a.pdf.
                    try {
                        URL url = new URL(attachment.getPath());
                        URLDataSource urlDataSource = new URLDataSource(url);
                        String fileName = StringUtils.isNotBlank(attachment.getName()) ? attachment.getName() : new File(attachment.getPath()).getName();
                        messageHelper.addAttachment(fileName, urlDataSource);
                    } catch (Exception e) {
                        log.error("mail sending error throw, attachmentList:[{}], error stack: ", e.getLocalizedMessage(), e);
                    }
                }
            }

            if (MapUtils.isNotEmpty(request.getTags())) {
                request.getTags().forEach((k, v) -> {
                    try {
                        // Tag names become raw MIME header names and their values become
                        // String.valueOf text, and a header the API refuses is logged and skipped.
                        mimeMessage.addHeader(k, String.valueOf(v));
                    } catch (MessagingException e) {
                        log.error(e.getLocalizedMessage(), e);
                    }
                });
            }

            return Optional.of(mimeMessage);
        } catch (Exception e) {
            // Any other failure logs the request as JSON and returns empty, so send drops the
            // mail.
            log.error("buildMimeMessage error, request= {},error stack:", JSONUtils.toJSON(request), e);
            return Optional.empty();
        }
    }

}
