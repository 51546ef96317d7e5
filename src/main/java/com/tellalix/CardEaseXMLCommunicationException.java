package com.tellalix;

/**
 * The server could not be reached or did not answer as expected.
 */
public class CardEaseXMLCommunicationException extends Exception {
    public CardEaseXMLCommunicationException(String message) {
        super(message);
    }

    public CardEaseXMLCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
