package com.velmetia.format.probe;

import com.velmetia.preferences.FormatPreferenceInitializer;
import com.velmetia.xpand.editor.TemplateEditor;
import com.velmetia.xpandpp.ui.XpandppPlugin;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by FormatTemplateIT, it does what a user does: on the
 * template formatting preference page turns the formatting of the template view off and sets the
 * indentation width to 2, opens the template java/Model.xpt of project "tpl" and runs Format
 * Template from the editor, then saves it, puts the caret on a line as Go to Line does, saves an edit over a change on disk
 * refusing to overwrite it, and opens a template at the project's root; with indenting
 * while typing switched on, types "y" at the start of a line left without its indent. It writes the
 * page's settings, the editor, the text before and after formatting (a non-breaking space shown as
 * "~"), the saved file, the line the caret went to, whether the refused save kept the edit, the root template's text and the typed line with the caret's column,
 * then "done", to probe.txt in the workspace.
 */
public class FormatProbe implements BundleActivator {

	static final String PAGE = "com.velmetia.xpandpp.ui.formatPreferences";

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) throws Exception {
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("tpl");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			IFile template = project.getFile("templates/java/Model.xpt");
			String text = String.join("\n", "\u00abIMPORT uml\u00bb", "\u00abDEFINE start FOR uml::Package\u00bb",
					"\u00abFOREACH ownedType.typeSelect(uml::Class) AS c\u00bb", "\u00abIF c.isAbstract\u00bb", "abstract",
					"\u00abENDIF\u00bb", "\u00abENDFOREACH\u00bb", "\u00abENDDEFINE\u00bb", "");
			template.create(new ByteArrayInputStream(text.getBytes(template.getCharset())), true, null);

			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, PAGE, new String[] { PAGE }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			lines.add("page: " + page.getTitle());
			List<Control> fields = new ArrayList<>();
			controls(page.getControl(), fields);
			for (Control field : fields) {
				if (field instanceof Button && (field.getStyle() & SWT.CHECK) != 0)
					((Button) field).setSelection(false);
				if (field instanceof Text)
					((Text) field).setText("2");
			}
			lines.add("ok: " + page.performOk());
			dialog.close();
			IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
			lines.add("format view: " + store.getBoolean(FormatPreferenceInitializer.doAutoFormatKey) + ", indentation width: "
					+ store.getInt(FormatPreferenceInitializer.autoIndentSizeKey));

			IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart editor = IDE.openEditor(workbenchPage, template);
			lines.add("editor: " + editor.getEditorSite().getId() + " " + editor.getClass().getSimpleName());
			if (editor instanceof ErrorEditorPart)
				throw new IllegalStateException(((ErrorEditorPart) editor).getError().getMessage(), ((ErrorEditorPart) editor).getError().getException());
			TemplateEditor templateEditor = (TemplateEditor) editor;
			lines.add("opened:");
			lines.add(document(templateEditor));
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.velmetia.xpandpp.ui.formatTemplate", null);
			lines.add("formatted:");
			lines.add(document(templateEditor));
			templateEditor.doSave(null);
			lines.add("saved:");
			lines.add(new String(template.getContents().readAllBytes(), template.getCharset()));
			// Go to Line and a marker's line ask for an empty selection at the line's start: the caret goes there
			int abstractLine = document(templateEditor).indexOf("abstract");
			templateEditor.selectAndReveal(abstractLine, 0);
			for (int i = 0; i < 10; i++)
				display.readAndDispatch();
			int gone = ((ITextSelection) templateEditor.getSelectionProvider().getSelection()).getOffset();
			lines.add("go to line: " + document(templateEditor).substring(gone, document(templateEditor).indexOf('\n', gone)));
			// an edit saved over a change on disk, whose overwrite the user refuses, stays in the editor
			IDocument edited = templateEditor.getDocumentProvider().getDocument(templateEditor.getEditorInput());
			edited.replace(edited.get().indexOf("abstract"), 0, "kept ");
			java.io.File disk = template.getLocation().toFile();
			Files.write(disk.toPath(), text.getBytes(template.getCharset()));
			disk.setLastModified(disk.lastModified() - 10000);
			display.timerExec(1000, () -> {
				for (Shell shell : display.getShells())
					if (shell != window && shell.isVisible()) {
						lines.add("dialog: " + shell.getText());
						shell.close();
					}
			});
			templateEditor.doSave(null);
			lines.add("refused save: " + document(templateEditor).contains("kept abstract") + ", dirty: " + templateEditor.isDirty());
			templateEditor.doRevertToSaved();
			// a template at the project's root, outside the source folder, opens without a qualified name
			IFile root = project.getFile("Root.xpt");
			root.create(new ByteArrayInputStream(text.getBytes(root.getCharset())), true, null);
			IEditorPart rootEditor = IDE.openEditor(workbenchPage, root);
			lines.add("root template: " + rootEditor.getClass().getSimpleName()
					+ (rootEditor instanceof TemplateEditor ? "\n" + document((TemplateEditor) rootEditor) : ""));
			workbenchPage.closeEditor(rootEditor, false);

			// with the template view's formatting on in mode "1" (indent while typing), a line left without its
			// indent and "y" typed at its start
			store.setValue(FormatPreferenceInitializer.doAutoFormatKey, true);
			store.setValue(FormatPreferenceInitializer.formatModeKey, "1");
			IFile typed = project.getFile("templates/java/Typed.xpt");
			typed.create(new ByteArrayInputStream(text.getBytes(typed.getCharset())), true, null);
			TemplateEditor typedEditor = (TemplateEditor) IDE.openEditor(workbenchPage, typed);
			IDocument document = typedEditor.getDocumentProvider().getDocument(typedEditor.getEditorInput());
			int lineStart = document.get().lastIndexOf('\n', document.get().indexOf("abstract")) + 1;
			document.replace(lineStart, document.get().indexOf("abstract") - lineStart, "");
			StyledText widget = (StyledText) typedEditor.getAdapter(Control.class);
			widget.setCaretOffset(lineStart);
			Event key = new Event();
			key.character = 'y';
			key.keyCode = 'y';
			key.doit = true;
			widget.notifyListeners(SWT.KeyDown, key);
			int caret = ((ITextSelection) typedEditor.getSelectionProvider().getSelection()).getOffset();
			lines.add("typed: " + document.get().substring(lineStart, document.get().indexOf('\n', lineStart)).replace('\u00a0', '~')
					+ ", caret at column " + (caret - lineStart));
			workbenchPage.closeEditor(typedEditor, false);
			store.setValue(FormatPreferenceInitializer.doAutoFormatKey, false);
			store.setToDefault(FormatPreferenceInitializer.formatModeKey);

			// Redefine Templates from the open template: the project's code style profile, among the model manager's
			// profiles, names the style whose wizard opens
			project.getFolder("uml").create(true, true, null);
			IFile profile = project.getFile("uml/order.profile.uml");
			profile.create(new ByteArrayInputStream(String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
					"<uml:Profile xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"p\" name=\"orderStyle\">",
					"  <packagedElement xmi:type=\"uml:Stereotype\" xmi:id=\"s\" name=\"OrderStyledElement\">",
					"    <generalization xmi:id=\"g\"><general xmi:type=\"uml:Stereotype\" href=\"pathmap://UMLLAB_PROFILES/UMLLab.profile.uml#_OzHPcPf-EfGSefUM48afnw\"/></generalization>",
					"  </packagedElement>", "</uml:Profile>", "")
					.getBytes("UTF-8")), true, null);
			com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService().getOrLoadModel("platform:/resource/tpl/uml/order.profile.uml",
					new org.eclipse.core.runtime.NullProgressMonitor());
			display.timerExec(2000, () -> {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof WizardDialog) {
						IWizard wizard = ((WizardDialog) shell.getData()).getCurrentPage().getWizard();
						List<Control> controls = new ArrayList<>();
						controls(shell, controls);
						for (Control control : controls)
							if (control instanceof Tree)
								lines.add("wizard tree: " + ((Tree) control).getItemCount() + " items");
						lines.add("wizard: " + wizard.getClass().getSimpleName() + ", " + wizard.getPageCount() + " page: " + wizard.getPages()[0].getTitle());
						shell.close();
					} else if (shell != window && shell.isVisible()) {
						lines.add("dialog: " + shell.getText());
						shell.close();
					}
			});
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.velmetia.umllab.templateworkbench.redefineTemplates", null);
			for (int i = 0; i < 30; i++)
				if (!display.readAndDispatch())
					Thread.sleep(100);
		} catch (Throwable t) {
			for (Throwable c = t; c != null; c = c.getCause()) {
				lines.add("failed: " + c);
				for (StackTraceElement e : c.getStackTrace())
					lines.add("  at " + e);
			}
		}
		lines.add("done");
		try {
			Files.write(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String document(TemplateEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get().replace('\u00a0', '~');
	}

	private static void controls(Control control, List<Control> found) {
		found.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				controls(child, found);
	}
}
