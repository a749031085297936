/*
 * Plugin class carrying only the plugin identifier constant.
 */
package com.velmetia.obf.plugin;

import org.eclipse.core.runtime.Plugin;

public class YFilesPlugin extends Plugin {
    public static final String PLUGIN_ID = "com.velmetia.diagrams.layout.gef.yFiles"; //$NON-NLS-1$
}
