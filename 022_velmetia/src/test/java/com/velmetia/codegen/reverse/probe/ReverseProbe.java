package com.velmetia.codegen.reverse.probe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.ReverseProvider;
import com.velmetia.codegen.operations.SetTargetLanguagesOperation;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.codegen.operations.SetCodegenDirectoryOperation;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.codegen.tests.GenerateJavaApplication;
import com.velmetia.codegen.reverse.api.ReverseEngineeringApi;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.generator.RoundtripGenerator;
import com.velmetia.obf.outlet.OutletCallback;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;

import com.velmetia.ast.ExpressionVariable;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.constraints.ResourceCollector;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.queue.ScopeKind;
import com.velmetia.obf.queue.StrategyFactory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.result.EngineResultNode;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.roundtrip.MemoryPressureMonitor;
import com.velmetia.obf.roundtrip.ModelUpdateJob;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.util.ContentEntry;
import com.velmetia.presenter.FilterMode;
import com.velmetia.presenter.NodeElementSource;
import com.velmetia.presenter.TreeModel2;
import com.velmetia.obf.action.SortResultsAction;
import com.velmetia.obf.display.ResultsPane;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.tree.sorting.SortByLengthComparator;

import java.io.ByteArrayInputStream;
import java.util.Comparator;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ReverseEngineerIT, it reverse engineers the source
 * folder of project "shop" into shop.uml through the reverse engineering API: it closes the dialog
 * that an unlicensed start opens, opens the project, hands model file and source folder to the API
 * in a job (after a text file that the API refuses as a model), reads the files that the program's
 * feedback dialog then lists as not understood, and writes how the calls ended, those files, how
 * the model update jobs that follow the parses ended, the template language provider with the
 * layout handler it gives the model update, the templates of the reverse template set (name,
 * language, translated or not), the model's members and the parser's Java target
 * language, what the parse behind the licence check gives and, where the project holds
 * roundtrip.txt (Customer.java's text after a change), the round trip behind the checks, where it
 * holds single.txt, the generation and parse after lists made single in the model, then "done", to
 * probe.txt in the workspace.
 */
public class ReverseProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Path out;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::closeDialogs);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void closeDialogs() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : display.getShells())
			if (shell != window && shell.isVisible())
				shell.close();
		new Job("reverse probe") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				reverse();
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private void reverse() {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			try {
				ReverseEngineeringApi.INSTANCE.reverseEngineer(project.getFile("notes.txt"), new NullProgressMonitor(),
						project.getFolder("src"));
				lines.add("not a model: accepted");
			} catch (IllegalArgumentException e) {
				lines.add("not a model: " + e.getMessage());
			}
			List<String> updates = new CopyOnWriteArrayList<>();
			Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getJob().getName().equals("Updating Model"))
						updates.add("model update " + (event.getResult().isOK() ? "ok" : event.getResult()));
				}
			});
			try {
				ReverseEngineeringApi.INSTANCE.reverseEngineer(project.getFile("shop.uml"), new NullProgressMonitor(),
						project.getFolder("src"));
				lines.add("reverse engineered");
			} catch (RuntimeException e) {
				lines.add("failed: " + e);
			}
			Display display = PlatformUI.getWorkbench().getDisplay();
			for (int i = 0; i < 60 && lines.stream().noneMatch(l -> l.endsWith(".java]")); i++) {
				Thread.sleep(500);
				display.syncExec(this::readFailedFiles);
			}
			for (int i = 0; i < 60 && updates.isEmpty(); i++)
				Thread.sleep(500);
			lines.addAll(updates);
			// the template language provider, which gives the model update its layout handler
			ReverseProvider<?> provider = ReversePlugin.getInstance().getTemplateLanguageProvider();
			lines.add("template language " + provider.getName() + " layout handler "
					+ CodegenPlugin.getDefault().getResourceHandler().getLayoutHandler().getClass().getSimpleName());
			// the reverse template set: the generator's entry templates, as the template update tells it
			for (Template template : ReversePlugin.getInstance().getReverseTemplateSetCache().getTemplates())
				lines.add("reverse template " + template.getName() + " " + template.getTargetLanguage().getName()
						+ " layout " + (template.getLayout() != null));
			Package model = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			List<String> members = new ArrayList<>();
			for (NamedElement member : model.getMembers())
				members.add(member.getName());
			lines.add("model " + model.getName() + " " + members);
			TargetLanguage java = ReversePlugin.getInstance().getValueAccessor("java");
			List<String> comments = new ArrayList<>();
			for (BlockDefinition block : java.getCommentBlocks())
				comments.add(block.start);
			lines.add("target language " + java.getName() + " configured " + java.isConfigured() + " comments " + comments
					+ " split " + java.getWhitespace().split("a/*b*/"));
			// as the reverse wizard's model creation does: the model's target languages, which the code
			// generation profile holds
			IStatus languages = OperationExecutor.getInstance().runOperation(
					new SetTargetLanguagesOperation.SetTargetLanguagesParameters(model, List.of("java")), new NullProgressMonitor(), null);
			lines.add("target languages " + languages.isOK() + " profile " + (model.getAppliedProfile("UMLLabProfile") != null));
			parseBehindLicenceCheck(sourceFiles(project), model);
			if (project.getFile("regenerated.txt").exists())
				regenerateAndParse(project, model);
			if (project.getFile("roundtrip.txt").exists())
				roundTrip(project, model);
			if (project.getFile("removed.txt").exists())
				removeMembers(project, model);
			if (project.getFile("single.txt").exists())
				makeSingle(project, model);
		} catch (Throwable t) {
			lines.add("probe failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The parse behind the round-trip licence check: for each source file what a parse job does
	 * (its container on the reverse template set), then the parser's parse from the line after its
	 * licence check on (the queue seeded with the entry templates, the parse loop); the results go
	 * to the model update job of a round trip, as a parse job leaves them with debug information
	 * kept. Writes each parse's time and outcome and how the result viewer reads it, how the model update
	 * ended and the model's members, and returns what it wrote (the reverse wizard's probe runs it
	 * on the wizard's checked files).
	 */
	public List<String> parseBehindLicenceCheck(List<FileModel> files, Package model) throws Exception {
		ReverseFrontendParser parser = ReversePlugin.getInstance().getOperationRunner();
		for (Template template : ReversePlugin.getInstance().getReverseTemplateSetCache().getEntryTemplates())
			lines.add("entry template " + template.getName() + " file nodes " + template.getAnnotations().size());
		Method attachFragment = ReverseFrontendParser.class.getDeclaredMethod("attachFragment", ParseNode.class);
		Method parseLoop = ReverseFrontendParser.class.getDeclaredMethod("parseLoop", DefaultResultContainer.class, Map.class,
				SubMonitor.class, ErrorReporter.class);
		attachFragment.setAccessible(true);
		parseLoop.setAccessible(true);
		List<Map.Entry<TextSource, FrontendResult>> entries = new ArrayList<>();
		for (FileModel file : files)
			entries.add(new ContentEntry<TextSource, FrontendResult>(new TextSource(file), null));
		MemoryPressureMonitor queue = new MemoryPressureMonitor(entries);
		ErrorReporter reporter = ErrorReporter.create();
		for (Map.Entry<TextSource, FrontendResult> entry; (entry = queue.next()) != null;) {
			TextSource source = entry.getKey();
			DefaultResultContainer container = new DefaultResultContainer(false, true, false,
					ReversePlugin.getInstance().getModelPreferences(model));
			container.setSource(ReversePlugin.getInstance().getReverseTemplateSetCache());
			try {
				container.setTarget(source);
				ParseQueue order = new StrategyFactory().create(ScopeKind.ALL_BUT_LEGACY);
				container.setTarget(order);
				for (Template template : container.getScope().getEntryTemplates()) {
					if (template.getAnnotations().isEmpty()) {
						ParseNode node = order.createElement(container, template, source, reporter);
						node.setHandler(template.getLayout());
						order.enqueue(node);
					} else
						for (ExpressionVariable variable : template.getAnnotations()) {
							ParseNode node = order.createElement(container, variable.findLanguage(), source, reporter);
							node.setHandler(variable);
							attachFragment.invoke(parser, node);
							node.getToken().setVisible(false);
							order.enqueue(node);
						}
				}
				long begun = System.nanoTime();
				parseLoop.invoke(parser, container, ReversePreferences.readPriorities(container.getPreferences()),
						SubMonitor.convert(new NullProgressMonitor()), reporter);
				lines.add("parse time " + source.getName() + " " + (System.nanoTime() - begun) / 1000000);
				lines.add("parse " + source.getName() + " match " + container.isMatch() + " complete " + container.isComplete()
						+ " leaves " + container.getNodes().size());
				lines.add("viewer " + source.getName() + " " + viewerEntries(container));
				lines.add("viewer tree " + source.getName() + " " + viewerTree(container));
				lines.add("viewer window " + source.getName() + " " + viewerWindow(container, source.getName()));
			} catch (Throwable t) {
				Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
				lines.add("parse " + source.getName() + " failed: " + cause);
				for (StackTraceElement e : cause.getStackTrace())
					lines.add("  at " + e);
			}
			entry.setValue(container);
		}
		for (IStatus status : reporter.getStatuses())
			lines.add("parse status " + status.getMessage());
		ModelUpdateJob update = new ModelUpdateJob(model, queue, false, new NullProgressMonitor(), queue, ErrorReporter.create());
		update.schedule();
		update.join();
		// the package that the reverse wizard's class diagram shows: the deepest one above all types
		Package root = AbstractRoundTripOperation.findCommonRootPackage(model);
		lines.add("behind the check: common root " + (root == null ? null : root.getName()));
		lines.add("behind the check: model update " + update.getResult() + " " + update.getReporter().getStatuses());
		// as the round trip operation then saves its results: the files' stamps in the model's code writing information
		CodeModelMapping session = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(model);
		for (Map.Entry<IFile, FileStamp> stamp : update.getResults().getFileEntries())
			session.putStamp(stamp.getKey(), stamp.getValue());
		session.save(false, true);
		List<String> members = new ArrayList<>();
		for (NamedElement member : model.getMembers())
			members.add(member.eClass().getName() + " " + member.getName());
		lines.add("behind the check: model " + members);
		// each package's members, under the package's qualified name (the model's name first), nested packages after their owner
		for (Package nested : model.allOwnedElements().stream().filter(Package.class::isInstance).map(Package.class::cast).toList()) {
			List<String> owned = new ArrayList<>();
			for (NamedElement member : nested.getMembers())
				owned.add(member.eClass().getName() + " " + member.getName());
			lines.add("behind the check: package " + nested.getQualifiedName() + " " + owned);
		}
		// each class's attributes with their types and operations with their parameters, in the
		// model and its packages
		for (Object member : model.allOwnedElements())
			if (member instanceof org.eclipse.uml2.uml.Class) {
				org.eclipse.uml2.uml.Class type = (org.eclipse.uml2.uml.Class) member;
				List<String> features = new ArrayList<>();
				for (org.eclipse.uml2.uml.Property attribute : type.getOwnedAttributes())
					features.add(attribute.getName() + ":" + (attribute.getType() == null ? null : attribute.getType().getName())
							+ (attribute.isMultivalued() ? "*" : "") + (attribute.isReadOnly() ? " final" : "")
							+ (attribute.getDefaultValue() == null ? "" : " = " + attribute.getDefaultValue().stringValue()));
				for (org.eclipse.uml2.uml.Operation operation : type.getOwnedOperations()) {
					List<String> parameters = new ArrayList<>();
					for (org.eclipse.uml2.uml.Parameter parameter : operation.getOwnedParameters())
						parameters.add(parameter.getName() + ":" + (parameter.getType() == null ? null : parameter.getType().getName())
								+ (parameter.isMultivalued() ? "*" : ""));
					features.add(operation.getName() + parameters + (operation.getRaisedExceptions().isEmpty() ? ""
							: " throws " + operation.getRaisedExceptions().stream().map(NamedElement::getName).toList()));
				}
				lines.add("behind the check: class " + type.getName() + " " + features);
				// its interface realizations' contracts, each the model's one interface of that name (none made afresh)
				List<String> contracts = new ArrayList<>();
				for (org.eclipse.uml2.uml.InterfaceRealization realization : type.getInterfaceRealizations()) {
					org.eclipse.uml2.uml.Interface contract = realization.getContract();
					long named = contract == null ? 0 : model.allOwnedElements().stream().filter(e -> e instanceof org.eclipse.uml2.uml.Interface
							&& contract.getName().equals(((org.eclipse.uml2.uml.Interface) e).getName())).count();
					contracts.add(contract == null ? null : contract.getName() + (named == 1 ? "" : " (" + named + " of that name)"));
				}
				if (!contracts.isEmpty())
					lines.add("behind the check: class " + type.getName() + " realizes " + contracts);
				commentsAndAnnotations("class ", type);
				if (!type.getNestedClassifiers().isEmpty())
					lines.add("behind the check: class " + type.getName() + " nests " + type.getNestedClassifiers().stream().map(NamedElement::getName).toList());
				if (!type.getGenerals().isEmpty())
					lines.add("behind the check: class " + type.getName() + " extends " + type.getGenerals().stream().map(NamedElement::getName).toList());
			} else if (member instanceof org.eclipse.uml2.uml.Enumeration) {
				List<String> literals = new ArrayList<>();
				for (NamedElement literal : ((org.eclipse.uml2.uml.Enumeration) member).getOwnedLiterals())
					literals.add(literal.getName());
				lines.add("behind the check: enumeration " + ((NamedElement) member).getName() + " " + literals);
				commentsAndAnnotations("enumeration ", (org.eclipse.uml2.uml.Namespace) member);
			} else if (member instanceof org.eclipse.uml2.uml.Interface)
				commentsAndAnnotations("interface ", (org.eclipse.uml2.uml.Namespace) member);
		return lines;
	}

	/** The comments and the annotations (as the templates read them) of a type and its members, each with its owner's name. */
	private void commentsAndAnnotations(String kind, org.eclipse.uml2.uml.Namespace type) {
		List<String> comments = new ArrayList<>();
		for (org.eclipse.uml2.uml.Element owner : type.getOwnedElements())
			for (org.eclipse.uml2.uml.Comment comment : owner.getOwnedComments())
				comments.add(((NamedElement) owner).getName() + ":" + comment.getBody());
		for (org.eclipse.uml2.uml.Comment comment : type.getOwnedComments())
			comments.add(0, type.getName() + ":" + comment.getBody());
		if (!comments.isEmpty())
			lines.add("behind the check: " + kind + type.getName() + " comments " + comments);
		List<String> annotations = new ArrayList<>();
		for (NamedElement owner : java.util.stream.Stream.concat(java.util.stream.Stream.of(type), type.getOwnedMembers().stream()).toList())
			if (!annotationNames(owner).isEmpty())
				annotations.add(owner.getName() + ":" + annotationNames(owner));
		if (!annotations.isEmpty())
			lines.add("behind the check: " + kind + type.getName() + " annotations " + annotations);
	}

	/** The names of an element's annotations, in their order. */
	private static List<String> annotationNames(org.eclipse.uml2.uml.Element element) {
		return com.velmetia.codegen.oaw.util.Utility.getAnnotations(element).stream()
				.map(a -> (String) ((org.eclipse.emf.ecore.EObject) a).eGet(((org.eclipse.emf.ecore.EObject) a).eClass().getEStructuralFeature("name"))).toList();
	}

	/** The Java files of the project's source folder, in path order. */
	private static List<FileModel> sourceFiles(IProject project) throws Exception {
		List<IResource> files = new ArrayList<>();
		project.getFolder("src").accept(r -> r.getType() != IResource.FILE || !"java".equals(r.getFileExtension()) || files.add(r));
		files.sort(Comparator.comparing(r -> r.getFullPath().toString()));
		return ResourceCollector.adaptCollection(files);
	}

	/**
	 * The round trip behind the licence checks: a field added to class Customer (of package shop) in the code, as the
	 * templates lay it out, then the files parsed again into the model, whose update detects the
	 * elements to delete as removeMembers has it; the field renamed in the
	 * model, then the code generated as the code-on-save handler's generation does behind its
	 * checks (the generated text goes to the difference manager, whose change is applied to the
	 * files). Writes the model after the parse and the file after the generation.
	 */
	private void roundTrip(IProject project, Package model) throws Exception {
		IFile customer = project.getFile("src/shop/Customer.java");
		customer.setContents(new ByteArrayInputStream(Files.readAllBytes(project.getFile("roundtrip.txt").getLocation()
				.toFile().toPath())), true, false, null);
		detectDeletionsBehindTheCheck(model);
		parseBehindLicenceCheck(sourceFiles(project), model);
		TransactionUtils.executeRunnable(() -> ((org.eclipse.uml2.uml.Class) model.getNestedPackage("shop").getOwnedType("Customer"))
				.getOwnedAttribute("name", null).setName("fullName"), "Rename attribute");
		// the code-on-save generation behind the checks, as GenerateJavaIT runs it
		GenerationResult result = GenerateJavaApplication.regenerate(model);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		lines.add("generated " + result.getFiles().size() + " files, Customer.java:");
		lines.addAll(Files.readAllLines(customer.getLocation().toFile().toPath()));
	}

	/**
	 * Generations with no model change, each followed by a parse, three times: the code generated as roundTrip
	 * generates it, the files that regenerated.txt names written as they then are (a line break as \n),
	 * then the files parsed again, of whose lines only the model update's and the classes' stay.
	 */
	private void regenerateAndParse(IProject project, Package model) throws Exception {
		detectDeletionsBehindTheCheck(model);
		for (int round = 1; round <= 3; round++) {
			GenerateJavaApplication.regenerate(model);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			for (String name : Files.readAllLines(project.getFile("regenerated.txt").getLocation().toFile().toPath()))
				lines.add("regenerated " + round + " " + name + " " + Files.readString(project.getFile(name).getLocation().toFile().toPath()).replace("\n", "\\n"));
			int parsed = lines.size();
			parseBehindLicenceCheck(sourceFiles(project), model);
			String update = lines.stream().skip(parsed).filter(l -> l.startsWith("behind the check: model update ")).findFirst().orElse("none");
			String prefix = "regenerated " + round + " ";
			List<String> classes = lines.stream().skip(parsed).filter(l -> l.startsWith("behind the check: class "))
					.map(l -> prefix + l.substring("behind the check: ".length())).toList();
			lines.subList(parsed, lines.size()).clear();
			lines.add(prefix + "parsed, " + update);
			lines.addAll(classes);
		}
	}

	/**
	 * Members removed from a parsed file: Order.java's text after the change (removed.txt) parsed
	 * again into the model, whose code generation folder is the source folder (as the reverse
	 * wizard's model creation sets it), and whose update's deletion step runs the round-trip
	 * generator's file generation from the line after its licence check on (BehindTheCheck). Writes
	 * the model after the parse.
	 */
	private void removeMembers(IProject project, Package model) throws Exception {
		project.getFile("src/shop/Order.java").setContents(new ByteArrayInputStream(Files.readAllBytes(project.getFile("removed.txt")
				.getLocation().toFile().toPath())), true, false, null);
		lines.add("generator " + CodegenPlugin.getDefault().getGenerator().getClass().getSimpleName());
		detectDeletionsBehindTheCheck(model);
		parseBehindLicenceCheck(sourceFiles(project), model);
	}

	/**
	 * Lists made single in the model: Shed's field tools, the parameter crates of store and the
	 * return of pick made single-valued, the code generated as roundTrip generates it, then the
	 * files parsed again. Writes the model after the parse.
	 */
	private void makeSingle(IProject project, Package model) throws Exception {
		org.eclipse.uml2.uml.Class shed = (org.eclipse.uml2.uml.Class) model.getNestedPackage("shop").getOwnedType("Shed");
		detectDeletionsBehindTheCheck(model);
		TransactionUtils.executeRunnable(() -> {
			shed.getOwnedAttribute("tools", null).setUpper(1);
			shed.getOwnedOperation("store", null, null).getOwnedParameter("crates", null).setUpper(1);
			shed.getOwnedOperation("pick", null, null).getReturnResult().setUpper(1);
		}, "Make single");
		GenerateJavaApplication.regenerate(model);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		parseBehindLicenceCheck(sourceFiles(project), model);
	}

	/** The model's code generation folder set to the source folder and the generator behind its check. */
	private static void detectDeletionsBehindTheCheck(Package model) throws Exception {
		java.lang.reflect.Field generator = CodegenPlugin.class.getDeclaredField("generator");
		generator.setAccessible(true);
		generator.set(CodegenPlugin.getDefault(), new BehindTheCheck());
		OperationExecutor operations = OperationExecutor.getInstance();
		operations.runOperation(operations.createOperation(new SetCodegenDirectoryOperation.SetCodegenDirectoryParameters(model,
				new org.eclipse.core.runtime.Path("/shop/src"))), new NullProgressMonitor(), null);
	}

	/**
	 * The round-trip generator whose file generation goes on where its licence check refuses: the
	 * lines after the check, its own listener (the anonymous class that opens only the given files
	 * and writes none) handed to its timed run of the generators.
	 */
	static class BehindTheCheck extends RoundtripGenerator {
		@Override
		@SuppressWarnings("unchecked")
		public List<GenerationResult> generateFiles(Package owner, Set<IFile> files, IProgressMonitor monitor, ErrorReporter config) {
			try {
				Constructor<?> listener = RoundtripGenerator.class.getClassLoader().loadClass(RoundtripGenerator.class.getName() + "$1")
						.getDeclaredConstructor(RoundtripGenerator.class, Set.class);
				Method run = RoundtripGenerator.class.getDeclaredMethod("runTimed", GenerationTarget.class, OutletCallback.class,
						IProgressMonitor.class, ErrorReporter.class);
				listener.setAccessible(true);
				run.setAccessible(true);
				return (List<GenerationResult>) run.invoke(this, new GenerationTarget(owner, true, null), listener.newInstance(this, files),
						monitor, config);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The result viewer's reading of a parse result: its number of top-level nodes and, for each
	 * complete one, its length, terminal count and validity and the entries of its element source
	 * per filter mode.
	 */
	private static String viewerEntries(DefaultResultContainer container) {
		List<String> entries = new ArrayList<>();
		List<ResultNode> roots = EngineResultNode.roots(container);
		for (ResultNode node : roots) {
			NodeElementSource source = new NodeElementSource(node);
			if (node.isComplete())
				entries.add("length " + node.getLength() + " terminals " + node.getTerminalCount() + " valid " + node.getCompartment().isValid()
						+ " all " + source.getElements(FilterMode.ALL).size() + " valids " + source.getElements(FilterMode.VALIDS).size());
		}
		return roots.size() + " nodes, complete " + entries;
	}

	/**
	 * The result viewer's tree model of a parse result: its top-level nodes, the complete ones, the
	 * non-empty ones, and the children of the first complete one, each with its own number of
	 * children.
	 */
	private static String viewerTree(DefaultResultContainer container) {
		TreeModel2 model = new TreeModel2(new ProjectItem(container), null);
		Object root = model.getRoot();
		int all = model.getChildCount(root);
		model.setFilter(FilterMode.COMPLETES);
		String filtered = "completes " + model.getChildCount(root);
		// the nodes that matched no text left out
		model.setFilter(FilterMode.ALL);
		model.refresh(true);
		filtered += ", non-empty fewer " + (model.getChildCount(root) < all) + " none empty "
				+ model.getCurrentNodes().stream().allMatch(node -> node.getLength() > 0);
		List<String> children = new ArrayList<>();
		for (int i = 0; i < model.getChildCount(root); i++) {
			ResultNode node = (ResultNode) model.getChild(root, i);
			if (!node.isComplete())
				continue;
			for (int j = 0; j < model.getChildCount(node); j++) {
				Object child = model.getChild(node, j);
				children.add(child.getClass().getSimpleName() + " " + model.getChildCount(child) + " at " + model.getIndexOfChild(node, child));
			}
			// the labels of the viewer's tree, in its results pane
			JTree tree = new ResultsPane().getResultTree();
			tree.setModel(model);
			children.add("labels " + tree.convertValueToText(node, false, false, false, 0, false) + " / "
					+ tree.convertValueToText(model.getChild(node, 0), false, false, false, 0, false));
			break;
		}
		// the viewer's sort action, as its popup menu offers it
		List<ResultNode> nodes = model.getCurrentNodes();
		boolean before = IntStream.range(1, nodes.size()).allMatch(i -> nodes.get(i - 1).getLength() <= nodes.get(i).getLength());
		SortResultsAction sort = new SortResultsAction(model, new SortByLengthComparator());
		sort.actionPerformed(null);
		filtered += ", " + sort.getValue(Action.NAME) + " " + before + " then "
				+ IntStream.range(1, nodes.size()).allMatch(i -> nodes.get(i - 1).getLength() <= nodes.get(i).getLength());
		return all + " nodes, " + filtered + ", complete node " + children;
	}

	/**
	 * The result viewer window "Parse and View" opens on a parse result (through the engine's viewer
	 * hook): its first tab, whether the detail text of the first complete node its tree shows,
	 * selected there, holds the parsed class, and that node's template in the summary.
	 */
	private static String viewerWindow(DefaultResultContainer container, String file) {
		ResultViewer viewer = (ResultViewer) ReversePlugin.getInstance().getResultViewerFactory().createViewer(container, true);
		ResultsPane pane = (ResultsPane) viewer.getFrame().getTabbedPane().getComponentAt(0);
		JTree tree = pane.getResultTree();
		Object root = tree.getModel().getRoot();
		String shown = "no complete node";
		try {
			for (int i = 0; i < tree.getModel().getChildCount(root); i++) {
				Object node = tree.getModel().getChild(root, i);
				if (((ResultNode) node).isComplete()) {
					tree.setSelectionPath(new TreePath(new Object[] { root, node }));
					javax.swing.text.Document detail = pane.getDetailEditor().getDocument();
					// the detail text keeps spaces as non-breaking ones
					shown = "holds class " + detail.getText(0, detail.getLength()).replace('\u00a0', ' ').contains("class " + file.substring(file.lastIndexOf('/') + 1).replace(".java", ""));
					// the summary: the node's template, as the HTML visitor renders it, with its directives
					javax.swing.text.Document summary = pane.getSummaryEditor().getDocument();
					String template = summary.getText(0, summary.getLength()).replace('\u00a0', ' ');
					shown += ", template " + viewer.getComponentTabs().get(pane).getNode().getName() + " renders #parse "
							+ template.contains("#parse ( ") + " #foreach " + template.contains("#foreach ( ${") + " #stop "
							+ template.contains("#stop");
					break;
				}
			}
		} catch (Exception e) {
			shown = "failed: " + e;
		} finally {
			viewer.getFrame().dispose();
		}
		return viewer.getFrame().getTabbedPane().getTitleAt(0) + ", " + tree.getModel().getChildCount(root) + " nodes, " + shown;
	}

	/** The files of the program's "not understood" dialog, which it closes. */
	private void readFailedFiles() {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
			if (shell == window || !shell.isVisible())
				continue;
			List<String> files = new ArrayList<>();
			collectTableItems(shell, files);
			lines.add("dialog '" + shell.getText() + "' " + files);
			shell.close();
		}
	}

	private static void collectTableItems(Control control, List<String> items) {
		if (control instanceof Table)
			for (TableItem item : ((Table) control).getItems())
				items.add(item.getText());
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collectTableItems(child, items);
	}
}
