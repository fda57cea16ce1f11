/*
 * Holds one globally reachable provider. Each subclass constructor registers itself, so
 * getInstance returns the latest one built, or null before any; subclasses supply openResource.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;

public abstract class ProviderHolder
{

    protected ProviderHolder()
    {
        instance = this;
    }

    public static ProviderHolder getInstance()
    {
        return instance;
    }

    public static String passThrough(String token)
    {
        return token;
    }

    public abstract Connection openResource(String url, int bodyLength)
        throws IOException;

    private static ProviderHolder instance;
}
