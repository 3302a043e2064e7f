/*
 * Defines the one operation every mail provider implements: sending one EmailRequest.
 */
package com.spring.boxes.email;

import com.spring.boxes.dollar.term.EmailRequest;

public interface EmailTemplate {

    void send(EmailRequest request);
}
