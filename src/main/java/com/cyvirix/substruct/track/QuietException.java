/*
 * An IOException subtype that only passes its detail message to IOException.
 */
package com.cyvirix.substruct.track;

import java.io.IOException;

public class QuietException extends IOException {

    public QuietException(String detailMessage) {
        super(detailMessage);
    }
}
