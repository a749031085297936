package com.velmetia.obf.format;

import com.velmetia.codegen.java.JavaFileGenerator;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.fix.CleanUpRefactoring;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.cleanup.ICleanUp;

/**
 * Prepares a Java clean-up refactoring on a working copy of a file.
 */
public class CleanUpFormatter extends JavaFileGenerator {
  private ICleanUp[] cleanUps;

  /**
   * Loads the code into a working copy of the file and returns the resulting buffer contents.
   * 
   * @param file
   *          The Java file the code belongs to.
   * @param input
   *          The Java code to process.
   * @returns The buffer contents, or null if an error occurred.
   */
  public String generate(IFile file, String input) {
    IProgressMonitor monitor = new NullProgressMonitor();
    ICompilationUnit wCopy = null;

    try {
      ICompilationUnit cu = (ICompilationUnit) JavaCore.create(file);
      // A working copy keeps the input out of the file on disk and out of its primary buffer.
      wCopy = cu.getWorkingCopy(monitor);

      // load the input into the working copy buffer
      final IOpenable o = wCopy;
      final IBuffer buffer = o.getBuffer();
      buffer.setContents(input);
      // Reconciling with NO_AST brings the working copy model in line with the new buffer without
      // building an AST.
      wCopy.reconcile(ICompilationUnit.NO_AST, false/* don't force problem detection */, null /* use primary owner */,
          monitor);

      // create the actual code cleanup
      ICompilationUnit[] units = new ICompilationUnit[] { wCopy };
      CleanUpRefactoring fRefactoring = new CleanUpRefactoring("Clean Up");

      final int numberOfUnits = units.length;
      for (int i = 0; i < numberOfUnits; i++)
        fRefactoring.addCompilationUnit(units[i]);

      fRefactoring.setUseOptionsFromProfile(true);
      int length = getCleanUps().length;
      for (int i = 0; i < length; i++) {
      }

      // This returns the working copy buffer contents. Any exception is logged and gives null.
      return buffer.getContents();
    } catch (Exception e) {
      e.printStackTrace();
      registry.log(ErrorCategory.ERROR, "Error performing CleanUp Actions", e);
    } finally {
      if (wCopy != null) {
        try {
          wCopy.discardWorkingCopy();
        } catch (JavaModelException e) {
          registry.log(ErrorCategory.ERROR, "Error performing CleanUp Actions", e);
        }
      }
    }
    return null;
  }

  private ICleanUp[] getCleanUps() {
    // The clean-ups from the registry are created once and reused on later format calls.
    if (this.cleanUps == null) {
      this.cleanUps = JavaPlugin.getDefault().getCleanUpRegistry().createCleanUps();
    }
    return this.cleanUps;
  }

  /**
   * @see com.velmetia.codegen.filter.FileGenerator#supportsBehavioral()
   */
  @Override
  public boolean supportsBehavioral() {
    return true;
  }

  /**
   * @see com.velmetia.codegen.filter.FileGenerator#supportsStructural()
   */
  @Override
  public boolean supportsStructural() {
    return false;
  }
}
