package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMSecurityManager;

final class DefaultSecurityManager implements DRMSecurityManager
{

    DefaultSecurityManager(DrmEngine gate)
    {
        this(gate, (byte) 0);
    }

    private DefaultSecurityManager(DrmEngine gate, byte dummy)
    {
    }

    @Override
    public final long getSecurityStatus()
    {
        return SecureStorage.getInstance().getTimestamp();
    }
}
