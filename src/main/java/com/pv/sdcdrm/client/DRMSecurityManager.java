package com.pv.sdcdrm.client;

public interface DRMSecurityManager {

	/**
	 * The two masks cover bits 0 to 7 and 8 to 15 of getSecurityStatus and do not overlap.
	 */
	public static final long UNACCEPTABLE_MASK = 0xFF;
	public static final long DEVELOPMENT_MASK = 0xFF00;


	/**
	 * bit field to regard with {@link DRMSecurityManager#DEVELOPMENT_MASK}
	 */
	public long getSecurityStatus();
	
}
