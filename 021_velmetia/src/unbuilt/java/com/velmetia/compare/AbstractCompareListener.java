/*
 * Asks for a read-only side-by-side comparison of a viewer element when it is double-clicked.
 * doubleClick keeps only the first selected element, checks it with accepts and getChangeType, and
 * picks a runnable context. showComparison then wraps the element in a CompareInput, labels both
 * sides by change type and, if compareResultOK accepts the input, opens a CompareDialog on the UI
 * thread. Subclasses fix the element type T and supply its name, its file and the old and new
 * content elements, which prepareInput requests while the comparison is computed.
 */
package com.velmetia.compare;

import com.velmetia.codegen.util.Changes.ChangeType;
import com.velmetia.codegen.ui.compare.FileContentElement;
import com.velmetia.obf.io.FileUtil;
import com.velmetia.obf.ui.ShellUtil;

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

public abstract class AbstractCompareListener<T> implements IDoubleClickListener {
	/**
	 * Binds one element to its change type; the compare framework calls prepareInput to build the
	 * diff tree shown in the dialog.
	 */
	private class CompareInput extends CompareEditorInput {
		private final T target;
		private final ChangeType changeType;

		private CompareInput(T resource, ChangeType changeType) {
			super(new CompareConfiguration());
			this.target = resource;
			this.changeType = changeType;
		}

		protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			String qualifiedName = getQualifiedName(this.target);
			IFile file = getResource(this.target);
			FileContentElement left;
			// The kind starts as CHANGE and is replaced per case: ADDED gives ADDITION with an
			// empty left side, and DELETED gives DELETION with an empty right side. With ADDED the
			// right side still comes from createNewNode.
			int kind = Differencer.CHANGE;
			if (this.changeType == ChangeType.ADDED) {
				left = new FileContentElement(file, qualifiedName, null, null);
				kind = Differencer.ADDITION;
			} else {
				left = createOldNode(file, qualifiedName, this.target);
			}

			FileContentElement right;
			if (this.changeType == ChangeType.DELETED) {
				right = new FileContentElement(file, qualifiedName, null, null);
				kind = Differencer.DELETION;
			} else {
				right = createNewNode(file, qualifiedName, this.target);
			}

			// The left element is passed as the ancestor as well as the left side, and the kind
			// computed above is given explicitly.
			return new DiffNode(null, kind, left, left, right);
		}
	}

	public void doubleClick(DoubleClickEvent event) {
		ISelection selection = event.getSelection();
		// Only the first element of a non-empty structured selection is used; other selection
		// types do nothing.
		if (!selection.isEmpty() && selection instanceof StructuredSelection) {
			Object sel = ((StructuredSelection)selection).getFirstElement();
			if (accepts(sel)) {
				ChangeType changeType = getChangeType(event, sel);
				// A null change type from the subclass means no comparison is shown.
				if (changeType != null) {
					// Each lookup step passes null on, so a missing window, page, part or site
					// does not throw here.
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					IWorkbenchPage page = window == null ? null : window.getActivePage();
					IWorkbenchPart part = page == null ? null : page.getActivePart();
					IWorkbenchSite site = part == null ? null : part.getSite();

					IRunnableContext context = null;
					if (site != null) {
						context = (IRunnableContext)site.getService(IProgressService.class);
					}

					// The progress service of the active part's site is preferred; without it the
					// active window becomes the context, which may itself be null.
					if (context == null) {
						context = window;
					}

					// Unchecked cast: accepts must return true only for instances of T.
					showComparison((T)sel, changeType, context);
				}
			}

		}
	}

	private void showComparison(final T resource, ChangeType changeType, IRunnableContext context) {
		final CompareEditorInput input = new CompareInput(resource, changeType);
		CompareConfiguration compareConfiguration = input.getCompareConfiguration();
		// Neither side may be edited, so the dialog only shows content.
		compareConfiguration.setLeftEditable(false);
		compareConfiguration.setRightEditable(false);

		if (changeType == ChangeType.ADDED) {
			compareConfiguration.setLeftLabel("Resource does not exist yet.");
		} else {
			compareConfiguration.setLeftLabel((new StringBuilder("Old content of '")).append(getQualifiedName(resource)).append("'").toString());
		}

		if (changeType == ChangeType.DELETED) {
			compareConfiguration.setRightLabel("Resource will be deleted.");
		} else {
			compareConfiguration.setRightLabel((new StringBuilder("New content of '")).append(getQualifiedName(resource)).append("'").toString());
		}
	
		// The dialog opens only when compareResultOK accepts the input prepared in this context.
		// asyncExec queues the open on the display thread instead of opening it inside the current
		// event.
		if (CompareUIPlugin.getDefault().compareResultOK(input, context)) {
			final Shell shell = ShellUtil.getShell();
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					(new CompareDialog(shell, input)).open();
				}
			});
		}

	}

	/**
	 * Returns the charset name that FileUtil finds for the URL, or "UTF-8" when the URL is null or
	 * no charset is found.
	 */
	protected String getEncoding(URL url) {
		if (url != null) {
			Charset charset = FileUtil.getCharset(url);
			if (charset != null) {
				return charset.name();
			}
		}

		return "UTF-8";
	}

	/**
	 * accepts guards the cast in doubleClick, and getChangeType may return null to cancel; the
	 * remaining hooks are called from prepareInput and showComparison.
	 */
	protected abstract boolean accepts(Object object);
	protected abstract ChangeType getChangeType(DoubleClickEvent event, Object object);
	protected abstract String getQualifiedName(T sel);
	protected abstract IFile getResource(T sel);
	protected abstract FileContentElement createOldNode(IFile file, String qualifiedName, T sel);
	protected abstract FileContentElement createNewNode(IFile file, String qualifiedName, T sel);
}
