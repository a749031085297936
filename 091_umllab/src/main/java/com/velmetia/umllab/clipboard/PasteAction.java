/*
 * Reads the system clipboard, turns its contents back into model objects through a copy manager,
 * and moves the top-level ones under the target owner, optionally placing them in a diagram.
 * doExecute sorts the pasted objects into three kinds: plain roots, stereotype applications, and
 * association-end properties, which are attached to the type of their other end. Names that clash
 * with a same-class member of the target namespace get a numeric suffix. Clipboard and decoding
 * failures are logged and returned as error status, and an empty clipboard cancels. The moved
 * roots become the command's result.
 */
package com.velmetia.umllab.clipboard;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.shiftqualifier.MoveElementsCommand;
import com.velmetia.obf.clipboard.CopyManager;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.UmlLabUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.util.UMLUtil;

public class PasteAction extends ResultCommand<PasteAction.PasteData, List<EObject>> {

	public static class PasteFactory extends UmlCommandFactory<PasteAction, PasteData> {

		@Override
		public PasteAction create(PasteData parameter) {
			return new PasteAction(parameter);
		}
	}

	protected PasteAction(PasteData data) {
		super("Paste model elements", data);
	}

	public static class PasteData extends UmlCommandArguments {

		/**
		 * Receives the moved roots. It is also the base element for stereotype applications whose
		 * own base was not pasted, and the rename scope only when it is a Namespace.
		 */
		private final Element owner;

		/**
		 * An optional diagram in which to position the pasted element(s).
		 */
		private final DiagramEditor diagram;

		/**
		 * The location for the pasted element(s) in the diagram.
		 */
		private final Point location;

