package com.velmetia.codegen.ui.handlers.probe;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.codegen.CodeGenSettings;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by GenerateFromDiagramIT, it does what a user does
 * with the class diagram shop.umlcd of project "shop": opens it (the class diagram editor's licence
 * check asks for a licence; the dialog is closed as a user would, and the editor does not open),
 * fills the Code Generator menu, chooses a generator and runs Generate Code. Then, beginning behind
 * the editor's check with the diagram's model as the active editor's model, it chooses the Ecore
 * generator and runs Generate Code again, which the code generation licence check refuses. On the
 * project's Code Generator property page it checks "Use project settings" and "Generate code
 * automatically on save". It writes what it found, then "done", to probe.txt in the workspace.
 */
public class GenerateProbe implements BundleActivator {

	static final String GENERATE = "com.velmetia.codegen.common.ui.generateCodeCommand";

	static final String SET_GENERATOR = "com.velmetia.codegen.common.ui.setCodeGeneratorCommand";

	static final String PREFERENCES = "com.velmetia.codegen.common.ui.preferences.CodeGenerationPreferences";

	static final String PROPERTIES = "com.velmetia.codegen.common.ui.properties.CodeGenerationProperties";

	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	private Path out;

	/** Whether dialogs that open are closed as a user would (until the property page is used). */
	private volatile boolean closeDialogs = true;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void closeDialogs(Display display, Shell window) {
		if (!closeDialogs)
			return;
		for (Shell shell : display.getShells())
			if (shell != window && shell.isVisible()) {
				lines.add("dialog: " + (shell.getData() == null ? shell.getText() : shell.getData().getClass().getSimpleName()));
				shell.close();
			}
		display.timerExec(500, () -> closeDialogs(display, window));
	}

	private void run() {
		ILogListener log = (status, plugin) -> lines.add("log: " + status.getMessage());
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			closeDialogs(display, window);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);

			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			for (String id : new String[] { GENERATE, SET_GENERATOR }) {
				Command command = commands.getCommand(id);
				lines.add("command: " + id + " " + command.isDefined() + " " + command.getName());
			}
			menu(window);

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart editor = IDE.openEditor(page, project.getFile("shop.umlcd"));
			lines.add("editor: " + page.getActiveEditor().getEditorSite().getId() + " " + editor.getClass().getSimpleName());
			if (editor instanceof ErrorEditorPart)
				lines.add("editor error: " + ((ErrorEditorPart) editor).getError().getMessage());

			Platform.addLogListener(log);
			lines.add("generate: " + execute(handlers, commands, GENERATE, null, handlers.createContextSnapshot(false)));

			// behind the editor's licence check: the diagram's model is the active editor's model
			URI diagramUri = URI.createPlatformResourceURI("/shop/shop.umlcd", true);
			EObject diagram = TransactionUtils.getEditingDomain().getResourceSet().getResource(diagramUri, true).getContents().get(0);
			Package model = (Package) diagram.eGet(diagram.eClass().getEStructuralFeature("modelElement"));
			lines.add("diagram of: " + model.getName());
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_EDITOR_NAME, Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IEditorPart.class }, (proxy, method, args) -> {
						if ("getAdapter".equals(method.getName()))
							return ((Class<?>) args[0]).isInstance(model) ? model : null;
						return "toString".equals(method.getName()) ? "diagram of " + model.getName() : null;
					}));
			lines.add("set generator: " + execute(handlers, commands, SET_GENERATOR, "com.velmetia.ecore.ui.codeGenerator", context));
			lines.add("generator of the model: " + CodeGenSettings.getCodeGeneratorId(model) + ", "
					+ CodeGenSettings.findCodeGenerator(model).getLabel());
			lines.add("generate: " + execute(handlers, commands, GENERATE, null, context));

			// the project's Code Generator property page: its own settings generate on save
			lines.add("generates on save: " + CodeGenSettings.isGenerateCodeOnSave(model));
			closeDialogs = false;
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(window, project, PROPERTIES, new String[] { PROPERTIES }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage properties = (PreferencePage) dialog.getSelectedPage();
			List<Button> boxes = checkBoxes(properties.getControl(), new ArrayList<>());
			for (Button box : boxes)
				lines.add("property page box: " + box.getText() + (box.getEnabled() ? "" : " (disabled)"));
			for (Button box : boxes) {
				box.setSelection(true);
				box.notifyListeners(SWT.Selection, new Event());
			}
			lines.add("ok: " + properties.performOk());
			dialog.close();
			lines.add("generates on save: " + CodeGenSettings.isGenerateCodeOnSave(model));
			// the same page in Window > Preferences keeps the workspace's settings
			dialog = PreferencesUtil.createPreferenceDialogOn(window, PREFERENCES, new String[] { PREFERENCES }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage preferences = (PreferencePage) dialog.getSelectedPage();
			for (Button box : checkBoxes(preferences.getControl(), new ArrayList<>())) {
				lines.add("preference page box: " + box.getText() + (box.getEnabled() ? "" : " (disabled)"));
				box.setSelection(box.getText().contains("on save"));
				box.notifyListeners(SWT.Selection, new Event());
			}
			lines.add("ok: " + preferences.performOk());
			dialog.close();
			lines.add("workspace generates on save: " + InstanceScope.INSTANCE.getNode("com.velmetia.codegen.common")
					.getBoolean("com.velmetia.codegen.common.GenerateCodeOnSave", false));
		} catch (Throwable t) {
			failed(t);
		} finally {
			Platform.removeLogListener(log);
		}
		write();
	}

	private static List<Button> checkBoxes(Control control, List<Button> found) {
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0)
			found.add((Button) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				checkBoxes(child, found);
		return found;
	}

	/** The Code Generator submenu as the main menu's contribution fills it. */
	private void menu(Shell window) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus"))
			for (IConfigurationElement menu : contribution.getChildren("menu"))
				for (IConfigurationElement sub : menu.getChildren("menu"))
					if (sub.getAttribute("id").equals("com.velmetia.codegen.common.ui.menu"))
						for (IConfigurationElement item : sub.getChildren()) {
							if (item.getName().equals("command"))
								lines.add("menu " + sub.getAttribute("label") + ": " + item.getAttribute("label") + " -> " + item.getAttribute("commandId"));
							for (IConfigurationElement dynamic : item.getChildren("dynamic")) {
								ContributionItem generators = (ContributionItem) dynamic.createExecutableExtension("class");
								Menu swtMenu = new Menu(window, SWT.DROP_DOWN);
								generators.fill(swtMenu, 0);
								for (MenuItem generator : swtMenu.getItems())
									lines.add("menu " + item.getAttribute("label") + ": " + generator.getText() + ((generator.getStyle() & SWT.RADIO) != 0 ? " (radio)" : ""));
								swtMenu.dispose();
							}
						}
	}

	/** What the command's handler did: "ok", or the exception that ended it and its causes. */
	private String execute(IHandlerService handlers, ICommandService commands, String id, String radio, IEvaluationContext context) {
		try {
			Command command = commands.getCommand(id);
			ParameterizedCommand parameterized = radio == null ? new ParameterizedCommand(command, null)
					: ParameterizedCommand.generateCommand(command, Map.of(RadioState.PARAMETER_ID, radio));
			handlers.executeCommandInContext(parameterized, null, context);
			return "ok";
		} catch (Throwable t) {
			StringBuilder chain = new StringBuilder();
			for (Throwable c = t; c != null; c = c.getCause())
				chain.append(chain.length() == 0 ? "" : " <- ").append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
			return chain.toString();
		}
	}

	private void failed(Throwable t) {
		lines.add("failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
	}

	private synchronized void write() {
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
