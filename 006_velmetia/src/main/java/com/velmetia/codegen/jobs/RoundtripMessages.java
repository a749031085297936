package com.velmetia.codegen.jobs;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages NLS for the various messages. 
 */
public class RoundtripMessages extends NLS {

  /**
   * NLS fills the public static fields from this bundle; each field name must match a key in the
   * properties file.
   */
  private static final String BUNDLE_NAME = "com.velmetia.codegen.reverse.roundtrip.operations.messages"; //$NON-NLS-1$

  /** Message */
  public static String ModelMappingJob_1;
  /** Message */
  public static String ModelMappingJob_4;
  /** Message */
  public static String ParserJob_2;
  /** Message */
  public static String ReverseOutOfMemoryException_0;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, RoundtripMessages.class);
  }

  /**
   * Only static access is intended; NLS populates the fields.
   */
  private RoundtripMessages() {}
}
