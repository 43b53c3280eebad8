package com.veltador.module.mediavoice;

public final class R {
    private R() {
    }
}
