package com.spring.boxes.email.example;

import com.spring.boxes.dollar.term.EmailRequest;
import com.spring.boxes.email.EmailTemplate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The host's part: a Spring Boot application that sends one request, bound from example.request.*,
 * with the EmailTemplate bean named by example.template, then exits.
 */
@SpringBootApplication
public class EmailExample {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(EmailExample.class, args)) {
            EmailRequest request = Binder.get(context.getEnvironment()).bind("example.request", EmailRequest.class).get();
            String template = context.getEnvironment().getRequiredProperty("example.template");
            context.getBean(template, EmailTemplate.class).send(request);
        }
    }

}
