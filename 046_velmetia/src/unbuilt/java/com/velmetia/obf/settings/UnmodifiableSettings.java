/*
 * Read-only wrapper around another encrypted settings object. Reading methods and serialization
 * are forwarded to the wrapped object, while the mutators, decrypt and fromBytes throw
 * UnsupportedOperationException. The superclass state built by super() stays empty and is never
 * the data these methods report.
 */
package com.velmetia.obf.settings;

import com.velmetia.obf.config.TypedSettings;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

/**
 * An unmodifiable view on another {@link EncryptedSettings} container. Only methods are available that do not modify
 * the object or that returns a modified copy of the object.
 *
 * @param <C> The type of the real settings object.
 */
public class UnmodifiableSettings<C extends EncryptedSettings<C, T>, T extends TypedSettings.Key> extends EncryptedSettings<C, T> {

    private final C delegate;

    public UnmodifiableSettings(C delegate) {
        // The inherited storage starts empty; the overridden read methods are what expose the
        // wrapped data.
        super();
        this.delegate = delegate;
    }

    @Override
    protected C fromBytes(byte[] msg) {
        throw new UnsupportedOperationException("unmodifiable");
    }

    @Override
    public T keyAt(int index) {
        // Key lookup comes from the wrapped object, so ordinals decode exactly as they do there.
        return delegate.keyAt(index);
    }

    @Override
    public String getTypeCode() {
        // The wrapper reports its own type code, not the wrapped object's.
        return "ucs";
    }

    @Override
    public byte[] encrypt(byte[] key) throws GeneralSecurityException {
        // super.encrypt serializes through toBytes, which this class forwards to the wrapped
        // object, so the encrypted payload is that object's data.
        return super.encrypt(key);
    }

    @Override
    public boolean contains(TypedSettings.Key key) {
        return delegate.contains(key);
    }

    @Override
    public Set<Map.Entry<T, Object>> entrySet() {
        return delegate.entrySet();
    }

    @Override
    public Object get(TypedSettings.Key key) {
        return delegate.get(key);
    }

    @Override
    public byte[] toBytes(int bufferSize, boolean keepInitialSize) {
        return delegate.toBytes(bufferSize, keepInitialSize);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public TypedSettings<T> set(T key, Object val) {
        throw new UnsupportedOperationException("unmodifiable");
    }

    @Override
    public TypedSettings<T> putAll(Map<T, Object> updates) {
        throw new UnsupportedOperationException("unmodifiable");
    }

    @Override
    public TypedSettings<T> remove(T key) {
        throw new UnsupportedOperationException("unmodifiable");
    }

    @Override
    public C decrypt(byte[] encrypted, byte[] key) {
        // Decryption would build a new settings object, so the wrapper refuses it instead of
        // forwarding it.
        throw new UnsupportedOperationException("unmodifiable");
    }

    @Override
    public Map<T, ?> asMap() {
        return delegate.asMap();
    }

}
