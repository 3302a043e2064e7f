/*
 * Binds spring.boxes.mail.* to a default sender and name, plus an aws block that is created up
 * front so nested properties can bind into it.
 */
package com.spring.boxes.email.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.boxes.mail")
public class EmailProperties {

    private String from;

    private String fromName;

    private AccessProperties aws = new AccessProperties();

}
