/*
 * Opens a read-only side-by-side compare dialog when an element in a viewer is double-clicked.
 * doubleClick takes the first element of a structured selection and asks the subclass whether it
 * accepts it and which change kind applies. It then picks a runnable context, and
 * openCompareDialog labels both sides and wraps the element in a ResourceCompareInput. That
 * input's prepareInput asks the subclass for the left and right content, except that an added
 * resource gets a placeholder left side and a removed resource a placeholder right side.
 * Subclasses supply the display path, file and content; this class holds no state besides the
 * anonymous dialog runnable.
 */
package com.velmetia.obf.compare2;

import com.velmetia.obf.compare.FileContentElement;
import com.velmetia.obf.xpand.TemplateUtil;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.internal.CompareDialog;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

import com.velmetia.umllab.ui.UmlLabPlugin;

public abstract class AbstractCompareHandler<T> implements IDoubleClickListener {

	/**
	 * Binds one element to its change kind so prepareInput can build the diff node for the compare
	 * viewers.
	 */
	private class ResourceCompareInput extends CompareEditorInput {

		private final T element;

		private final ChangeKind compareType;

		private ResourceCompareInput(T element, ChangeKind compareType) {
			super(new CompareConfiguration());
			this.element = element;
			this.compareType = compareType;
		}

		protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

			String path = getDisplayPath(element);
			IFile file = getFile(element);
			// CHANGE is kept unless the kind is ADDITION or DELETION; ADDED_RESOURCES and
			// REMOVED_RESOURCES are exclusive, so at most one branch below overrides it.
			int kind = Differencer.CHANGE;

			FileContentElement left;
			if (compareType == ChangeKind.ADDED_RESOURCES) {
				// The subclass is not asked for the left side here; the element is built with null
				// for its last two arguments.
				left = new FileContentElement(file, path, null, null);
				kind = Differencer.ADDITION;
			} else {
				left = createLeftInput(file, path, element);
			}

			FileContentElement right;
			if (compareType == ChangeKind.REMOVED_RESOURCES) {
				right = new FileContentElement(file, path, null, null);
				kind = Differencer.DELETION;
			} else {
				right = createRightInput(file, path, element);
			}

			// left is passed both as the common ancestor and as the left side, so the node has no
			// parent and compares left against right.
			return new DiffNode(null, kind, left, left, right);
		}

	}

	public void doubleClick(DoubleClickEvent event) {
		final ISelection selection = event.getSelection();
		// Empty selections and selections that are not structured are ignored without any
		// feedback.
		if (!selection.isEmpty()) {
			if (selection instanceof StructuredSelection) {
				Object select = ((StructuredSelection) selection).getFirstElement();
				if (acceptsElement(select)) {
					// The unchecked cast relies on acceptsElement having already checked the
					// element's type.
					T element = (T) select;
					ChangeKind compareType = getCompareType(event, select);
					// A null change kind from the subclass means no dialog is opened.
					if (compareType != null) {
						// Each lookup in this chain may yield null; once one does, every later
						// value is null too.
						final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						final IWorkbenchPage activePage = activeWorkbenchWindow==null?null: activeWorkbenchWindow.getActivePage();
						final IWorkbenchPart activePart = activePage == null ? null : activePage.getActivePart();
						final IWorkbenchSite site = activePart == null ? null : activePart.getSite();
						IRunnableContext context = null;
						if (site != null) {
							context = (IRunnableContext)site.getService(IProgressService.class);
						}
						// When no site or progress service is found, the active window serves as
						// the context; that may itself be null if no window is active.
						if (context == null) {
							context = activeWorkbenchWindow;
						}
						openCompareDialog(element, compareType, context);
					}
				}
			}
		}
	}

	protected abstract boolean acceptsElement(Object element);

	protected abstract ChangeKind getCompareType(DoubleClickEvent event, Object element);

	private void openCompareDialog(final T anElement, ChangeKind compareType, IRunnableContext context) {
		final ResourceCompareInput compareInput = new ResourceCompareInput(anElement, compareType);
		CompareConfiguration config = compareInput.getCompareConfiguration();
		// Both sides are read-only, so the dialog can show differences but never save edits.
		config.setLeftEditable(false);
		config.setRightEditable(false);
		if (compareType == ChangeKind.ADDED_RESOURCES) {
			config.setLeftLabel("Resource does not exist yet.");
		} else {
			config.setLeftLabel("Old content of '" + getDisplayPath(anElement) + "'");
		}
		if (compareType == ChangeKind.REMOVED_RESOURCES) {
			config.setRightLabel("Resource will be deleted.");
		} else {
			config.setRightLabel("New content of '" + getDisplayPath(anElement) + "'");
		}

		// The dialog is only opened when compareResultOK returns true; asyncExec then opens it
		// later on the shell's display thread.
		if (CompareUIPlugin.getDefault().compareResultOK(compareInput, context)) {
			// always open new compare dialog
			final Shell shell = UmlLabPlugin.findActiveShell();
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					CompareDialog dialog = new CompareDialog(shell, compareInput);
					dialog.open();
				}
			});
		}
	}

	/**
	 * Returns the charset name detected from the URL, or "UTF-8" when the URL is null or no
	 * charset is detected.
	 */
	protected String detectEncoding(URL url) {
		if (url != null) {
			Charset charset = TemplateUtil.detectCharset(url);
			if (charset != null) {
				return charset.name();
			}
		}
		return "UTF-8";
	}

	protected abstract String getDisplayPath(T anElement);

	protected abstract IFile getFile(T anElement);

	protected abstract FileContentElement createLeftInput(IFile file, String path, T element);

	protected abstract FileContentElement createRightInput(IFile file, String path, T element);

}
