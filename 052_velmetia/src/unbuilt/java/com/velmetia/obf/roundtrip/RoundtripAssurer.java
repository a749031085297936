package com.velmetia.obf.roundtrip;

import com.velmetia.obf.result.GenerationResult;
import com.velmetia.obf.difference.RoundtripContext;
import com.velmetia.obf.factory.ResultFactory;

import org.eclipse.core.resources.IFile;

/**
 * The RoundtripAssurer is called during code generation to determine differences between model and code and if necessary run
 * mechanisms to sync them.
 */
public interface RoundtripAssurer {
	/**
	 * called at the start of a code generation session 
	 */
	void startSession();
	
	/**
	 * @return true if the file is known to be out of sync
	 */
	boolean isOutOfSync( IFile file );

	/**
	 * @return a diagnostic message to show to the user if the file is out of sync
	 */
	String getDiagnostic( IFile file );
	
	/**
	 * Asks the roundtripAssurer to check whether any out of sync files exist and depending on user choice/plattform configuration
	 * run sync mechanisms.
	 * 
	 * @return a GenerationResult indicating overall outcome
	 */
	GenerationResult assureRoundtrip( RoundtripContext context, ResultFactory resultFactory );
	
	/**
	 * called when the outofsync files are to be skipped
	 */
	GenerationResult skipOutOfSyncFiles(RoundtripContext context,
			ResultFactory resultFactory);


	/**
	 * called at the end of a code generation session 
	 */
	void endSession();

}
