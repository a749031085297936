package com.velmetia.linking.probe;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.linking.LinkStore;
import com.velmetia.obf.linking.LinkingFacadeImpl;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.outlet.OutletCallback;
import com.velmetia.obf.xpand.XpandEngine;
import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.xpand.TemplateUtil;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.internal.resources.ui.ResourcesUiBridgePlugin;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by NavigationIT, it navigates through the program's
 * "Navigate To" menus: it closes the dialog that an unlicensed start opens, opens the project
 * "shop", loads shop.uml through the model manager, resolves its class shop::Order through the
 * registered link providers, generates the model's code into src (the generator's ranges of each
 * file go to the linking facade, whose range collection handler links them to their elements and
 * template definitions), selects the class in the model explorer and follows its "Navigate To" menu
 * to its range in src/Order.java, resolves the editor's selection back, follows the editor's
 * "Navigate To" menu to the template definition that wrote the range, associates a document with
 * the element's model as "Associate Document with Selection" does after its file dialog, runs the element's reference search ("Find Linked Elements"),
 * opens "Linking Cache Status" and activates a task, whose context pauses the resource monitoring
 * while code is generated for a whole model; then it generates the code a second time, after Order
 * got an attribute, and navigates again from the element and the editor, and a third time, after an
 * attribute was added before that one. It writes what it saw, then "done", to probe.txt in
 * the workspace.
 */
public class NavigationProbe implements BundleActivator {

	private static final String SOURCE = "/shop/src/Order.java";

