package com.velmetia.obf.results;

/**
 * Creates the viewer that shows a parse result. The user interface contributes the implementation
 * through the "resultViewerFactory" element of the reverse engineering UI contributor extension
 * point.
 */
public interface ResultViewerFactory {
}
