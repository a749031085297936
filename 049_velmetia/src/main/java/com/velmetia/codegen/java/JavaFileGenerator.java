package com.velmetia.codegen.java;

import com.velmetia.codegen.filter.FileGenerator;

/**
 * Convenience abstract subclass of {@link FileGenerator}.
 * <p>
 * All generators which deal with Java code can subclass this to accept files with the
 * "java" extension.
 * </p>
 * 
 */
public abstract class JavaFileGenerator extends FileGenerator {

  @Override
  protected String getFileExtension() {
    // Lower case and without a dot, so a file named "X.JAVA" is not accepted.
    return "java";
  }
}
