package com.tellalix;

import java.util.Arrays;
import java.util.List;

/**
 * The CardEaseXML client's rules.
 */
public class Client {
    /**
     * The message types that move money, which take the reliable (Kevlar) path.
     */
    private static final List<String> KEVLAR_MESSAGE_TYPES = Arrays.asList("Auth", "PreAuth", "Offline", "Refund");

    static boolean isKevlarMessageType(String requestType) {
        return KEVLAR_MESSAGE_TYPES.contains(requestType);
    }
}
