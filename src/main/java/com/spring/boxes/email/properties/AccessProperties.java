/*
 * Groups the credential, region and setName settings for one email provider.
 */
package com.spring.boxes.email.properties;

import lombok.Data;

@Data
public class AccessProperties {

    private String appKey;

    private String appSecret;

    private String region;

    private String setName;

}
