package com.veltador.core.api;

public final class R {
    private R() {
    }
}
