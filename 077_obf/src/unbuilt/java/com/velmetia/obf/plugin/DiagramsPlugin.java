/*
 * Eclipse runtime plug-in class that declares only an identifier constant.
 */
package com.velmetia.obf.plugin;

import org.eclipse.core.runtime.Plugin;

public class DiagramsPlugin extends Plugin {

  public static final String PLUGIN_ID = "com.velmetia.diagrams.layout.gef.yFiles";
}
