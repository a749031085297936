/*
 * Assigner whose reset hook does nothing, so values are stored as given.
 */
package com.velmetia.feature.handler;

public class PassthroughAssigner extends AbstractAssigner {

    @Override
    protected void reset(final Object argValue) {
    }
}
