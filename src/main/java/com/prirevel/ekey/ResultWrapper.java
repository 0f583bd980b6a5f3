package com.prirevel.ekey;

import java.io.File;

/**
 * The outcome of RestApiClient.ServerCall: the status code and either a text body or a saved file.
 */
class ResultWrapper {
    int code;
    String result;
    File fileResult;
}
