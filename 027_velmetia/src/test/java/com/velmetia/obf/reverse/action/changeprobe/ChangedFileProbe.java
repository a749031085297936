package com.velmetia.obf.reverse.action.changeprobe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.codegen.operations.SetCodegenDirectoryOperation;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.files.SourceFiles;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.roundtrip2.ChangeCollector;
import com.velmetia.obf.roundtrip2.RoundtripListener;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by RoundTripOnChangeIT. The model shop.uml observes
 * the folder /shop/src (its code generation folder), and Customer.java there is known to it as a
 * generation run leaves a written file. The probe changes that file twice, first with the project's
 * round-trip preference "Parse changed files" off, then on. The program's resource listener asks
 * for the round-trip licence first, which refuses; behind it the probe runs the listener's own
 * steps on each change (the engine's change collector over the delta, then the parse operation of
 * the files it collected). Then the probe adapts the compilation unit of Order.java as the
 * round-trip wizard adapts its selection, runs "Reparse All", "Parse and View" on Customer.java, then "Clear Code Details" on
 * shop.uml, "Update from Class Path" on the class Customer selected in a diagram, and "Reverse
 * Engineer" on the model. It writes what it found, then "done", to probe.txt in the workspace.
 */
public class ChangedFileProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private final BlockingQueue<ChangeCollector> collected = new LinkedBlockingQueue<>();

	private final List<String> updateJobs = new ArrayList<>();

	private Path out;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		new Job("changed file probe") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					probe();
				} catch (Throwable t) {
					lines.add("probe failed: " + t);
					for (StackTraceElement e : t.getStackTrace())
						lines.add("  at " + e);
				}
				lines.add("done");
				flush();
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void probe() throws Exception {
		closeDialogs();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		Package model = UmlLabPlugin.getInstance().getManagerService().getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
		OperationExecutor operations = OperationExecutor.getInstance();
		operations.runOperation(operations.createOperation(new SetCodegenDirectoryOperation.SetCodegenDirectoryParameters(model,
				new org.eclipse.core.runtime.Path("/shop/src"))), new NullProgressMonitor(), null);
		// the model manager's listener that loads and saves the files known to a model with it
		List<String> participants = new ArrayList<>();
		for (SaveParticipant participant : SaveParticipant.getSaveListeners(model.eResource()))
			participants.add(participant.getClass().getSimpleName());
		lines.add("save participants: " + participants);
		IFile customer = project.getFile("src/shop/Customer.java");
		CodegenPlugin.getDefault().getCodeWritingManager().getInfos(model).recordFileStamp(customer, true);

		// the program's listener is the engine's; the probe's runs its steps behind the licence check
		lines.add("program's listener: " + ReversePlugin.getInstance().getResourceChangeListener().getClass().getName());
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob().getName().equals("Updating changed files") || event.getJob().getName().equals("Roundtrip listener worker"))
					updateJobs.add(event.getJob().getName());
			}
		});
		IResourceChangeListener behindTheLicence = new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				ChangeCollector visitor = new ChangeCollector();
				try {
					event.getDelta().accept(visitor);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				collected.add(visitor);
			}
		};
		ResourcesPlugin.getWorkspace().addResourceChangeListener(behindTheLicence, IResourceChangeEvent.POST_CHANGE);

		IEclipsePreferences projectPreferences = new ProjectScope(project).getNode("com.velmetia.codegen.reverse");
		projectPreferences.putBoolean(RoundtripListener.CHANGED_FILES_KEY, false);
		ChangeCollector off = change(customer, "\tprivate String name;\n");
		lines.add("changed files off: " + paths(off));
		projectPreferences.putBoolean(RoundtripListener.CHANGED_FILES_KEY, true);
		ChangeCollector on = change(customer, "\tprivate String email;\n");
		lines.add("changed files on: " + paths(on));
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(behindTheLicence);
		lines.add("program's update jobs: " + updateJobs);
		flush();

		// the update job's parse of the collected files
		operations.executeOperation(AbstractRoundTripOperation.buildParseOperation(on.getPackageFiles()), new NullProgressMonitor());
		readFailedFiles();

		// a compilation unit selected for "Round Trip..."
		List<String> selected = new ArrayList<>();
		for (FileModel file : SourceFiles.fromSelection(List.of(JavaCore.create(project.getFile("src/shop/Order.java"))).iterator()))
			selected.add(file.getFullPath().toString());
		lines.add("round trip selection: " + selected);
		flush();

		// "Reparse All" without, then with the preference "Parse new/created files"
		projectPreferences.putBoolean(RoundtripListener.NEW_FILES_KEY, false);
		run("com.velmetia.codegen.reverse.ui.reparseAll", project.getFile("shop.uml"));
		readFailedFiles();
		projectPreferences.putBoolean(RoundtripListener.NEW_FILES_KEY, true);
		run("com.velmetia.codegen.reverse.ui.reparseAll", project.getFile("shop.uml"));
		readFailedFiles();

		// "Parse and View" on Customer.java: the engine's parse, refused by its licence check
		BlockingQueue<IStatus> parsed = new LinkedBlockingQueue<>();
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().getName().equals("Invoke Parser and Display Result Viewer"))
					parsed.add(event.getResult());
			}
		});
		run("com.velmetia.codegen.reverse.ui.invokeParser", customer);
		IStatus parse = parsed.poll(60, TimeUnit.SECONDS);
		lines.add("parse and view: " + (parse == null ? null : parse.getException()));

		// "Clear Code Details": the model knows no files any more
		run("com.velmetia.codegen.reverse.ui.clearCodeDetails", project.getFile("shop.uml"));
		for (int i = 0; i < 20 && !CodegenPlugin.getDefault().getCodeWritingManager().getFiles(model).isEmpty(); i++)
			Thread.sleep(500);
		lines.add("known files: " + CodegenPlugin.getDefault().getCodeWritingManager().getFiles(model));

		// "Update from Class Path" on the class Customer selected in a diagram: the Java search finds
		// its source file, whose parse is refused
		DiagramNode node = DiagramsFactory.eINSTANCE.createDiagramNode();
		node.setModelElement(model.getNestedPackage("shop").getOwnedType("Customer"));
		EditPart part = new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return new Figure();
			}

			@Override
			protected void createEditPolicies() {
			}
		};
		part.setModel(node);
		run("com.velmetia.codegen.reverse.ui.updateFromClassPath", part);
		readFailedFiles();

		lines.add("menu: " + menuPath(List.of("UML Lab", "Code Generation")));
		// "Reverse Engineer" (UML Lab > Code Generation) without an editor: no model to import into
		run("com.velmetia.codegen.ui.reverseEngineer", project.getFile("shop.uml"));
		// with an editor of shop.uml active (one that
		// adapts to its model, as the diagram editor does): the files of its code generation folder
		editor = (IEditorPart) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorPart.class },
				(proxy, method, args) -> method.getName().equals("getAdapter") && args[0] == Package.class ? model : null);
		run("com.velmetia.codegen.ui.reverseEngineer", project.getFile("shop.uml"));
		readFailedFiles();
	}

	/** The active editor the next command runs in (none: the workbench's). */
	private IEditorPart editor;

	/** Runs the command on the selected file, as its menu item does. */
	private void run(String command, Object selected) {
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
				IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
				IEvaluationContext context = handlers.createContextSnapshot(false);
				context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
				if (editor != null)
					context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
				lines.add("command: " + commands.getCommand(command).getName());
				handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(command), null), null, context);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The items of the main menu's submenu at the path, each submenu filled as it is shown. */
	private static List<String> menuPath(List<String> path) {
		List<String> items = new ArrayList<>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			Menu menu = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMenuBar();
			for (String label : path) {
				Menu next = null;
				for (MenuItem item : menu.getItems())
					if (item.getText().replace("&", "").equals(label))
						next = item.getMenu();
				if (next == null)
					return;
				next.notifyListeners(SWT.Show, new Event());
				menu = next;
			}
			for (MenuItem item : menu.getItems())
				items.add(item.getText().replace("&", ""));
		});
		return items;
	}

	/** Changes the file's content; what the probe's collector took from the change. */
	private ChangeCollector change(IFile file, String field) throws Exception {
		String content = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		content = content.substring(0, content.lastIndexOf('}')) + field + "}\n";
		collected.clear();
		file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
		ChangeCollector collector = collected.poll(20, TimeUnit.SECONDS);
		TransactionUtils.runExclusive(collector::runTasks);
		return collector;
	}

	private static List<String> paths(ChangeCollector collector) {
		List<String> paths = new ArrayList<>();
		for (Collection<FileModel> files : collector.getPackageFiles().values())
			for (FileModel file : files)
				paths.add(file.getFullPath().toString());
		return paths;
	}

	private void closeDialogs() {
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
				if (shell != window && shell.isVisible())
					shell.close();
		});
	}

	/**
	 * Waits for the program's "not understood" dialog and writes the files it lists; closes it. The
	 * error dialog of the model update that follows a parse (the engine hands no layout handler to
	 * the code generator here, see README) is closed unrecorded.
	 */
	private void readFailedFiles() throws InterruptedException {
		int before = lines.size();
		for (int i = 0; i < 40 && lines.size() == before; i++) {
			Thread.sleep(500);
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
					if (shell == window || !shell.isVisible())
						continue;
					if (shell.getText().equals("Problem Occurred")) {
						shell.close();
						continue;
					}
					List<String> files = new ArrayList<>();
					for (Table table : findAll(shell, Table.class, new ArrayList<>()))
						for (TableItem item : table.getItems())
							files.add(item.getText());
					lines.add("dialog '" + shell.getText() + "' " + files);
					shell.close();
				}
			});
		}
		flush();
	}

	private static <T extends Control> List<T> findAll(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				findAll(child, type, found);
		return found;
	}

	private void flush() {
		try {
			Files.write(out, new ArrayList<>(lines));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
