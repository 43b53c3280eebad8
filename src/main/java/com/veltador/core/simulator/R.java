package com.veltador.core.simulator;

public final class R {
    private R() {
    }
}
