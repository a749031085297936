package com.velmetia.codegen.tests;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.obf.codegen.CodeGenDispatcher;
import com.velmetia.obf.codegen.CodeGenPlugin;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.codegen.operations.SetCodegenDirectoryOperation;
import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.emf.util.ExtensionLoader;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.outlet.OutletCallback;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.xpand.XpandEngine;
import com.velmetia.codegen.filter.GeneratorSelection;
import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.codegen.roundtrip.GenerationStrategy;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.generator.SaveOnCloseHandler;
import com.velmetia.obf.mode.CodeGeneratorMode;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.codegen.util.LineEndings;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.layout.LayoutProvider;
import com.velmetia.obf.xpand.XpandHandler;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.parser.XpandParseFacade;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.ExecutionContextImpl;
import org.eclipse.xtend.expression.Variable;

/**
 * Run by GenerateJavaIT inside the assembled program, from a bundle of the tests: generates Java
 * from a model as the generator does behind the licence checks of the API, the round-trip assurer
 * and the round-trip generator (each refuses without a licence): the providers' templates are
 * loaded into the registry, and the Xpand engine expands the entry template of "java". Arguments:
 * "workspace" (the model lies in a workspace project and names the target folder /shop/src),
 * "unset" (the model lies in that project and names no target folder) or
 * the path of a model file outside the workspace, which names no target folder, or "save": the
 * model is saved through the model manager, whose save runs the code-on-save handler; behind
 * its licence checks the handler's generation writes the files, and again after a change is saved;
 * or "stored": a code result stored in the output is written (see writeStoredCodeResult), or
 * "skipped": loop values that the layout lacks are written (see writeSkippedValue), or "rerun": a
 * template runs again after a cancelled run and a reset (see rerunAfterReset).
 */
