package com.tellalix.cardeasemobile;

/**
 * A connected receipt printer.
 */
interface PrinterDevice {
    void disconnect();

    void printText(String text) throws PrintException;

    boolean isConnected();

    void feedPaper() throws PrintException;
}
