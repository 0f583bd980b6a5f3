/*
 * Receives a server response code and the file the body was saved to.
 */
package com.prirevel.ekey;

import java.io.File;

public interface ServerResultFileHandler {
    void completion(int responseCode, File resultFile);
}
