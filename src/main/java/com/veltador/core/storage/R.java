package com.veltador.core.storage;

public final class R {
    private R() {
    }
}
