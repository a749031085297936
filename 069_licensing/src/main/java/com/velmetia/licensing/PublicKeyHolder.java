package com.velmetia.licensing;

/**
 * The array is static and mutable, so readers should copy it rather than change it.
 */
final class PublicKeyHolder {
  // X.509-encoded RSA public key
  static final byte[] encodedKey = {
    /* PUBLIC_KEY_BYTES_PLACEHOLDER */
};}
