package com.tellalix;

/**
 * The server's reply could not be parsed.
 */
public class CardEaseXMLResponseException extends Exception {
    public CardEaseXMLResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
