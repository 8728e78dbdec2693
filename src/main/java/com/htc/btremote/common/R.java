package com.htc.btremote.common;

public final class R {
    private R() {}
}
