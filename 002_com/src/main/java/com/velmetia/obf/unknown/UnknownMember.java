package com.velmetia.obf.unknown;

/**
 * Marks the placeholder field and method handlers that stand for members that could not be
 * resolved.
 */
public interface UnknownMember {
}
