package com.tellalix.cardeasemobile;

/**
 * The printer could not be reached or written.
 */
public class PrintException extends Exception {
}
