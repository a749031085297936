package com.velmetia.obf.stereotypeui;

/**
 * Clients who contribute stereotype property sections provide instances of this interface
 * via the extension's <code>class</code> attribute.
 * 
 */
public interface StereotypeEditorFactory {

	/**
	 * Called on each panel rebuild, after the previous viewer's control was disposed.
	 */
	PropertyViewer createEditor();
}
