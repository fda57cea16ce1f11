package com.pv.sdcdrm.crypto;

public class FlagHolder implements CipherParameters {
    private boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return this.flag;
    }
}
