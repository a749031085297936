package com.velmetia.obf.handlers;

/**
 * Marker interface for default actions.
 *
 */
public interface DefaultActionHandler extends ActionHandler {

}
