/*
 * Implements the reverse engineering API on top of the round-trip operation, the project usage
 * index and the workbench. reverseEngineer checks that the target is a UML model, then hands the
 * operation executor a round-trip request built from the source folders. getOccurrences turns the
 * usages recorded for an element into source code ranges sorted by file, start and end.
 * findRangeForElement filters an owner's ranges by target element. openSourceForCodeRange opens
 * and selects a range later on the display thread. CoreException, OperationException and
 * PartInitException are rethrown wrapped in RuntimeException.
 */
package com.velmetia.obf.af;

import com.velmetia.codegen.api.SourceCodeRange;
import com.velmetia.codegen.reverse.api.ReverseEngineeringApi;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.language.Usage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.constraints.ResourceCollector;
import com.velmetia.obf.elements.ElementSpan;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.umllab.operation.OperationExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class ReverseEngineeringApiImpl implements ReverseEngineeringApi {
	
	@Override
	public void reverseEngineer(IFile model, IProgressMonitor monitor, IResource... sourceFolders) {
		
		//-------------------------------------------------------------------------------------
		// Validations
		
		boolean isUmlFile;
		try {
			// A CoreException here is wrapped because the interface method declares no checked
			// exceptions.
			isUmlFile = ModelRoundTripOperation.isUmlModelFile(model);
		} catch (CoreException ex) {
			throw new RuntimeException(ex);
		}
		
		if (!isUmlFile) {
			throw new IllegalArgumentException("Target file must denote a UML model resource");
		}
		
		//-------------------------------------------------------------------------------------
		// Set-up request
		ModelRoundTripOperation.RoundTripRequest request = new ModelRoundTripOperation.RoundTripRequest(model, ResourceCollector.adaptCollection(
				Arrays.asList(sourceFolders)));
		
		try {
			// Runs the request with the caller's monitor; an OperationException is wrapped in a
			// RuntimeException.
			OperationExecutor.getInstance().executeOperation(request, monitor);
		} catch (OperationExecutor.OperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Collection<SourceCodeRange> getOccurrences(Element element) {
		Map<IFile, List<Usage>> raw =
				ReversePlugin.getInstance().getProjectHandler().getUsages(element);
		
		// A null map means no usages are known, so an empty immutable set is returned instead of
		// the sorted list.
		if (raw == null) {
			return Collections.emptySet();
		}
		
		MemberFragmentTupleAccessor util = CodegenPlugin.getDefault().getGenerationHelper();
		
		List<SourceCodeRange> ranges = new ArrayList<SourceCodeRange>();
		for (Map.Entry<IFile, List<Usage>> entry : raw.entrySet()) {
			IFile file = entry.getKey();
			for (Usage warn : entry.getValue()) {
				ParseDetails crossMark = warn.getDescription();
				// The usage offset is added to the start of its parse details, and the end is that
				// start plus the length of the usage's code text; for example, a start of 100, an
				// offset of 5 and code "foo" give the range 105 to 108.
				int start = crossMark.getStart() + warn.getOffset();
				int end = start + warn.getCode().length();
				
				Object owner = crossMark.getValue();
				// A UML owner is used directly. For a member fragment tuple, the element
				// comes from the user node of a tree holder, and the range is dropped otherwise. Any other
				// EObject maps to its nearest base element. Owners that are not EObjects are
				// skipped.
				if (owner instanceof Element) {
					ranges.add(new SourceCodeRange(file, start, end, (Element) owner));
				} else if (owner instanceof EObject) {
					// Tuple owners yield a range only when the details are an ElementSpan whose
					// element value is a UML Element.
					if (util.getTupleClassHandler().isInstance(owner)) {
						if (crossMark instanceof ElementSpan) {
							Object rightOwner = ((ElementSpan) crossMark).getElementValue();
							if (rightOwner instanceof Element) {
								ranges.add(new SourceCodeRange(file, start, end, (Element) rightOwner));
							}
						}
					} else {
						// look up the nearest base element associated with the EObject
						Element baseElement = UmlLabUtil.UmlUtilFacade.getNearestBaseElement((EObject) owner, true);
						ranges.add(new SourceCodeRange(file, start, end, baseElement));
					}
				} 
			}
		}
		// Ranges are ordered by project-relative path string, then start, then end; for example,
		// two ranges in one file that both start at 10 and end at 20 and 15 sort with the one
		// ending at 15 first.
		Collections.sort(ranges, new Comparator<SourceCodeRange>() {
			@Override
			public int compare(SourceCodeRange r1, SourceCodeRange r2) {
				int c = r1.getFile().getProjectRelativePath().toString().compareTo(
						r2.getFile().getProjectRelativePath().toString());
				if (c != 0) {
					return c;
				}
				
				c = r1.getStart() - r2.getStart();
				if (c != 0) {
					return c;
				}
				
				return r1.getEnd() - r2.getEnd();
			}
		});
		return ranges;
	}
	
	@Override
	public void openSourceForCodeRange(final IFile file, final int start, final int end) {
		// The display is used only while the workbench runs; otherwise the request is just logged.
		if (PlatformUI.isWorkbenchRunning()) {
			// The editor work runs asynchronously on the UI thread, so this method returns before
			// the editor opens, and a PartInitException is raised on that thread rather than to
			// the caller.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (window != null) {
							IEditorPart editor = IDE.openEditor(window.getActivePage(), file);
							// The selection length is end minus start; editors that are not text
							// editors are opened without a selection.
							if (editor instanceof ITextEditor) {
								((ITextEditor) editor).selectAndReveal(start, end - start);
							}
						}
					} catch (PartInitException ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		} else {
			UmlLabLogger.getInstance().log("Tried to access SWT-Display-Thread while workbench was not running!", null,
					new Object[] { new Object() {} });
		}
	}

	@Override
	public List<SourceCodeRange> findRangeForElement(NamedElement targetElement, NamedElement owner) {
		List<SourceCodeRange> result = new ArrayList<SourceCodeRange>();

		// Occurrences come through the shared INSTANCE held by the activator, not through this
		// object, and the result keeps their sorted order.
		Collection<SourceCodeRange> ranges = INSTANCE.getOccurrences(owner);
		for (SourceCodeRange range : ranges) {
			if (range.getElement().equals(targetElement)) {
				result.add(range);
			}
		}
		return result;
	}
}
