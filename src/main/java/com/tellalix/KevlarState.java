package com.tellalix;

/**
 * How far a reliable (Kevlar) transaction got.
 */
public enum KevlarState {
    TransactionRequestSent, TranasctionResponseReceived
}
