package com.velmetia.licensing;

/**
 * Describes a change passed to a ChangeListener.
 */
public interface ChangeEvent {
}
