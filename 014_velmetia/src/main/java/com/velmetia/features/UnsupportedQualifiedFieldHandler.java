package com.velmetia.features;

/**
 * A field that is reached by key but whose keyed access is not supported; consumers that map
 * fields to another form skip it.
 */
public interface UnsupportedQualifiedFieldHandler extends FieldHandler {
}
