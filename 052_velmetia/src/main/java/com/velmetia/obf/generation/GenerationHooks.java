/*
 * Offers empty callbacks before and after code generation for a root package; subclasses can
 * override either.
 */
package com.velmetia.obf.generation;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Package;

public class GenerationHooks {
	public void preGenerateCode( Package rootPackage, boolean placeMarkedHeads ) {
		
	};
	
	
	public void postGenerateCode( Package rootPackage, boolean placeMarkedHeads, Set<IFile> heads ) {
		
	};
	
	
}
