/*
 * Holds localized message strings; the static block fills each public static String field from the
 * named properties bundle at class load.
 */
package com.velmetia.obf.plugin;

import org.eclipse.osgi.util.NLS;

public class DataProviderMessages extends NLS {
  private static final String MESSAGES_BUNDLE =
    "com.velmetia.diagrams.layout.gef.yworks.layout.dataproviders.messages"; //$NON-NLS-1$

  public static String NestedEdgesPortConstraintDataProvider_0;

  static {
    NLS.initializeMessages(MESSAGES_BUNDLE, DataProviderMessages.class);
  }

  private DataProviderMessages() {
  }
}
