package com.tellalix.cardeasemobile;

/**
 * Told by a {@link PrinterSocket} how its connection went.
 */
interface ConnectionCallback {
    void onConnectionResult(boolean result);

    void onDisconnected();
}
