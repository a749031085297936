/*
 * Marker sub-interface of MappingOperation that adds no methods of its own.
 */
package com.velmetia.uml.handlers;

public interface ExtendedMappingOperation extends MappingOperation {

}
