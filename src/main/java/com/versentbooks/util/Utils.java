/*
 * Small HTTP helpers. consumeNoException lets error paths release a response without a second
 * exception replacing the one they are about to throw.
 */
package com.versentbooks.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class Utils {

    /** Releases the entity's connection; a failure to do so is ignored. */
    public static void consumeNoException(HttpEntity entity) {
        try {
            EntityUtils.consume(entity);
        } catch (IOException e) {
            // ignore
        }
    }
}
