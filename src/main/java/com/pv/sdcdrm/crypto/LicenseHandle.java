/*
 * Memberless marker type, implemented here by LicenseManager.
 */
package com.pv.sdcdrm.crypto;

public interface LicenseHandle {
}
