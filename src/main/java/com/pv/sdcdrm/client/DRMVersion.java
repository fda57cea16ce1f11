package com.pv.sdcdrm.client;

/**
 * VERSION is a compile-time constant, so code compiled against it keeps the old value until it is
 * recompiled.
 */
public final class DRMVersion {
	
	/**
	 * DRM library version
	 */
	public static final String VERSION ="5.03.7";
	
	
}
