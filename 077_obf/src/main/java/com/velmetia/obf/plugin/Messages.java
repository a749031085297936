package com.velmetia.obf.plugin;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class which helps with I18N support.
 */
public class Messages extends NLS {

  private static final String BUNDLE_NAME = "com.velmetia.diagrams.layout.gef.yworks.layout.dataproviders.messages"; //$NON-NLS-1$

  public static String NestedEdgesPortConstraintDataProvider_0;

  static {
    // Fills each public static String field from the bundle whose key matches the field name.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
    // do not instantiate
  }
}
