/*
 * Receives a server response code and its body as text.
 */
package com.prirevel.ekey;

public interface ServerResultHandler {
    void completion(int responseCode, String result);
}
