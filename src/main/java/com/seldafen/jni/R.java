package com.seldafen.jni;

public final class R {
    private R() {
    }
}
