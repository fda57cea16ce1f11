package com.pv.sdcdrm.crypto;

/*
 * Defines a key interface that all cipher key classes implement.
 */
public interface CipherParameters
{
}
