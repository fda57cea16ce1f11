/*
 * Base for DRM containers that keeps the property table and the device-adaptive flag. The
 * constructor stores none of its other arguments, and subclasses supply getStream.
 */
package com.pv.sdcdrm.crypto;

import java.io.InputStream;
import java.util.Hashtable;

public abstract class DrmContainerBase
{
	private Hashtable properties;
	private boolean deviceAdaptive;
	
	public DrmContainerBase(Hashtable properties, String path, int version, int contType, int contAttrToCheck, boolean isDeviceAdaptive, boolean internalUpdate)
	{
		this.properties = properties;
		this.deviceAdaptive = isDeviceAdaptive;
	}
		
	public abstract InputStream getStream();

	public final Hashtable getProperties() {
        return properties;
    }
}
