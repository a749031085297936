package com.velmetia.licensing.trial;

/**
 * DER encoded X.509 RSA public key used to verify licenses.
 */
final class PublicKeyData {
    // placeholder, replace with the DER encoded public key
    static final byte[] publicKeyBytes = new byte[162];
}
