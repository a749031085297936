package com.velmetia.codegen.filter;

import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.resources.IFile;

/**
 * Base abstract class for generators which produce source code.
 * Subclasses work on one type of file, e.g. Java files, which is selected
 * by its file extension.
 *
 */
public abstract class FileGenerator {

  /**
   * Shared reporter instance for all generators, for subclasses to report errors through.
   */
  protected final ErrorReporter registry = ErrorReporter.getInstance();

  /**
   * Generates source code for a code file.
   *
   * @param forFile
   *            the file of which source code is to be generated
   * @param packageName
   *            the package name
   * @return a string containing the source code of the file to be generated.
   */
  public abstract String generate(IFile forFile, String packageName);

  /**
   * Checks whether this generator is able to generate code for the supplied file.
   *
   * @param file
   *            the input file
   * @return {@code true} if this generator is able to process the file; {@code false} otherwise.
   */
  public final boolean accepts(IFile file) {
    // A null file, or one without an extension, is rejected; the comparison is exact and
    // case-sensitive, so "JAVA" does not match "java".
    if (file != null && getFileExtension().equals(file.getFileExtension())) {
      return true;
    }
    return false;
  }

  /**
   * Extension without the leading dot; must not return null, since accepts calls equals on it.
   */
  protected abstract String getFileExtension();

  /**
   * @return {@code true} if this FileGenerator generates structural code, i.e. class declarations,
   *         attribute and method declarations.
   */
  public abstract boolean supportsStructural();

  /**
   *
   * @return {@code true} if this FileGenerator generates behavioral code, i.e. method implementations.
   */
  public abstract boolean supportsBehavioral();

}
