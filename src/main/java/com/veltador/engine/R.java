package com.veltador.engine;

public final class R {
    private R() {
    }
}
