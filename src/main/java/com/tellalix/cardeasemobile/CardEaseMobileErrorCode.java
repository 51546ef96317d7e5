package com.tellalix.cardeasemobile;

/**
 * The errors the SDK reports, by kind.
 */
public interface CardEaseMobileErrorCode {
    enum BluetoothConnectionErrorCode implements CardEaseMobileErrorCode {
        ConnectionFailed, BluetoothNotSupported, BluetoothNotEnabled, DeviceNotPaired
    }

    enum ConnectionErrorCode implements CardEaseMobileErrorCode {
        UnableToRetrieveResponse, UnableToReadResponse
    }
}
