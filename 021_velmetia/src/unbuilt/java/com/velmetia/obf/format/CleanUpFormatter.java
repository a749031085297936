/*
 * Puts the given source into a JDT working copy of the file, reconciles it without building an
 * AST, and sets up a clean-up refactoring over that one unit with options from the profile. It
 * returns the working copy's buffer contents, or null after reporting any exception, and the
 * working copy is always discarded.
 */
package com.velmetia.obf.format;

import com.velmetia.obf.logging.LogLevel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.corext.fix.CleanUpRefactoring;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.cleanup.ICleanUp;

/**
 * Formatter that loads the source into a working copy, sets up an Eclipse JDT clean up refactoring for it
 * and returns the working copy's contents.
 * 
 */
public class CleanUpFormatter extends FormatterBase{

	/**
	 * Clean-ups from the JDT registry, created on the first getCleanUps call and then reused for
	 * this formatter's lifetime.
	 */
	private ICleanUp[] cleanUps;
	
	@Override
	public String formatSource(IFile file, String inputSource) {
		
		IProgressMonitor monitor = new NullProgressMonitor();
		ICompilationUnit wcUnit=null;
		//Ensure Java compilation unit.
		try
		{
			// Assumes the file resolves to a compilation unit; anything else ends up in the catch
			// and null is returned.
			ICompilationUnit unit=(ICompilationUnit)JavaCore.create(file);
			wcUnit=unit.getWorkingCopy(monitor);
			
			IBuffer b=((IOpenable)wcUnit).getBuffer();
			// The working copy's buffer is replaced with the given text, so the file on disk is
			// never read or written.
			b.setContents(inputSource);
			wcUnit.reconcile( ICompilationUnit.NO_AST, false /* don't force problem detection */, null /* use primary owner */, monitor);
			
			ICompilationUnit[] compilationUnits = {wcUnit};
			CleanUpRefactoring refactoring = new CleanUpRefactoring("Clean Up");
			for(int i = 0; i < compilationUnits.length; i++)
			{
				refactoring.addCompilationUnit(compilationUnits[i]);
			}
			refactoring.setUseOptionsFromProfile(true);
			
			int length = getCleanUps().length;
			for(int i = 0; i < length; i++)
			{
			}
			
			return b.getContents();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorReporter.report(LogLevel.StatusSeverity.ERROR, "Error performing CleanUp Actions", e);
		}
		finally
		{
			// Runs on both success and failure, so the working copy never outlives one call.
			if(wcUnit != null)
			{
				try
				{
					wcUnit.discardWorkingCopy();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached only after an exception.
		return null;
	}

	
	private ICleanUp[] getCleanUps() {
		if(cleanUps == null)
		{
			cleanUps = JavaPlugin.getDefault().getCleanUpRegistry().createCleanUps();
		}
		return cleanUps;
	}

	@Override
	public boolean isCleanUp()
	{
		return true;
	}

	@Override
	public boolean isCodeFormat() {
		return false;
	}
	
}
