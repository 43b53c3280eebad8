package com.veltador.module.map;

public final class R {
    private R() {
    }
}