	/** The generator's template definition that writes a class's file. */
	private static final String TEMPLATE = "java::Model::type";

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private Package shopModel;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::navigate);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void navigate() {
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

			// the model, loaded by the program's model manager
			shopModel = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			Resource model = shopModel.eResource();
			NamedElement order = shopModel.getOwnedMember("Order");

			// the model element, as the registered link providers resolve it
			LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
			LinkEnd element = facade.resolveEnd(order);
			lines.add("element " + element);

			// the model's code, generated into its target folder as the generator does behind its
			// licence check; the ranges that the generator records for each file are handed to the
			// linking facade when they are flushed, as the round-trip assurer does, and its range
			// collection handler links them to their elements
			generate();
			IFile file = project.getFile(SOURCE.substring("/shop/".length()));
			String text = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);

			// the element selected in the model explorer: its "Navigate To" menu, as the program
			// contributes it, lists the element's targets, and its source item opens the range through
			// the navigation provider of its category
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			CommonNavigator explorer = (CommonNavigator) page.showView("com.velmetia.umllab.views.treeview");
			explorer.getCommonViewer().setSelection(new StructuredSelection(order), true);
			lines.add("navigate to " + navigateTo(explorer.getCommonViewer().getControl(), "Source"));
			IEditorPart editor = page.getActiveEditor();
			ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
			lines.add("editor " + editor.getEditorInput().getName() + " " + selection.getOffset() + " "
					+ selection.getLength() + " of " + text.length());

			// and the selection in the editor leads back to the element
			LinkEnd caret = facade.resolveEnd(selection);
			LinkStore store = ((LinkingFacadeImpl) facade).getStore(model);
			Collection<LinkEnd> back = store.getLinkedTuplesInCategory(caret, ElementType.MODEL);
			lines.add("back " + back);

			// the code range leads to the template definition that wrote it: the editor's "Navigate To" menu, as the program
			// contributes it, lists the range's targets, and its template item opens the read-only
			// template editor on the definition
			String template = new String(TemplateUtil.getTemplateUrl(TEMPLATE).openStream().readAllBytes(), StandardCharsets.UTF_8);
			int definition = template.indexOf("\u00abDEFINE body FOR uml::Class\u00bb");
			int definitionEnd = template.indexOf("\u00abENDDEFINE\u00bb", definition);
			lines.add("navigate to " + navigateTo((Control) editor.getAdapter(Control.class), "Template"));
			ITextEditor templateEditor = (ITextEditor) page.getActiveEditor();
			selection = (ITextSelection) templateEditor.getSelectionProvider().getSelection();
			lines.add("template " + templateEditor.getSite().getId() + " " + templateEditor.getEditorInput().getName() + " "
					+ (selection.getOffset() - definition) + " " + selection.getLength() + " of " + (definitionEnd - definition)
					+ " editable " + templateEditor.isEditable());

			// "Associate Document with Selection" on the element, past its file dialog (native, not
			// driven here): the handler's step links the element's model resource, as the link providers
			// resolve it, to the chosen file; the model's "Navigate To" menu then offers the document
			Resource selected = order.eResource();
			LinkEnd resourceEnd = facade.resolveEnd(selected);
			LinkEnd document = new LinkEnd();
			document.setPath(out.resolveSibling("shop/spec.txt").toString());
			document.setType(ElementType.DOCUMENT);
			facade.createLink(selected, resourceEnd, document);
			explorer = (CommonNavigator) page.showView("com.velmetia.umllab.views.treeview");
			explorer.getCommonViewer().setSelection(new StructuredSelection(shopModel), true);
			lines.add("associated " + resourceEnd + " " + facade.getLinkedEnds(facade.resolveEnd(shopModel)).contains(document)
					+ " navigate to " + navigateTo(explorer.getCommonViewer().getControl(), "none"));

			// the commands of the linking plug-ins; "Find Linked Elements" on the selected element runs
			// its reference search, shown by its page in the Search view once the page has taken the
			// result; "Linking Cache Status" opens the dialog of the stored links
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			List<String> handled = new ArrayList<>();
			for (Command command : commands.getDefinedCommands())
				if (command.getCategory().getId().equals("com.velmetia.linking.category") && command.isHandled())
					handled.add(command.getName());
			handled.sort(null);
			lines.add("commands " + handled);
			run("com.velmetia.linking.navigateto.search", order);
			run("com.velmetia.linking.cacheStatus", order);
			display.timerExec(2000, this::readDialogs);
		} catch (Throwable t) {
			failed(t);
		}
	}

	/** The model's code, generated and its ranges flushed (see navigate). */
	private void generate() {
		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());
		XpandEngine engine = OawPlugin.getInstance().getCore();
		ChangeTracker ranges = new ChangeTracker(false);
		engine.generate(engine.getResourceManager().getEntryTemplate("java"), "java", new GenerationTarget(shopModel, true, ranges),
				Collections.<String, OutletCallback>emptyMap(), new NullProgressMonitor(), ErrorReporter.getDefault());
		ranges.flushPending();
	}

	/**
	 * The items of the "Navigate To" submenu of the control's context menu, each filled as it is
	 * shown; selects the item of the category.
	 */
	private static List<String> navigateTo(Control control, String category) {
		Menu context = control.getMenu();
		context.notifyListeners(SWT.Show, new Event());
		Menu navigateTo = null;
		for (MenuItem item : context.getItems())
			if (item.getText().replace("&", "").equals("Navigate To"))
				navigateTo = item.getMenu();
		navigateTo.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<>();
		for (MenuItem item : navigateTo.getItems())
			items.add(item.getText());
		for (MenuItem item : navigateTo.getItems())
			if (item.getText().startsWith(category))
				item.notifyListeners(SWT.Selection, new Event());
		return items;
	}

	/** Runs the command on the selected object, as its menu item does. */
	private void run(String id, Object selected) throws Exception {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IEvaluationContext state = handlers.createContextSnapshot(false);
		state.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, state);
	}

	private void readDialogs() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : display.getShells())
			if (shell != window && shell.isVisible()) {
				lines.add("dialog " + shell.getData().getClass().getSimpleName());
				shell.close();
			}
		readSearch();
	}

	private int searchWaits;

	private void readSearch() {
		try {
			ISearchResultPage searchPage = NewSearchUI.getSearchResultView().getActivePage();
			if (!searchPage.getLabel().contains("'shop::Order' - ") && searchWaits++ < 20) {
				PlatformUI.getWorkbench().getDisplay().timerExec(500, this::readSearch);
				return;
			}
			Tree tree = (Tree) searchPage.getControl();
			lines.add("search " + searchPage.getLabel());
			for (TreeItem type : tree.getItems())
				for (TreeItem path : type.getItems())
					for (TreeItem found : path.getItems())
						lines.add("  " + type.getText() + " > " + path.getText() + " > " + found.getText());

			// the first task activation starts the context UI and with it the round-trip UI's listener
			// of code generation: a generation of the whole model (behind the generator's licence check,
			// so the probe tells the code writer's listeners as the generator does) pauses the resource
			// monitoring of the task's context and then sets it back
			TasksUi.getTaskActivityManager().activateTask(new TaskTask("local", "local", "1"));
			CodeWritingManager writing = CodegenPlugin.getDefault().getCodeWritingManager();
			writing.firePreGenerate(shopModel, false);
			lines.add("resource monitoring while generating " + ResourcesUiBridgePlugin.getDefault().isResourceMonitoringEnabled());
			writing.firePostGenerateFiles(shopModel, false, Collections.emptySet());
			lines.add("resource monitoring after " + ResourcesUiBridgePlugin.getDefault().isResourceMonitoringEnabled());

			// the model generated a second time, after Order got an attribute: the element's "Navigate
			// To" menu opens its new range, and the editor's menu on the attribute's range has its targets
			org.eclipse.uml2.uml.Class order = (org.eclipse.uml2.uml.Class) shopModel.getOwnedMember("Order");
			TransactionUtils.executeRunnable(() -> order.createOwnedAttribute("next", order), "Add attribute");
			UmlLabPlugin.getInstance().getManagerService().saveModel(shopModel, new NullProgressMonitor());
			generate();
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			CommonNavigator explorer = (CommonNavigator) page.showView("com.velmetia.umllab.views.treeview");
			explorer.getCommonViewer().setSelection(new StructuredSelection(order), true);
			lines.add("generated again, navigate to " + navigateTo(explorer.getCommonViewer().getControl(), "Source"));
			ITextEditor editor = (ITextEditor) page.getActiveEditor();
			ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			String text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			editor.selectAndReveal(text.indexOf("next"), 0);
			lines.add("editor " + selection.getOffset() + " " + selection.getLength() + " of " + text.replace("\n", "|") + " navigate to "
					+ navigateTo((Control) editor.getAdapter(Control.class), "none"));

			// a third time, after an attribute was added before next, so that next's code moved: next's
			// menu opens its current range, and the editor's selection in the new attribute leads to it alone
			TransactionUtils.executeRunnable(() -> order.getOwnedAttributes().move(0, order.createOwnedAttribute("first", order)), "Add attribute");
			UmlLabPlugin.getInstance().getManagerService().saveModel(shopModel, new NullProgressMonitor());
			generate();
			explorer = (CommonNavigator) page.showView("com.velmetia.umllab.views.treeview");
			explorer.getCommonViewer().setSelection(new StructuredSelection(order.getOwnedAttribute("next", null)), true);
			navigateTo(explorer.getCommonViewer().getControl(), "Source");
			editor = (ITextEditor) page.getActiveEditor();
			selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			editor.selectAndReveal(text.indexOf("first"), 0);
			LinkStore store = ((LinkingFacadeImpl) LinkingPlugin.getInstance().getFacade()).getStore(shopModel.eResource());
			lines.add("next " + text.substring(selection.getOffset(), selection.getOffset() + selection.getLength()).replace("\n", "|") + " back from first "
					+ store.getLinkedTuplesInCategory(LinkingPlugin.getInstance().getFacade().resolveEnd(editor.getSelectionProvider().getSelection()), ElementType.MODEL));
			finish();
		} catch (Throwable t) {
			failed(t);
		}
	}

	private void failed(Throwable t) {
		lines.add("failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
		finish();
	}

	private void finish() {
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
