package com.pv.sdcdrm.crypto;

/**
 * Hook a caller may hand to DrmSession.setSessionHook; it has no members.
 */
public interface SessionHook {
}
