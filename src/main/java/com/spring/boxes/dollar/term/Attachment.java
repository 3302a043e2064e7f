/*
 * Holds an attachment's display name and the path or URI of its content.
 */
package com.spring.boxes.dollar.term;

import lombok.Data;

@Data
public class Attachment {

    private String name;

    private String path;

}
