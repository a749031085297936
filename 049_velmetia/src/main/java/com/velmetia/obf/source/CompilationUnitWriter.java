package com.velmetia.obf.source;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.format.CodeGenMessages;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * The CompilationUnitWriter ensures that the passed content is written to the {@link IBuffer} of a specific
 * compilation unit.
 * 
 *
 */
public class CompilationUnitWriter {

	/**
	 * Ensures that the passed text @param content is properly written to the buffer of the @param unit and
	 * that the unit is made consistent after the update is done.
	 */
	public static void writeSource(ICompilationUnit unit, String content, ErrorReporter errorReporter) {
		// A unit that does not exist is skipped without reporting an error.
		if (!unit.exists()) {
			return;
		}
	    IBuffer buffer;
		try {
			buffer = unit.getBuffer();
		    if (buffer == null) {
		        return;
		    }
	
			// Identical content is left alone, so no write and no makeConsistent happen.
			if (content.equals(buffer.getContents())) {
		        return;
		    }
			buffer.setContents(content);
	        unit.makeConsistent(null);
		} catch (Exception e) {
			// Any failure, including one from makeConsistent, is only logged; the caller is not
			// told.
			errorReporter.reportError(CodeGenMessages.BUFFER_ERROR, e);
		}
	}

}
