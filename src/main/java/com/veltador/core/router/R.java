package com.veltador.core.router;

public final class R {
    private R() {
    }
}
