/*
 * Carries one outgoing message: sender, recipient lists, subject, body with an HTML flag,
 * attachments and string tags.
 */
package com.spring.boxes.dollar.term;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EmailRequest {

    private String from;

    private String fromName;

    private List<String> to;

    private List<String> cc;

    private String subject;

    private String body;

    private boolean html;

    private List<Attachment> attachments;

    private Map<String, String> tags;

}
