package com.tellalix;

/**
 * What identifies a request to the server.
 */
class RequestInfo {
    String requestType;
    String terminalId;
    String cardEaseReference;

    RequestInfo(String requestType, String terminalId, String cardEaseReference) {
        this.requestType = requestType;
        this.terminalId = terminalId;
        this.cardEaseReference = cardEaseReference;
    }
}
