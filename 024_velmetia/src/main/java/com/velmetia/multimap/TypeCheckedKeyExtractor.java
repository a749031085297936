/*
 * Extracts keys from values after checking their runtime type. Null and matching values are cast
 * and given to keyOf; other values go to handleWrongType, which throws ClassCastException unless a
 * subclass overrides it.
 */
package com.velmetia.multimap;

public abstract class TypeCheckedKeyExtractor<K, V> implements KeyedIterable.KeyExtractor<K> {
    private final Class<V> valueType;

    public TypeCheckedKeyExtractor(Class<V> valueType) {
        this.valueType = valueType;
    }

    @Override
    public K getKey(Object value) {
        if (value == null || valueType.isInstance(value)) {
            return keyOf(valueType.cast(value));
        }
        return handleWrongType(value);
    }

    // called for non-null values that are not of the value type
    protected K handleWrongType(Object value) {
        throw new ClassCastException();
    }

    public abstract K keyOf(V value);
}
