/*
 * Runs a command that lets the user redefine templates from other code styles. Any dirty Xpand
 * template editors must be saved first. The target project comes from the active Xpand editor, or
 * else from the first usable element of the current selection. That project is searched for the
 * first profile file ending in ".profile.uml". Its base name gives the style name, and from that a
 * qualified stereotype name is looked up in the plug-in's stereotype cache. A
 * CodeStyleProfileWizard is then opened with both. Failures show a dialog through the errordialog
 * ErrorReporter and log an ErrorStatus through the reporting one.
 */
package com.velmetia.obf.redefine;

import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ErrorStatus;
import com.velmetia.obf.plugin.FailureKind;
import com.velmetia.obf.wizard.RedefineTemplatesPage;
import com.velmetia.templateworkbench.wizard.CodeStyleProfileWizard;
import com.velmetia.profile.style.StyleProfileHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.uml2.uml.Stereotype;

public class RedefineTemplatesHandler extends AbstractHandler implements IHandler {

	private final static String ERROR_HEADER = "Error redefining templates";
	
	/**
	 * Passes the lowercased style name and the found stereotype to the wizard as its StyleSource.
	 */
	private final class ProfileInfoImpl implements RedefineTemplatesPage.StyleSource {

		private String profileName;
		private Stereotype stereotype;

		private ProfileInfoImpl(String styleName, Stereotype stereotype) {
			super();
			this.profileName = styleName;
			this.stereotype = stereotype;
		}

		@Override
		public String getStyleName() {
			return profileName;
		}

		@Override
		public Stereotype getStereotype() {
			return stereotype;
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public Object execute(ExecutionEvent event) throws ExecutionException {

		Shell shell = HandlerUtil.getActiveShell(event);
		List unsavedEditors = findUnsavedTemplateEditors();
		// If the user declines to save, the command stops before any project is searched; if they
		// agree, each editor is saved with no progress reporting.
		if (!unsavedEditors.isEmpty()) {
			if (!MessageDialog.openQuestion(shell, "Save editor",
					"Template files need to be saved to add additional templates from other Code Styles. Do you wish to save now?")) {
				return null;
			}

			for (Iterator i = unsavedEditors.iterator(); i.hasNext();) {
				IEditorPart ed = (IEditorPart) i.next();
				ed.doSave(new NullProgressMonitor());
			}
		}

		// Try active editor first
		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);

		// Only a text editor on a workspace file with the Xpand content type is used here; any
		// other editor falls through to the selection.
		if (activeEditor instanceof ITextEditor
				&& activeEditor.getEditorInput() instanceof FileEditorInput) {
			IFile file = ((FileEditorInput)activeEditor.getEditorInput()).getFile();
			try {
				IContentDescription description = file.getContentDescription();
				if (description != null && description.getContentType().getId().equals("org.eclipse.xpand.contentType")) {
					return redefineAtUri(shell, ((FileEditorInput)activeEditor.getEditorInput()).getURI());
				}
			} catch (CoreException e) {
				String fileName = file.getFullPath().toString();
				ErrorStatus status = new ErrorStatus(FailureKind.FAIL_OBTAIN_CONTENTTYPE, new Object[] { fileName, e });

				com.velmetia.obf.errordialog.ErrorReporter.getInstance().report("Cannot redefine templates", ERROR_HEADER, new Object[0]);
				ErrorReporter.getInstance().log(status);

				return null;
			}
		}
		if (currentSelection instanceof IStructuredSelection) {
			// Only the first Java element with a resource, or resource, counts. Other elements are
			// skipped, and a selection with none of them does nothing.
			for (Object obj : ((IStructuredSelection) currentSelection).toArray()) {
				if (obj instanceof IJavaElement && ((IJavaElement) obj).getResource() != null) {
					return redefineInProject(shell, ((IJavaElement) obj).getResource());
				}else if (obj instanceof IResource) {
					return redefineInProject(shell, (IResource) obj);
				}
			}
			return null;
		}else{ 
			//Cannot find anything useful, do nothing for now
			return null;
		}
	}
	
	/**
	 * getEditor(false) does not restore editors that have not been created, so the null it returns
	 * for them fails the instanceof test and they are skipped. A content-type failure is reported
	 * and that editor is left out of the list.
	 */
	private List<IEditorPart> findUnsavedTemplateEditors() {
		List<IEditorPart> unsavedEditors = new ArrayList<IEditorPart>();
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (IWorkbenchWindow w : windows) {
			IWorkbenchPage[] pages = w.getPages();
			for (IWorkbenchPage p : pages) {
				IEditorReference[] editorRefs = p.getEditorReferences();
				for (IEditorReference r : editorRefs) {
					IEditorPart editor = r.getEditor(false);
					if (editor instanceof ITextEditor && editor.isDirty()
							&& editor.getEditorInput() instanceof FileEditorInput) {
						FileEditorInput editorInput2 = (FileEditorInput)editor.getEditorInput();
						try {
							IContentDescription description = editorInput2.getFile().getContentDescription();
							if (description != null && description.getContentType().getId().equals("org.eclipse.xpand.contentType")) {
								unsavedEditors.add(editor);
							}
						} catch (CoreException e) {
							String fileName = editorInput2.getFile().getFullPath().toString();
							ErrorReporter.getInstance().report(FailureKind.FAIL_OBTAIN_CONTENTTYPE, new Object[] { fileName, e });
						}
					}
				}
			}
		}
		return unsavedEditors;
	}
	
