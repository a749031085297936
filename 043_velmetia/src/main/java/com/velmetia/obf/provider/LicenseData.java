package com.velmetia.obf.provider;

/**
 * What a licence provider answers when it is activated.
 */
public interface LicenseData {
}
