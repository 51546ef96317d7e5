package com.tellalix.cardeasemobile;

/**
 * The state of the printer connection being made.
 */
class ConnectionStatus {
    private static volatile ConnectionState state = ConnectionState.Idle;

    static void setState(ConnectionState newState) {
        state = newState;
    }

    static ConnectionState getState() {
        return state;
    }
}
