package com.tellalix.cardeasemobile;

/**
 * Told how a printer connection ended up.
 */
public interface IPrinterConnectionListener {
    void connectionSuccessful();

    void connectionFailed(CardEaseMobileErrorCode errorCode);
}
