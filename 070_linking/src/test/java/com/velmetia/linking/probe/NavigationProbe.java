package com.velmetia.linking.probe;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.linking.LinkStore;
import com.velmetia.obf.linking.LinkingFacadeImpl;
import com.velmetia.obf.search.ReferenceSearchQuery;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by NavigationIT, it navigates as the program's
 * "Navigate To" menu does: it closes the dialog that an unlicensed start opens, opens the project
 * "shop", loads shop.uml through the model manager, resolves its class shop::Order through the
 * registered link providers, links it to the range of the class in src/shop/Order.java, hands the
 * element's linked ends to the facade, which opens them through the registered navigation provider,
 * resolves the editor's selection back, and runs the element's reference search ("Find Linked
 * Elements"). It writes what it saw, then "done", to probe.txt in the workspace.
 */
public class NavigationProbe implements BundleActivator {

	private static final String SOURCE = "/shop/src/shop/Order.java";

	private final List<String> lines = new ArrayList<>();

	private Path out;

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
			Package shopModel = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			Resource model = shopModel.eResource();
			NamedElement order = shopModel.getOwnedMember("Order");

			// the model element, as the registered link providers resolve it
			LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
			LinkEnd element = facade.resolveEnd(order);
			lines.add("element " + element);

			// the range of the class in its source file, linked to the element
			IFile file = project.getFile("src/shop/Order.java");
			String text = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
			int start = text.indexOf("public class Order");
			LinkEnd range = facade.createRangeEnd(model, ElementType.SOURCE, SOURCE, start, text.lastIndexOf('}') + 1);
			facade.createLink(model, element, range);

			// the element leads to the range (the "Navigate To" menu's targets), which the facade opens
			// through the navigation provider of its category
			for (LinkEnd target : facade.getLinkedEnds(element)) {
				lines.add("target " + target);
				facade.removeEnd(target);
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart editor = page.getActiveEditor();
			ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
			lines.add("editor " + editor.getEditorInput().getName() + " " + (selection.getOffset() - start) + " "
					+ selection.getLength() + " of " + text.length());

			// and the selection in the editor leads back to the element
			LinkEnd caret = facade.resolveEnd(selection);
			LinkStore store = ((LinkingFacadeImpl) facade).getStore(model);
			Collection<LinkEnd> back = store.getLinkedTuplesInCategory(caret, ElementType.MODEL);
			lines.add("back " + back);

			lines.add("template editor " + (PlatformUI.getWorkbench().getEditorRegistry()
					.findEditor("org.eclipse.xpand.editor.XpandEditorReadonly") != null));

			// the reference search of the element, shown by its page in the Search view once the
			// page has taken the result
			NewSearchUI.runQueryInForeground(null, new ReferenceSearchQuery(element));
			display.asyncExec(this::readSearch);
		} catch (Throwable t) {
			failed(t);
		}
	}

	private void readSearch() {
		try {
			Tree tree = (Tree) NewSearchUI.getSearchResultView().getActivePage().getControl();
			lines.add("search " + NewSearchUI.getSearchResultView().getActivePage().getLabel());
			for (TreeItem type : tree.getItems())
				for (TreeItem path : type.getItems())
					for (TreeItem found : path.getItems())
						lines.add("  " + type.getText() + " > " + path.getText() + " > " + found.getText());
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
