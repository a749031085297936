package com.velmetia.obf.handlers;

/**
 * This interface is used as a base to mark "bookkeeping" handlers.
 *
 */
public interface MarkerHandler extends ActionHandler {

}
