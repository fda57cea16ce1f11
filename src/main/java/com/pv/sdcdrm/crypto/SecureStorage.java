/*
 * Abstract byte storage reached through one registered instance. Each subclass constructor sets
 * it, so getInstance returns the last one built, or null before that. Entries are byte arrays
 * addressed by name: written with store, read with loadBytes, tested with contains and deleted
 * with remove. Subclasses also supply device and subscriber identifiers, key material and the
 * timestamp that DefaultSecurityManager reports as its status.
 */
package com.pv.sdcdrm.crypto;

public abstract class SecureStorage
{
    private static SecureStorage instance;
    private static final String nameA;
    private static final String nameB;
    private static final String nameC;
    private static final String nameD;
    private static final String nameE;
    private static final String nameF;
    private static final String nameG;
    private static final String nameH;
    /**
     * Decoded from the same literal as HeaderStore's storage name.
     */
    private static final String headerStoreName;
    private static final String nameJ;
    private static final String nameK;
    private static final String licenseStoreName;

    static
    {
        nameA = StringCipher.decode("jkWPY");
        nameB = StringCipher.decode("jkW1b");
        nameC = StringCipher.decode("jkWd3");
        nameD = StringCipher.decode(" cp58MbMPKmY");
        nameE = StringCipher.decode("jkWWd");
        nameF = StringCipher.decode("W1d.dBWb0WMk");
        nameG = StringCipher.decode("jkWdH");
        nameH = StringCipher.decode("W1d.dBWb0WMk.3Kx2MPMk");
        headerStoreName = StringCipher.decode("PMYKWbPBbKjm.Wk3");
        nameJ = StringCipher.decode("jkW3b");
        nameK = StringCipher.decode("4vpbBNdM");
        licenseStoreName = StringCipher.decode(" HNW3PKxbKjmcMmbBdpK3MmWM.dK3");
        String fieldNames[] = {
            nameA, headerStoreName, nameC, nameH, nameG, nameF, nameB, nameD, nameE, licenseStoreName, 
            nameJ, nameK
        };
    }

    protected SecureStorage()
    {
        instance = this;
    }

    public static SecureStorage getInstance()
    {
        return instance;
    }

    public abstract void store(String s, byte data[])
        throws CodedException;

    public abstract boolean contains(String s);

    public abstract String getDeviceId();

    public abstract byte[] loadBytes(String s)
        throws CodedException;

    public abstract String getSubscriberId();

    public abstract void remove(String s)
        throws CodedException;

    public abstract byte[] getKeyMaterial()
        throws Exception;

    public abstract long getTimestamp();
}
