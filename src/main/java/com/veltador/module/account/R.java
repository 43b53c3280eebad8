package com.veltador.module.account;

public final class R {
    private R() {
    }
}