public class GenerateJavaApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String where = ((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))[0];
		if ("stored".equals(where)) {
			return writeStoredCodeResult();
		}
		if ("skipped".equals(where)) {
			return writeSkippedValue();
		}
		if ("rerun".equals(where)) {
			return rerunAfterReset();
		}
		URI uri;
		if ("workspace".equals(where) || "save".equals(where) || "unset".equals(where) || "pantry".equals(where)) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			project.create(null);
			project.open(null);
			uri = URI.createPlatformResourceURI("/shop/shop.uml", true);
		} else {
			uri = URI.createFileURI(where);
		}
		Resource resource = new ResourceSetImpl().createResource(uri);
		Model model = "pantry".equals(where) ? createPantry() : createModel();
		resource.getContents().add(model);
		if ("save".equals(where)) {
			resource.save(null);
			return saveThroughTheModelManager(uri);
		}
		if ("workspace".equals(where) || "pantry".equals(where)) {
			// the target folder, as the code generation section of the properties sets it
			OperationExecutor operations = OperationExecutor.getInstance();
			operations.runOperation(operations.createOperation(new SetCodegenDirectoryOperation.SetCodegenDirectoryParameters(model,
					new Path("/shop/src"))), new NullProgressMonitor(), null);
		}
		resource.save(null);

		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());
		XpandEngine engine = OawPlugin.getInstance().getCore();
		String entry = engine.getResourceManager().getEntryTemplate("java");
		System.out.println("entry template: " + entry);
		if (entry == null) {
			return IApplication.EXIT_OK;
		}
		GenerationResult result = engine.generate(entry, "java", new GenerationTarget(model, true, null),
				Collections.<String, OutletCallback>emptyMap(), new NullProgressMonitor(), ErrorReporter.getDefault());
		System.out.println("generated files: " + result.getFiles().size());
		if ("workspace".equals(where)) {
			saveCodeDetails(model);
		}
		return IApplication.EXIT_OK;
	}

	/**
	 * The code writing information saved after the model, as the save participant does behind
	 * its licence check: the listeners that the generator's plug-in reads are told, among them the
	 * one that stores the layout of the generated code and copies it beside the model, as the
	 * model asks.
	 */
	private static void saveCodeDetails(Model model) throws InterruptedException {
		StringBuilder listeners = new StringBuilder();
		for (Object listener : ExtensionLoader.listExtensions("com.velmetia.codegen.informationRestoredListener",
				CodeWritingManager.CodeWritingListener.class)) {
			listeners.append(' ').append(listener.getClass().getSimpleName());
		}
		System.out.println("code writing listeners:" + listeners);
		CodeDetailsFiles.setCopyCodeDetails(model, true);
		CodegenPlugin.getDefault().getCodeWritingManager().saveInfos(model);
		// the copy beside the model is made by a job of its own
		for (org.eclipse.core.runtime.jobs.Job job : org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)) {
			if ("Copy Code Details".equals(job.getName())) {
				job.join();
			}
		}
		System.out.println("code details: " + CodeDetailsFiles.getCodeDetailsFile(model).exists());
	}

	public void stop() {
	}

	/**
	 * A code result stored under a global variable of the generator's output, with the region of
	 * its element, is written by an expression that reads that variable, while a layout preserver
	 * renders the text with a blank in front: prints the element's region in the file.
	 */
	private static Object writeStoredCodeResult() throws Exception {
		org.eclipse.uml2.uml.Package pkg = UMLFactory.eINSTANCE.createPackage();
		org.eclipse.uml2.uml.Class type = pkg.createOwnedClass("C", false);
		new ResourceImpl(URI.createURI("stored.uml")).getContents().add(pkg);
		Object node = Proxy.newProxyInstance(GenerateJavaApplication.class.getClassLoader(), new Class<?>[] { LayoutNode.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
		// every element has the one layout node
		Object preserver = Proxy.newProxyInstance(GenerateJavaApplication.class.getClassLoader(),
				new Class<?>[] { XpandHandler.class, LayoutHandler.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getTarget" -> node;
					case "resolveTarget" -> args[1];
					case "renderOutput" -> " " + args[2];
					case "getSourceLocation" -> LineEndings.LineSeparator.LF;
					case "isTracking" -> false;
					default -> null;
				});
		LayoutProvider<?> handlers = CodegenPlugin.getDefault().getResourceHandler();
		CodegenPlugin.getDefault().setResourceHandler(() -> (LayoutHandler<Object>) preserver);
		WhitespacePreservingOutput output;
		try {
			GenerationTarget target = new GenerationTarget(type, true, null);
			target.setOutputLayout(new LineEndings());
			output = new WhitespacePreservingOutput(target, ErrorReporter.getDefault());
		} finally {
			CodegenPlugin.getDefault().setResourceHandler(handlers);
		}
		output.addOutlet(new Outlet(Files.createTempDirectory("stored").toString()));
		Definition definition = (Definition) XpandParseFacade.file(new StringReader(
				"\u00abDEFINE d FOR Object\u00bb\u00abgetGlobalVar(\"k\", this)\u00bb\u00abENDDEFINE\u00bb"), "T.xpt").getDefinitions()[0];
		Statement statement = Arrays.stream(definition.getBody()).filter(ExpressionStatement.class::isInstance).findFirst().get();
		ExecutionContext ctx = new ExecutionContextImpl().cloneWithVariable(new Variable("this", type));
		output.pre(definition, ctx);
		output.openFile("C.java", null);
		// "abc" with its element's region [0, 3), written as " abc"
		output.storeGlobalVar("k", new FileCodeResult("abc", null, Arrays.asList(new ElementRange(0, 3, type))));
		output.pre(statement, ctx);
		output.write("abc");
		ElementRange region = output.getPositions(output.current()).get(0);
		System.out.println("stored code region: " + region.getStart() + ", " + region.getEnd());
		return IApplication.EXIT_OK;
	}

	/**
	 * An output for a class in a resource, whose layout preserver tracks loop values, with lists
	 * that hold none, and gives every element one layout node, inlined where inlined[0] is set.
	 */
	private static WhitespacePreservingOutput trackingOutput(org.eclipse.uml2.uml.Class type, boolean[] inlined) throws Exception {
		new ResourceImpl(URI.createURI("tracked.uml")).getContents().add(type);
		Object node = Proxy.newProxyInstance(GenerateJavaApplication.class.getClassLoader(), new Class<?>[] { LayoutNode.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "isInlined" -> inlined[0];
					default -> null;
				});
		Object preserver = Proxy.newProxyInstance(GenerateJavaApplication.class.getClassLoader(),
				new Class<?>[] { XpandHandler.class, LayoutHandler.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getTarget" -> node;
					case "resolveTarget" -> args[1];
					case "getSourceLocation" -> LineEndings.LineSeparator.LF;
					case "isTracking" -> true;
					case "collectValues" -> new java.util.ArrayList<Object>();
					default -> null;
				});
		LayoutProvider<?> handlers = CodegenPlugin.getDefault().getResourceHandler();
		CodegenPlugin.getDefault().setResourceHandler(() -> (LayoutHandler<Object>) preserver);
		try {
			GenerationTarget target = new GenerationTarget(type, true, null);
			target.setOutputLayout(new LineEndings());
			WhitespacePreservingOutput output = new WhitespacePreservingOutput(target, ErrorReporter.getDefault());
			output.addOutlet(new Outlet(Files.createTempDirectory("tracked").toString()));
			return output;
		} finally {
			CodegenPlugin.getDefault().setResourceHandler(handlers);
		}
	}

	/**
	 * Two values of a loop that its tracked list lacks write text, the first plain, the second a
	 * code result stored in the output; the output leaves both out: prints the file's text and its
	 * number of regions.
	 */
	private static Object writeSkippedValue() throws Exception {
		org.eclipse.uml2.uml.Class type = UMLFactory.eINSTANCE.createClass();
		WhitespacePreservingOutput output = trackingOutput(type, new boolean[1]);
		Definition definition = (Definition) XpandParseFacade.file(new StringReader("\u00abDEFINE d FOR Object\u00bb"
				+ "\u00abFOREACH {1, 2} AS e\u00bb\u00abgetGlobalVar(\"k\", this)\u00bb\u00abENDFOREACH\u00bb\u00abENDDEFINE\u00bb"), "T.xpt").getDefinitions()[0];
		ForEachStatement loop = (ForEachStatement) Arrays.stream(definition.getBody()).filter(ForEachStatement.class::isInstance).findFirst().get();
		ExecutionContext ctx = new ExecutionContextImpl().cloneWithVariable(new Variable("this", type));
		output.pre(definition, ctx);
		output.openFile("C.java", null);
		output.pre(loop, ctx);
		for (int value = 1; value <= 2; value++) {
			if (value == 2)
				output.storeGlobalVar("k", new FileCodeResult("abc", null, Arrays.asList(new ElementRange(0, 3, type))));
			output.pre(loop.getBody()[0], ctx.cloneWithVariable(new Variable("e", value)));
			output.pre(loop.getBody()[1], ctx);
			output.write("abc");
		}
		System.out.println("skipped values: \"" + output.current().getBuffer() + "\", regions: " + output.getPositions(output.current()).size());
		return IApplication.EXIT_OK;
	}

	/**
	 * A run cancelled inside a foreach expand that its layout does not inline (post pops nothing),
	 * the output reset, and the template run again where the layout inlines the expand, whose
	 * definition then writes: prints the file's number of regions.
	 */
	private static Object rerunAfterReset() throws Exception {
		org.eclipse.uml2.uml.Class type = UMLFactory.eINSTANCE.createClass();
		boolean[] inlined = new boolean[1];
		WhitespacePreservingOutput output = trackingOutput(type, inlined);
		Definition[] ds = Arrays.stream(XpandParseFacade.file(new StringReader("\u00abDEFINE d FOR Object\u00bb\u00abEXPAND e FOREACH {1}\u00bb"
				+ "\u00abENDDEFINE\u00bb\u00abDEFINE e FOR Object\u00bbx\u00abENDDEFINE\u00bb"), "T.xpt").getDefinitions()).toArray(Definition[]::new);
		ExpandStatement expand = (ExpandStatement) Arrays.stream(ds[0].getBody()).filter(ExpandStatement.class::isInstance).findFirst().get();
		ExecutionContext ctx = new ExecutionContextImpl().cloneWithVariable(new Variable("this", type));
		output.pre(ds[0], ctx);
		output.pre(expand, ctx);
		output.pre(ds[1], ctx);
		output.reset();
		inlined[0] = true;
		output.pre(ds[0], ctx);
		output.openFile("C.java", null);
		output.pre(expand, ctx);
		output.pre(ds[1], ctx);
		output.post(ds[1], ctx, null);
		output.post(expand, ctx, null);
		output.write("y");
		List<ElementRange> regions = output.getPositions(output.current());
		System.out.println("regions after the rerun: " + (regions == null ? 0 : regions.size()));
		return IApplication.EXIT_OK;
	}

	/**
	 * Saves the model, with its target folder and code generation on save set, as the editors do;
	 * then takes the handler's path behind its licence check: the generator chosen for the model,
	 * whether it generates on save, and its run.
	 */
	private Object saveThroughTheModelManager(URI uri) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		new ProjectScope(project).getNode(CodeGenPlugin.PLUGIN_ID).putBoolean(CodeGenSettings.GENERATE_ON_SAVE_KEY, true);
		ModelSet models = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService();
		org.eclipse.uml2.uml.Package model = models.getOrLoadModel(uri.toString(), new NullProgressMonitor());
		OperationExecutor operations = OperationExecutor.getInstance();
		operations.runOperation(operations.createOperation(new SetCodegenDirectoryOperation.SetCodegenDirectoryParameters(model,
				new Path("/shop/src"))), new NullProgressMonitor(), null);
		models.saveModel(model, new NullProgressMonitor());
		StringBuilder participants = new StringBuilder();
		for (SaveParticipant p : SaveParticipant.getSaveListeners(model.eResource())) {
			participants.append(' ').append(p.getClass().getSimpleName());
		}
		System.out.println("save participants:" + participants);
		System.out.println("files after saving: " + Files.walk(Paths.get(project.getLocationURI())).filter(f -> f.toString().endsWith(".java")).count());
		System.out.println("generator on save: " + CodeGenSettings.getGenerator(model).getClass().getSimpleName());
		System.out.println("generates on save: " + CodeGenDispatcher.getInstance().canGenerate(new NullProgressMonitor(), null, model));
		IStatus status = CodeGenDispatcher.getInstance().generate(model, false, new NullProgressMonitor(), null);
		Throwable cause = status.getException();
		while (cause != null && cause.getCause() != null) {
			cause = cause.getCause();
		}
		System.out.println("generation: " + (cause == null ? status.getMessage() : cause.getMessage()));
		// behind the checks: the handler's generation, then a changed model saved and generated again
		regenerate(model);
		System.out.println("after saving:\n" + Files.readString(Paths.get(project.getFile("src/orders/Order.java").getLocationURI())));
		// an attribute added in a write transaction of the models' editing domain
		TransactionUtils.executeRunnable(() -> ((org.eclipse.uml2.uml.Class) model.getNestedPackage("orders").getOwnedType("Order"))
				.createOwnedAttribute("note", model.getOwnedType("String")), "Add attribute");
		models.saveModel(model, new NullProgressMonitor());
		regenerate(model);
		System.out.println("after saving again:\n" + Files.readString(Paths.get(project.getFile("src/orders/Order.java").getLocationURI())));
		return IApplication.EXIT_OK;
	}

	/**
	 * What the code-on-save handler's generation does behind the licence checks of the round-trip
	 * assurer and of the generator: in the handler's mode, the generated text goes to the
	 * assurer's difference manager, whose change is then applied to the files. Returns the
	 * generation's result (ReverseEngineerIT's probe runs it too).
	 */
	public static GenerationResult regenerate(org.eclipse.uml2.uml.Package model) {
		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());
		GenerationStrategy strategy = CodegenPlugin.getDefault().getFrontend();
		CodeGeneratorMode mode = new CodeGeneratorMode(null);
		DifferenceManager differences = new DifferenceManager(mode, strategy);
		differences.setExcludedFiles(CodegenPlugin.getDefault().getCodeWritingManager().getFiles(model));
		differences.scanPackage(model, strategy);
		GenerationTarget target = new GenerationTarget(model, true, new ChangeTracker(false));
		target.setOutputFormat(GeneratorSelection.DEFAULT);
		target.setPath(mode.getTargetPath());
		XpandEngine engine = OawPlugin.getInstance().getCore();
		GenerationResult result = engine.generate(engine.getResourceManager().getEntryTemplate("java"), "java", target,
				Collections.<String, OutletCallback>singletonMap(XpandEngine.DEFAULT_OUTLET_NAME,
						new SaveOnCloseHandler(differences, new NullProgressMonitor(), ErrorReporter.getDefault())),
				new NullProgressMonitor(), ErrorReporter.getDefault());
		differences.getComparisonStrategy().createRunnable(model, differences, List.of(result), new NullProgressMonitor());
		return result;
	}

	/**
	 * Two packages below pantry: flour's Sack, whose operations return an Integer, many Shelves and
	 * many Integers, and shelves' Shelf
	 * with an attribute typed by Sack and a list of them, an operation whose parameter has no type (as
	 * the diagram's parameter tool makes it) and a class nested in it (as the diagram's containment
	 * tool nests it).
	 */
	static Model createPantry() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		PrimitiveType integer = model.createOwnedPrimitiveType("Integer");
		org.eclipse.uml2.uml.Package pantry = model.createNestedPackage("pantry");
		org.eclipse.uml2.uml.Class sack = pantry.createNestedPackage("flour").createOwnedClass("Sack", false);
		sack.createOwnedOperation("weigh", null, null, integer);
		org.eclipse.uml2.uml.Class shelf = pantry.createNestedPackage("shelves").createOwnedClass("Shelf", false);
		shelf.createOwnedAttribute("sack", sack);
		shelf.createOwnedAttribute("spares", sack, 0, -1);
		shelf.createOwnedOperation("ripen", null, null).createOwnedParameter("days", null);
		shelf.createNestedClassifier("Board", org.eclipse.uml2.uml.UMLPackage.Literals.CLASS);
		sack.createOwnedOperation("shelves", null, null, shelf).getReturnResult().setUpper(-1);
		sack.createOwnedOperation("counts", null, null, integer).getReturnResult().setUpper(-1);
		return model;
	}

	/**
	 * A package with a class of two typed attributes and an operation with a parameter, an
	 * interface the class implements and an enumeration.
	 */
	static Model createModel() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		PrimitiveType string = model.createOwnedPrimitiveType("String");
		PrimitiveType integer = model.createOwnedPrimitiveType("Integer");
		org.eclipse.uml2.uml.Package orders = model.createNestedPackage("orders");
		Interface priced = orders.createOwnedInterface("Priced");
		priced.createOwnedOperation("price", null, null, integer);
		org.eclipse.uml2.uml.Class order = orders.createOwnedClass("Order", false);
		order.createOwnedAttribute("customer", string);
		order.createOwnedAttribute("amount", integer);
		order.createOwnedOperation("ship", new BasicEList<String>(List.of("address")), new BasicEList<Type>(List.of(string)));
		order.createInterfaceRealization("priced", priced);
		Enumeration state = orders.createOwnedEnumeration("State");
		state.createOwnedLiteral("OPEN");
		state.createOwnedLiteral("SHIPPED");
		return model;
	}
}
