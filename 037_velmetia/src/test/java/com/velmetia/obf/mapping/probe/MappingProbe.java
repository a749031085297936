package com.velmetia.obf.mapping.probe;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.obf.mapping.PackageMapper2;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ClassDiagramMappingIT. In the program's editing
 * domain it makes a model of two classes (one with an attribute and an operation) and an
 * association between them, and a class diagram of that model as the class diagram wizard writes
 * it; it builds the diagram's mapper as the diagram editor does (MappingPlugin.createMapper with
 * the class diagram's kind, the plug-in's class loaded as the editor's plug-in loads it) and maps
 * the two classes. It writes the diagram's nodes and edges, then "done", to probe.txt in the
 * workspace.
 */
public class MappingProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) {
		Thread thread = new Thread(this::run, "mapping probe");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		Platform.addLogListener((status, plugin) -> {
			lines.add("log: " + status);
			if (status.getException() != null)
				for (StackTraceElement e : status.getException().getStackTrace())
					lines.add("  at " + e);
		});
		try {
			Object result = TransactionUtils.executeRunnable(this::map, "mapping probe").getException();
			if (result != null)
				lines.add("transaction: " + result);
		} catch (Throwable t) {
			fail(t);
		}
		lines.add("done");
		try {
			Files.write(Paths.get(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void map() {
		try {
			ResourceSet resources = TransactionUtils.getEditingDomain().getResourceSet();
			Model model = UMLFactory.eINSTANCE.createModel();
			model.setName("shop");
			resources.createResource(URI.createURI("probe:/shop.uml")).getContents().add(model);
			org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
			org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
			order.createOwnedAttribute("number", null);
			org.eclipse.uml2.uml.Operation total = order.createOwnedOperation("total", null, null);
			org.eclipse.uml2.uml.LiteralString discount = (org.eclipse.uml2.uml.LiteralString) total.createOwnedParameter("discount", null)
					.createDefaultValue(null, null, org.eclipse.uml2.uml.UMLPackage.Literals.LITERAL_STRING);
			discount.setValue("0");
			total.createOwnedParameter("result", null).setDirection(org.eclipse.uml2.uml.ParameterDirectionKind.RETURN_LITERAL);
			order.createAssociation(true, AggregationKind.NONE_LITERAL, "customer", 1, 1, customer, false, AggregationKind.NONE_LITERAL,
					"orders", 0, -1);

			DiagramGraph diagram = ClassifierFactory.eINSTANCE.createRealization();
			diagram.setModelElement(model);
			resources.createResource(URI.createURI("probe:/shop.umlcd")).getContents().add(diagram);

			// the plug-in's class as the diagram editor's plug-in sees it, through the plug-ins it requires
			Class<?> plugin = Platform.getBundle("com.velmetia.diagrams.editor").loadClass("com.velmetia.diagrams.MappingPlugin");
			Object mapping = plugin.getMethod("getDefault").invoke(null);
			lines.add("mapping plug-in started: " + (mapping != null));
			DiagramMapper mapper = (DiagramMapper) plugin.getMethod("createMapper", String.class, DiagramGraph.class).invoke(mapping,
					"com.velmetia.diagrams.classdiagram", diagram);
			mapper.getOrCreateElement(order, diagram);
			mapper.getOrCreateElement(customer, diagram);
			mapper.process();

			for (DiagramNode node : diagram.getNodes()) {
				String line = "node " + node.eClass().getName() + " " + name(node.getModelElement());
				if (node instanceof Classifier2 c)
					line += " attributes " + c.getOwnedAttributes().stream().map(a -> name(a.getModelElement())).toList() + " operations "
							+ c.getOwnedOperations().stream().map(o -> name(o.getModelElement())).toList();
				lines.add(line);
			}
			lines.add("parameters of total: " + parameters(diagram));
			discount.setValue("5"); // the default value's text changes; the parameter itself reports nothing
			mapper.process();
			lines.add("default changed: " + parameters(diagram));
			for (EdgeElement edge : diagram.getEdges()) {
				String line = "edge " + edge.eClass().getName() + " " + edge.getModelElement().eClass().getName();
				if (edge instanceof AssociationEndPair pair)
					line += " from " + name(pair.getSource() == null ? null : pair.getSource().getModelElement()) + " to "
							+ name(pair.getTarget() == null ? null : pair.getTarget().getModelElement()) + " ends "
							+ name(pair.getSourceEnd() == null ? null : pair.getSourceEnd().getModelElement()) + ", "
							+ name(pair.getTargetEnd() == null ? null : pair.getTargetEnd().getModelElement());
				lines.add(line);
			}
			// a package's members mapped into its package node (PackageMapper2, which no mapping rule names)
			org.eclipse.uml2.uml.Package sales = model.createNestedPackage("sales");
			org.eclipse.uml2.uml.Class invoice = sales.createOwnedClass("Invoice", false);
			Object salesNode = mapper.getOrCreateElement(sales, diagram);
			mapper.process();
			new PackageMapper2().apply(new VisualElementAdapter(mapper, invoice, (EObject) salesNode, diagram, null));
			lines.add("package node " + (salesNode instanceof com.velmetia.uml.diagrams.classifier.Package node
					? name(node.getModelElement()) + " owns " + node.getOwnedTypes().stream().map(t -> name(t.getModelElement())).toList()
					: String.valueOf(salesNode)));
			// a shown class nested in another: the outer class's node holds it by a containment edge (GeneralizationRefresher)
			org.eclipse.uml2.uml.Class line = model.createOwnedClass("Line", false);
			mapper.getOrCreateElement(line, diagram);
			mapper.process();
			order.getNestedClassifiers().add(line);
			mapper.process();
			lines.add("Order contains " + ((Classifier2) mapper.getMapped(order, Classifier2.class)).getContainments().stream()
					.map(c -> name(c.getContainedItem().getModelElement())).toList());
			mapper.dispose();
		} catch (Throwable t) {
			fail(t);
		}
	}

	/** The parameter rows of the mapped operations, each with its default value. */
	private static List<String> parameters(DiagramGraph diagram) {
		List<String> rows = new ArrayList<>();
		for (DiagramNode node : diagram.getNodes())
			if (node instanceof Classifier2 c)
				c.getOwnedOperations().forEach(o -> o.getParameters().forEach(p -> rows.add(name(p.getModelElement()) + " = " + p.getDefaultValue())));
		return rows;
	}

	private static String name(EObject element) {
		return element instanceof NamedElement named ? named.getName() : String.valueOf(element);
	}

	private void fail(Throwable t) {
		lines.add("failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
		if (t.getCause() != null)
			fail(t.getCause());
	}
}
