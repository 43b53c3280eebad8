package com.veltador.core.network;

public final class R {
    private R() {
    }
}
