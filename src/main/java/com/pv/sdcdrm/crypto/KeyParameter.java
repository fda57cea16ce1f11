/*
 * Holds cipher key bytes as a private copy made at construction, so later changes to the caller's
 * array do not alter the key.
 */
package com.pv.sdcdrm.crypto;

/*
 * Holds the key bytes for a cipher.
 */
public final class KeyParameter implements CipherParameters
{

	private byte[]	keyBytes;

	public KeyParameter(byte[] key)
	{
		// A null key throws NullPointerException here on key.length.
		this(key, 0, key.length);
	}

	private KeyParameter(byte[] key, int keyOffset, int keyLength)
	{
		this.keyBytes = new byte[keyLength];
		System.arraycopy(key, keyOffset, this.keyBytes, 0, keyLength);
	}

	public byte[] getKeyBytes()
	{
		// Returns the internal array itself, so writes by the caller change this key.
		return keyBytes;
	}
}
