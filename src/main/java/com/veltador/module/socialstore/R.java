package com.veltador.module.socialstore;

public final class R {
    private R() {
    }
}
