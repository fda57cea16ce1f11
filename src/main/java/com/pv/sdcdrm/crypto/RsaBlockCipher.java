package com.pv.sdcdrm.crypto;

/**
 * this does your basic RSA algorithm.
 */
public final class RsaBlockCipher implements AsymmetricBlockCipher
{
	private RsaKeyParams	key;

	private boolean			forEncryption;

	/**
	 * Derived from the modulus bits. For example, a 1024-bit modulus gives 128 bytes, or 127 when
	 * encrypting.
	 */
	public int getBlockSize()
	{
		int bitSize = key.getModulus().bitLength();
		if (forEncryption)
			//  Input block must be 1 bytes shorter than size of modulus to ensure it is treated as positive by BigNumber.
			//  Since we do not do any padding here, the output block will be the same size as the modulus - in some cases this may result in
			//  an output block which is the same size as the input block.
			//  Solution: check output size, and if greater than block size, remove the first byte.
			return (bitSize + 7) / 8 - 1;
		return (bitSize + 7) / 8;
	}

	/**
	 * param must be an RsaKeyParams; an RsaPrivateCrtParams selects the CRT path in
	 * processBlock.
	 */
	public void init(boolean encryption, CipherParameters param)
	{
		this.key = (RsaKeyParams) param;
		this.forEncryption = encryption;
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen)
	{
		// One byte over the block size is accepted only when its top bit is clear.
		if (inLen > getBlockSize() + 1)
			throw new ErrorCodeException(100);
		if ((inLen == getBlockSize() + 1) && ((in[inOff] & (1 << 7)) != 0))
			throw new ErrorCodeException(101);
		// BigNumber is built from exactly inLen bytes, so a sub-range is copied out first.
		if ((inOff != 0) || (inLen != in.length))
		{
			byte[] block = new byte[inLen];
			System.arraycopy(in, inOff, block, 0, inLen);
			in = block;
		}
		BigNumber input = new BigNumber(1, in);
		BigNumber result;
		if (key instanceof RsaPrivateCrtParams)
		{
			// We have the extra factors, use the Chinese Remainder Theorem
			RsaPrivateCrtParams crtKey = (RsaPrivateCrtParams) key;
			BigNumber p = crtKey.getPrimeP();
			BigNumber q = crtKey.getPrimeQ();
			BigNumber dP = crtKey.getExponentP();
			BigNumber dQ = crtKey.getExponentQ();
			BigNumber qInv = crtKey.getCrtCoefficient();
			// Two half-size exponentiations recombined with qInv give the same result as input^d
			// mod pq.
			BigNumber m1 = input.remainder(p).modPow(dP, p);
			BigNumber m2 = input.remainder(q).modPow(dQ, q);
			BigNumber h = m1.subtract(m2).multiply(qInv).mod(p);
			//  (m1 - m2 mod p) * qInv mod p
			result = h.multiply(q).add(m2); //  ((m1 - m2 mod p) * qInv mod p) * q + m2
		}
		else
		{
			result = input.modPow(key.getExponent(), key.getModulus());
		}
		// Encryption output is forced to exactly getOutputSize bytes: a leading zero byte is
		// dropped, and short results are left-padded with zeros. Decryption only drops a leading
		// zero byte.
		byte[] block = result.toByteArray();
		if (forEncryption)
		{
			if ((block[0] == 0) && (block.length > getOutputSize()))
			{
				byte[] truncatedBlock = new byte[block.length - 1];
				System.arraycopy(block, 1, truncatedBlock, 0, truncatedBlock.length);
				block = truncatedBlock;
			}
			else if (block.length < getOutputSize())
			{
				byte[] paddedBlock = new byte[getOutputSize()];
				System.arraycopy(block, 0, paddedBlock, paddedBlock.length - block.length, block.length);
				block = paddedBlock;
			}
		}
		else if (block[0] == 0)
		{
			byte[] truncatedBlock = new byte[block.length - 1];
			System.arraycopy(block, 1, truncatedBlock, 0, truncatedBlock.length);
			block = truncatedBlock;
		}
		return block;
	}

	@Override
	public int getOutputSize()
	{
		int bitSize = key.getModulus().bitLength();
		
		// Since the decrypted block is treated as a positive input by BigNumber, and is always the same size as the modulus, the output 
		// block can have an extra leading zero byte. This is usually removed by the caller, but we need to note it and cater for it in the 
		// array padding when processBlock is called
		
		if (forEncryption)
			return (bitSize + 7) / 8;
		return ((bitSize + 7) / 8) - 1;
	}
}
