package com.veltador.module.health;

public final class R {
    private R() {
    }
}