		public PasteData(Element owner, DiagramEditor diagram, Point location) {
			super();
			this.owner = owner;
			this.diagram = diagram;
			this.location = location;
		}
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {

		Transferable contents = null;
		try {
			// getSystemClipboard().getContents throws IllegalStateException while another process
			// holds the clipboard, which is reported as an error rather than retried.
			contents = Toolkit.getDefaultToolkit().

					getSystemClipboard().

					getContents(null);
		} catch (IllegalStateException e) {
			String message = "The clipboard is not available, currently. Try again when the clipboard operation is finished." ;
			UmlLabLogger.getInstance().logError(message, "Paste failed" );
			return new Status(IStatus.ERROR, "com.velmetia.umllab", message );
		}

		// An empty clipboard yields CANCEL_STATUS rather than an error status.
		if (contents == null) {
			// Nothing in the clipboard.
			UmlLabLogger.getInstance().logError("The clipboard is empty, currently." , "Paste failed" );

			return Status.CANCEL_STATUS;
		}

		CopyManager.PasteResult result;
		// StreamCorruptedException is an IOException, so its catch must stay before the generic
		// IOException branch or it would never be reached.
		try {
			result = UmlLabPlugin.getInstance().getManagerService().createPasteOperation().paste(contents, null, "com.velmetia.umllab" );
		} catch (UnsupportedFlavorException e) {
			String message = "The contents of the clipboard does not have a supported data type for pasting into model." ;
			UmlLabLogger.getInstance().logError(message, "Paste failed" );
			return new Status(IStatus.ERROR, "com.velmetia.umllab", message );
		} catch (StreamCorruptedException e) {
			String message = "The clipboard does not contain supported model data." ;
			UmlLabLogger.getInstance().logError(message, "Paste failed" );
			return new Status(IStatus.ERROR, "com.velmetia.umllab", message );
		} catch (IOException e) {
			UmlLabLogger.getInstance().logUnexpected(e);
			return new Status(IStatus.ERROR, "com.velmetia.umllab", e.toString());
		}

		// roots are moved and returned, eRoots get their base element set after the move, and
		// rootElements are the UML elements passed to the diagram.
		final List<EObject> roots = new ArrayList<EObject>();
		final List<EObject> eRoots = new ArrayList<EObject>();
		final List<Element> rootElements = new ArrayList<Element>();
		for (Object elements : result.getObjects()) {
			if (elements instanceof EObject) {
				// remove elements which are part of the copy
				EObject container = ((EObject) elements).eContainer();
				// An object whose container was pasted too travels inside that container. For
				// example, an attribute of a pasted class is not moved on its own.
				if (container != null && result.getObjects().contains(container)) {
					continue;
				}

				// A dynamic object with a stereotype is a stereotype application. It is not moved;
				// it is only rebound after the move.
				if (elements instanceof DynamicEObjectImpl && UMLUtil.getStereotype((EObject) elements) != null) {
					eRoots.add((EObject) elements);
				} else if (elements instanceof Property) {
					Property parentProperty = (Property) elements;
					// A property with an other end is renamed against that end's type and added to
					// its owned attributes when the type is a Class, Interface or Enumeration. In
					// every case it stays out of roots, so it is neither moved nor returned.
					Property property = parentProperty.getOtherEnd();
					if (property != null) {
						Type type = property.getType();
						if (type instanceof Namespace) {
							renameDuplicate(parentProperty, (Namespace) type);
						}

						if (type instanceof org.eclipse.uml2.uml.Class) {
							((org.eclipse.uml2.uml.Class) type).getOwnedAttributes().add(parentProperty);
						} else if (type instanceof Interface) {
							((Interface) type).getOwnedAttributes().add(parentProperty);
						} else if (type instanceof Enumeration) {
							((Enumeration) type).getOwnedAttributes().add(parentProperty);
						}
					} else {
						// A property without an other end is treated like any other root.
						roots.add((EObject) elements);
						rootElements.add((Element) elements);
					}
				} else {
					roots.add((EObject) elements);
					if (elements instanceof Element) {
						rootElements.add((Element) elements);
					}
				}
			}
		}

		// Establish the target element for the pasted resource.
		Element target = this.getData().owner;

		// Renaming happens only when the owner is a Namespace; otherwise pasted names are kept as
		// they are.
		if (target instanceof Namespace) {
			final Namespace targetNs = (Namespace) target;

			// Avoid duplicate names in the pasted set
			for (EObject cur : roots) {
				if (cur instanceof NamedElement) {
					renameDuplicate((NamedElement) cur, targetNs);
				}
			}
		}

		OperationExecutor.getInstance().executeOperation(new MoveElementsCommand.Parameters(roots, target), null);

		// The location is used only here, so it matters only when a diagram was given.
		if (this.getData().diagram != null) {
			// Arrange the elements in the drawing.
			DiagramUtils.insertElementsIntoDiagram(rootElements, this.getData().diagram,
					this.getData().location, false, SubMonitor.convert(monitor));
		}

		// A stereotype application keeps its old base element if that element was pasted alongside
		// it; otherwise it is rebound to the paste target.
		for (EObject eObject : eRoots) {
			Element eClass = UMLUtil.getBaseElement(eObject);
			if (eClass != null && result.getObjects().contains(eClass)) {
				UmlLabUtil.getInstance().setBaseElement(eObject, eClass);
			} else {
				UmlLabUtil.getInstance().setBaseElement(eObject, target);
			}
		}

		// The result excludes stereotype applications and association-end properties attached to
		// other types.
		this.setResult(roots);
		return Status.OK_STATUS;
	}

	/**
	 * Only a member of the same runtime class counts as a clash, and null or empty names are left
	 * unchanged. Example: pasting class "Foo" into a namespace holding classes Foo and Foo_1 tries
	 * Foo_1, which is taken, then Foo_2, which is free, so the element becomes Foo_2.
	 */
	private void renameDuplicate(NamedElement element, Namespace targetNs) {
		int increment = 0;
		String name = element.getName();
		if (name != null && name.length() > 0) {
			NamedElement duplicate = targetNs.getMember(name);
			if (duplicate != null && duplicate.getClass().equals(element.getClass())) {
				do {
					increment++;
					duplicate = targetNs.getMember(name + "_" + increment);
				} while (duplicate != null && duplicate.getClass().equals(element.getClass()));
				element.setName(name + "_" + increment);
			}
		}
	}

	/**
	 * Uses the Shell adapted from info while it is not disposed, and falls back to the standard
	 * display if there is no usable shell or getDisplay throws.
	 */
	private Display findDisplay(IAdaptable info) {
		Shell shell = AdapterUtil.getAdapter(info,
				Shell.class);
		if (shell != null && !shell.isDisposed()) {
			try {
				return shell.getDisplay();
			} catch (SWTException e) {
				// fall back to the default display
			}
		}

		return DisplayUtil.getStandardDisplay();
	}
}
