package com.velmetia.codegen.reverse.api;

import com.velmetia.codegen.api.SourceCodeRange;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public interface ReverseEngineeringApi {

	/**
	 * Resolved once, when this interface is first initialized, so the activator must already be
	 * started; otherwise getInstance() returns null and initialization fails.
	 */
	public static final ReverseEngineeringApi INSTANCE = ReverseEngineeringActivator.getInstance().getApi();

	/**
	 * Triggers reverse engineering process for a given UML model
	 * 
	 * @param model	the {@link IFile} denoting the UML model to be reverse eng.
	 * @param monitor	a progress monitor to be used within the reverse eng. process
	 * @param sourceFolders	the resources containing the source files to be reverse engineered
	 */
	public void reverseEngineer(IFile model, IProgressMonitor monitor, IResource... sourceFolders);
	
	public Collection<SourceCodeRange> getOccurrences(Element element);
	
	public void openSourceForCodeRange(IFile file, int start, int end);
	
	/**
	 * Returns those occurrences of owner whose element equals targetElement, in the order
	 * getOccurrences yields them.
	 */
	public List<SourceCodeRange> findRangeForElement(NamedElement targetElement, NamedElement owner);
	
}
