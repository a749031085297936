package com.velmetia.obf.wizard.reverseprobe;

import com.velmetia.codegen.operations.SetTargetLanguagesOperation;
import com.velmetia.codegen.reverse.probe.ReverseProbe;
import com.velmetia.command.CommandFactory;
import com.velmetia.diagram.wizard.ReverseEngineerPage;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.drop.DropReverseCommandFactory;
import com.velmetia.obf.request.DropRequest2;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.diagram.ClassDiagramCreator;
import com.velmetia.obf.wizard.edit.ProbeEditor;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISources;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ReverseEngineeringWizardIT, it does what a user
 * does: closes the dialog that an unlicensed start opens, opens the project "shop", runs "Reverse
 * Engineer..." on the selected shop.uml, checks the source folder "src" in the wizard's tree and
 * presses Finish; it then reads the files that the program's feedback dialog lists as not
 * understood, what the reverse-engineering drop handler offers for a dropped Java file and the
 * model's members; behind the parser's licence check (ReverseProbe's parse) the checked files end
 * as classes in the model, and the wizard's diagram creation makes a class diagram of them, which
 * opens in the class diagram editor behind its licence check (ProbeEditor). It writes what it
 * saw, then "done", to probe.txt in the workspace.
 */
public class ReverseWizardProbe implements BundleActivator {

	static final String COMMAND = "com.velmetia.codegen.reverse.ui.reverseEngineer";

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private long started;

	private Bundle bundle;

	/** The files checked in the wizard. */
	private List<FileModel> checked;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		started = System.currentTimeMillis();
		bundle = context.getBundle();
		// the model is loaded first, as the explorer does when the user opens it, so that the
		// program's first model load is not part of the round trip
		new Job("reverse wizard probe: load model") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
					if (!project.exists()) project.create(null);
					project.open(null);
					UmlLabPlugin.getInstance().getManagerService().getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
				} catch (Throwable t) {
					fail(t);
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(ReverseWizardProbe.this::run);
				return Status.OK_STATUS;
			}
		}.schedule();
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
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);

			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project.getFile("shop.uml")));
			context.addVariable(ISources.ACTIVE_SHELL_NAME, window);
			lines.add("command: " + commands.getCommand(COMMAND).getName());
			// the wizard opens as a modal dialog; it is filled from within its event loop
			display.timerExec(2000, () -> fillAndFinish(display, window));
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(COMMAND), null), null, context);
			new Job("reverse wizard probe") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					readResult(display);
					return Status.OK_STATUS;
				}
			}.schedule();
		} catch (Throwable t) {
			fail(t);
			write();
		}
	}

	private void fillAndFinish(Display display, Shell window) {
		try {
			for (Shell shell : display.getShells()) {
				if (!(shell.getData() instanceof WizardDialog))
					continue;
				WizardDialog dialog = (WizardDialog) shell.getData();
				lines.add("wizard: " + dialog.getCurrentPage().getName() + " '" + dialog.getCurrentPage().getTitle() + "'");
				Tree tree = find(shell, Tree.class);
				TreeItem src = null;
				for (TreeItem item : tree.getItems()) {
					// a click on the item's expander
					Event expand = new Event();
					expand.item = item;
					tree.notifyListeners(SWT.Expand, expand);
					item.setExpanded(true);
					List<String> children = new ArrayList<>();
					for (TreeItem child : item.getItems()) {
						children.add(child.getText());
						if (item.getText().equals("shop") && child.getText().equals("src"))
							src = child;
					}
					lines.add("tree: " + item.getText() + " " + children);
				}
				// a click on the check box of "src"
				src.setChecked(true);
				Event check = new Event();
				check.item = src;
				check.detail = SWT.CHECK;
				tree.notifyListeners(SWT.Selection, check);
				// as time passes before the user presses Finish: what the page holds stays
				System.gc();
				List<String> resources = new ArrayList<>();
				checked = ((ReverseEngineerPage) dialog.getCurrentPage()).getSelectionProvider().getImmediateResources();
				for (FileModel file : checked)
					resources.add(file.getFullPath().toString());
				lines.add("resources: " + resources);
				flush();
				for (Button button : findAll(shell, Button.class, new ArrayList<>()))
					if (button.getText().replace("&", "").equals("Finish")) {
						lines.add("finish enabled: " + button.isEnabled());
						button.notifyListeners(SWT.Selection, new Event());
					}
				lines.add("wizard closed: " + shell.isDisposed());
				flush();
			}
		} catch (Throwable t) {
			fail(t);
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof WizardDialog)
					shell.close();
		}
	}

	private void readResult(Display display) {
		try {
			// the start test waits a minute for the probe
			while (System.currentTimeMillis() - started < 52000 && lines.stream().noneMatch(l -> l.startsWith("dialog") && l.endsWith(".java]"))) {
				Thread.sleep(500);
				display.syncExec(this::readFailedFiles);
				flush();
			}
			// a Java file dropped onto a diagram, as the editor's drop policy hands it to the
			// registered drop handlers
			DropRequest2 drop = new DropRequest2();
			drop.setObjects(List.of(ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path("/shop/src/shop/Customer.java"))));
			drop.setDetail(DND.DROP_COPY);
			for (CommandFactory handler : DiagramsEditorPlugin.getDefault().getDropHandlers())
				if (handler instanceof DropReverseCommandFactory)
					lines.add("drop command: " + handler.createCommand(drop, null));
			Package model = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			List<String> members = new ArrayList<>();
			for (NamedElement member : model.getMembers())
				members.add(member.getName());
			lines.add("model " + model.getName() + " " + members);
			behindTheLicenceCheck(display, model);
		} catch (Throwable t) {
			fail(t);
		}
		write();
	}

	/**
	 * Behind the parser's licence check, as ReverseEngineerIT shows it: the model's target
	 * languages, as the wizard's model creation sets them, and the checked files parsed where the
	 * check ends; then the wizard's diagram creation (its per-package diagram option) makes the
	 * model's class diagram and opens it in the class diagram editor, whose licence check asks and
	 * is refused (the dialog closed as a user would); the probe's editor goes on behind it, and the
	 * diagram creation fills it.
	 */
	private void behindTheLicenceCheck(Display display, Package model) throws Exception {
		OperationExecutor.getInstance().runOperation(
				new SetTargetLanguagesOperation.SetTargetLanguagesParameters(model, List.of("java")), new NullProgressMonitor(), null);
		lines.addAll(new ReverseProbe().parseBehindLicenceCheck(checked, model));
		// the probe's editor in place of the class diagram editor, whose id the diagram creation opens
		String id = "com.velmetia.diagrams.classdiagram.gef.editors.Editor";
		display.syncExec(() -> {
			EditorRegistry editors = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
			EditorDescriptor editor = (EditorDescriptor) editors.findEditor(id);
			editors.removeExtension(editor.getConfigurationElement().getDeclaringExtension(), new Object[] { editor });
		});
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.editors\"><editor id=\"" + id
				+ "\" name=\"Class Diagram (probe)\" class=\"" + ProbeEditor.class.getName()
				+ "\" contributorClass=\"com.velmetia.editor.actions.EditorActionBarContributor\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactoryOSGi.createContributor(bundle),
				false, null, null, registry.getTemporaryUserToken());
		for (int i = 0; i < 20 && PlatformUI.getWorkbench().getEditorRegistry().findEditor(id) == null; i++)
			Thread.sleep(500);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		lines.add("diagrams " + ClassDiagramCreator.createDiagrams(project.getFile("shop.uml"), model, project.getFullPath(),
				new NullProgressMonitor(), StatusLog.getInstance()).isOK());
		// one diagram per package with types (the model's and package shop's), each written once both are drawn (no
		// change in a round); a loaded machine may open the second editor rounds after the first
		List<String> drawn = new ArrayList<>(), before = new ArrayList<>();
		for (int i = 0; i < 60 && (drawn.size() < 2 || !drawn.equals(before)); i++) {
			Thread.sleep(500);
			before = new ArrayList<>(drawn);
			drawn.clear();
			display.syncExec(() -> {
				readFailedFiles();
				for (IEditorReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
					if (reference.getEditor(false) instanceof ProbeEditor) {
						ProbeEditor editor = (ProbeEditor) reference.getEditor(false);
						List<String> shown = new ArrayList<>();
						for (Object part : editor.getGraphicalViewer().getContents().getChildren()) {
							Object element = ((EditPart) part).getModel() instanceof DiagramObject
									? ((DiagramObject) ((EditPart) part).getModel()).getModelElement() : null;
							shown.add(element instanceof NamedElement ? ((NamedElement) element).getName() : String.valueOf(element));
						}
						if (!shown.isEmpty()) {
							shown.add(0, editor.getEditorInput().getName());
							drawn.add("diagram " + shown);
						}
					}
			});
		}
		lines.addAll(drawn);
		display.syncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	/** The files of the program's "not understood" dialog, which it closes. */
	private void readFailedFiles() {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
			if (shell == window || !shell.isVisible())
				continue;
			List<String> files = new ArrayList<>();
			for (Table table : findAll(shell, Table.class, new ArrayList<>()))
				for (TableItem item : table.getItems())
					files.add(item.getText());
			lines.add("dialog '" + shell.getText() + "' " + files);
			shell.close();
		}
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		List<T> found = findAll(control, type, new ArrayList<>());
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends Control> List<T> findAll(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				findAll(child, type, found);
		return found;
	}

	private void fail(Throwable t) {
		lines.add("probe failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
	}

	private void write() {
		lines.add("done");
		flush();
	}

	/** What the probe found so far, to probe.txt. */
	private void flush() {
		try {
			Files.write(out, new ArrayList<>(lines));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
