package com.tellalix.cardeasemobile;

import java.io.InputStream;

/**
 * Takes a server response stream.
 */
abstract class ResponseHandler {
    abstract void readResponse(InputStream responseStream) throws ConnectionException;
}
