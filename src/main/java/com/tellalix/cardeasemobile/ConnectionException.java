package com.tellalix.cardeasemobile;

public class ConnectionException extends Exception {
    private final CardEaseMobileErrorCode.ConnectionErrorCode errorCode;

    ConnectionException(CardEaseMobileErrorCode.ConnectionErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public CardEaseMobileErrorCode.ConnectionErrorCode getErrorCode() {
        return errorCode;
    }
}
