package com.tellalix.cardeasemobile;

public class BluetoothConnectionException extends Exception {
    private final CardEaseMobileErrorCode.BluetoothConnectionErrorCode errorCode;

    BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public CardEaseMobileErrorCode.BluetoothConnectionErrorCode getErrorCode() {
        return errorCode;
    }
}
