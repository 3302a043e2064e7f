/*
 * Registers the mail-sending beans for Spring Boot. A JavaMail-backed EmailTemplate is created
 * whenever JavaMailSenderImpl is on the classpath. An Amazon SES v2 client and an SES-backed
 * EmailTemplate are created only when spring.boxes.mail.aws.enabled is true. Both templates share
 * the bound EmailProperties, which give the default sender values and, for SES, the region, keys
 * and configuration set. Each bean backs off when the application already defines one of the same
 * type.
 */
package com.spring.boxes.email;

import com.spring.boxes.email.properties.AccessProperties;
import com.spring.boxes.email.properties.EmailProperties;
import com.spring.boxes.email.providers.AwsEmailTemplate;
import com.spring.boxes.email.providers.JavaEmailTemplate;

import jakarta.annotation.Resource;

import lombok.AllArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sesv2.SesV2Client;

@AllArgsConstructor
@Configuration
@EnableConfigurationProperties(EmailProperties.class)
public class EmailAutoConfiguration {

    private EmailProperties emailProperties;

    @Resource
    private ApplicationContext applicationContext;

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(JavaMailSenderImpl.class)
    public JavaEmailTemplate javaEmailTemplate() {
        // The sender is looked up in the context rather than taken as a parameter, and getBean
        // throws if no JavaMailSenderImpl is registered, which fails startup.
        JavaMailSenderImpl javaMailSender = applicationContext.getBean(JavaMailSenderImpl.class);
        return new JavaEmailTemplate(javaMailSender, emailProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "spring.boxes.mail.aws", value = "enabled", havingValue = "true")
    public SesV2Client sesV2Client() {
        AccessProperties accessProperties = emailProperties.getAws();
        // The getters are read on each call, so the keys are whatever the properties object holds
        // when the SDK asks for credentials.
        AwsCredentials awsCredentials = new AwsCredentials() {
            @Override
            public String accessKeyId() {
                return accessProperties.getAppKey();
            }

            @Override
            public String secretAccessKey() {
                return accessProperties.getAppSecret();
            }
        };

        // Region.of takes the configured region id as given, e.g. eu-west-1.
        return SesV2Client.builder()
                .region(Region.of(accessProperties.getRegion()))
                .credentialsProvider(() -> awsCredentials)
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "spring.boxes.mail.aws", value = "enabled", havingValue = "true")
    public AwsEmailTemplate awsEmailTemplate() {
        // When this class registers the client, calling sesV2Client() goes through Spring's
        // configuration proxy, which by default returns the registered singleton instead of
        // building a second client.
        return new AwsEmailTemplate(sesV2Client(), emailProperties);
    }

}