	/**
	 * Only the first container found for the location is used; with none the command ends with
	 * null.
	 */
	private Object redefineAtUri(Shell shell, URI editorUri) {
		IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(editorUri);
		if (containers.length > 0) {
			return redefineInProject(shell, containers[0]);
		}
		return null;
	}
	
	private Object redefineInProject(final Shell shell, IResource resource) {
		final IProject project = resource.getProject();
		// A one-element array gives the anonymous visitor a result slot it can write.
		final IFile[] foundProfile = new IFile[1];
		try {
			project.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					// Once a profile is found, every later resource is refused at once, so the
					// rest of the tree is not descended.
					if (foundProfile[0] != null){
						return false;
					}
					if (resource instanceof IFile){
						IFile file = (IFile) resource;
						IContentDescription contentDescription = file.getContentDescription();
						if ((contentDescription != null)
								&& contentDescription.getContentType().getId()
										.contains("com.velmetia.umllab.uml2.profile")
								&& file.getName()
										.endsWith(".profile.uml")){
							foundProfile[0] = file;
							return false;
						}
					} else if (resource instanceof IContainer) {
						return true;
					}
					return false;
				}
			});
		} catch (CoreException e) {
			// A failure during the walk is reported, but any profile found before it is still used
			// below.
			ErrorReporter.getInstance().report(FailureKind.FAIL_BROWSE_PROJECT, new Object[] { project.getName(), e });
		}
		
		if (foundProfile[0] == null) {
			com.velmetia.obf.errordialog.ErrorReporter.getInstance().report("Cannot redefine templates: No UML Profile found named '*.profile.uml'.", ERROR_HEADER, new Object[0]);
			ErrorStatus statusProflie = new ErrorStatus(FailureKind.FAIL_FIND_CODESTYLE, new Object[] { project.getName() });
			ErrorReporter.getInstance().log(statusProflie);
			return null;
		}
		IFile profileFile = foundProfile[0];
		// For "Java.profile.uml" this gives "Java". The pattern is anchored at the end, so only
		// the trailing suffix is removed.
		String styleName = stripProfileSuffix(profileFile);
		String fullStereotypeName = qualifiedStereotypeName(styleName);
		Stereotype stereotype = findStereotype(fullStereotypeName);
		if (stereotype == null) {
			ErrorStatus statusPtereotype = new ErrorStatus(
				FailureKind.FAIL_FIND_STEREOTYPE, 
					new Object[] {
						fullStereotypeName,
						profileFile.getName()});
			ErrorReporter.getInstance().log(statusPtereotype);
			com.velmetia.obf.errordialog.ErrorReporter.getInstance().report("Cannot redefine templates", ERROR_HEADER, new Object[0]);
			return null;
		}
		
		RedefineTemplatesPage.StyleSource styleSource = new ProfileInfoImpl(styleName.toLowerCase(), stereotype);
		CodeStyleProfileWizard wNode = new CodeStyleProfileWizard(project, styleSource);
		WizardDialog dialog = new WizardDialog(shell, wNode);
		dialog.setBlockOnOpen(true);
		dialog.open();
		return null;
	}
	
	/**
	 * The first cached stereotype whose qualified name matches, ignoring case, is returned; null
	 * means none matched.
	 */
	private Stereotype findStereotype(String  stereotypeNameWithStyle){
		Iterator<Stereotype> iterator = CodegenUiPlugin.getDefault().getStereotypeCache().getAllStereotypes().iterator();
		while (iterator.hasNext()){
			Stereotype stereotype = iterator.next();
			if (stereotypeNameWithStyle.equalsIgnoreCase(stereotype.getQualifiedName())){
				return stereotype;
			}
		}
		return null;
	}
	
	private String stripProfileSuffix(IFile profileFile){
		return profileFile.getName().replaceFirst("\\.profile\\.uml$", "");
	}
	
	/**
	 * Joins the two StyleProfileHelper results with "::" into the qualified form that
	 * findStereotype compares against.
	 */
	private String qualifiedStereotypeName(String styleName){
		String profileName = StyleProfileHelper.toStyleName(styleName);
		String stereotypeName = StyleProfileHelper.toStyledElementName(styleName);
		return profileName + "::" + stereotypeName;
	}
	
}
