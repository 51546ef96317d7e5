package com.tellalix.cardeasemobile;

enum ConnectionState {
    Connecting, Idle
}
