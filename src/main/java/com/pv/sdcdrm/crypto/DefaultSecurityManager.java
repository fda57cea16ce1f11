/*
 * Answers DRMSecurityManager status queries with the timestamp held by the registered
 * SecureStorage instance; the engine passed to the constructors is not kept.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMSecurityManager;

final class DefaultSecurityManager implements DRMSecurityManager
{

    DefaultSecurityManager(DrmEngine engine)
    {
        this(engine, (byte) 0);
    }

    private DefaultSecurityManager(DrmEngine engine, byte dummy)
    {
    }

    @Override
    public final long getSecurityStatus()
    {
        return SecureStorage.getInstance().getTimestamp();
    }
}
