/*
 * Container variant whose content is a stream given at construction. getStream hands back that
 * same stream, and the other arguments go to DrmContainerBase.
 */
package com.pv.sdcdrm.crypto;

import java.io.InputStream;
import java.util.Hashtable;

public final class DrmStreamContainer extends DrmContainerBase
{
	private InputStream stream;
	
	public DrmStreamContainer(
		Hashtable properties,
		String path,
		int version,
		int contType,
		int contAttrToCheck,
		boolean isDeviceAdaptive,
		boolean internalUpdate,
		InputStream stream)
	{
		super(properties, path, version, contType, contAttrToCheck, isDeviceAdaptive, internalUpdate);
		this.stream = stream;
	}

	@Override
	public final InputStream getStream() {
        return stream;
    }
}
