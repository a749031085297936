package com.velmetia.templateworkbench.tests;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.ui.editors.StereotypeCache;
import com.velmetia.metadata.LanguageInfo;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.metadata.impl.LanguageInfoImpl;
import com.velmetia.metadata.impl.ProfileConfigImpl;
import com.velmetia.metadata.impl.ProjectInfoImpl;
import com.velmetia.obf.codestyle.PluginXmlOperation;
import com.velmetia.obf.codestyle.StyleProfileOperation;
import com.velmetia.obf.codestyle.TemplateCopyOperation;
import com.velmetia.obf.codestyle.TemplateFilesOperation;
import com.velmetia.obf.codestyle.TemplateProjectInitializer;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.xpand.XpandEngine;
import com.velmetia.profile.style.StyleProfileHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.ui.IWorkingSet;

/**
 * Run by TemplateWorkbenchIT inside the assembled program, from a bundle of the tests: creates a
 * language project as NewLanguageProjectWizard does on finish, then redefines a template into it
 * as CodeStyleProfileWizard does (the wizards' pages give the same values), and prints the
 * project's natures and templates, and the definitions that the next generation finds in the
 * copy, before and after it is changed. Argument: the text of a copy of the template that the
 * project holds before (none if absent).
 */
public class TemplateWorkbenchApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// the languages that the code style wizard offers in a freshly started program
		System.out.println("languages: " + String.join(", ", StereotypeCache.getGeneratorNames(true)));
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject("orders");
		ProjectInfo projectInfo = new ProjectInfoImpl(root.getLocation(), "orders", new IWorkingSet[0], project);
		LanguageInfo languageInfo = new LanguageInfoImpl("Java", false);
		new TemplateProjectInitializer(projectInfo, languageInfo).run(new NullProgressMonitor());
		new TemplateFilesOperation(projectInfo, languageInfo).run(new NullProgressMonitor());
		for (String nature : project.getDescription().getNatureIds()) {
			System.out.println("nature: " + nature + (project.isNatureEnabled(nature) ? " (enabled, "
					+ project.getNature(nature).getClass().getName() + ")" : ""));
		}
		print(project.getFile("templates/java/Java.xpt"));
		// the project builds with its builders, the plug-in development's among them
		try {
			project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
			System.out.println("build: done");
		} catch (CoreException e) {
			System.out.println("build: " + e.getStatus() + (e.getStatus().getException() != null ? " " + e.getStatus().getException() : ""));
		}

		// the definitions of a Java template of the test bundle, as the registry gives them: the
		// providers' templates come into the registry, as when the generator starts
		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());
		XpandEngine engine = OawPlugin.getInstance().getCore();
		// the context registers the template parser with the resource manager
		engine.createContext();
		Template template = (Template) engine.getResourceManager().loadResource("java::standard::Field", "xpt");
		System.out.println("source: " + template.getFileName());
		IFile copy = project.getFile("templates/java/order/Field.xpt");
		if (args.length > 0) {
			// a copy made before, changed by hand
			project.getFolder("templates/java/order").create(false, true, null);
			copy.create(new ByteArrayInputStream(args[0].getBytes(StandardCharsets.UTF_8)), false, null);
		}
		try {
			new TemplateCopyOperation(new ProfileConfigImpl("order", "java", null,
					template.getDefinitions(), true), project, new StyleProfileHelper()).run(new NullProgressMonitor());
		} catch (RuntimeException e) {
			System.out.println("copy failed: " + e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
			e.printStackTrace(System.out);
		}
		print(copy);
		if (args.length == 0) {
			// what the next generation finds: the copy, and the copy once changed
			System.out.println("served: " + definitions(engine, "java::order::Field"));
			copy.appendContents(new ByteArrayInputStream("«DEFINE changed FOR Property»«ENDDEFINE»\n".getBytes(StandardCharsets.UTF_8)),
					false, true, null);
			System.out.println("served after the change: " + definitions(engine, "java::order::Field"));
			// a code style project as NewCodeStyleProjectWizard makes it on finish (its plug-in set-up, then its style profile), for the style "order" of the core profile's styled element
			IProject style = root.getProject("orderStyle");
			ProfileConfigImpl styleConfig = new ProfileConfigImpl("order", "java", new StyleProfileHelper().findStyledElementStereotype(),
					template.getDefinitions(), true);
			new PluginXmlOperation(new ProjectInfoImpl(root.getLocation(), "orderStyle", new IWorkingSet[0], style), styleConfig).run(new NullProgressMonitor());
			new StyleProfileOperation(styleConfig, style, null).run(new NullProgressMonitor());
			for (org.eclipse.core.resources.IResource member : style.getFolder("uml").members()) {
				System.out.println("style profile: " + member.getName());
			}
			for (String nature : style.getDescription().getNatureIds()) {
				System.out.println("style nature: " + nature + (style.isNatureEnabled(nature) ? " (enabled)" : ""));
			}
			print(style.getFile("plugin.xml"));
			// the program's own Java templates that the wizard's tree offers for the styled element,
			// and its operation template copied into the style's folder
			StyleProfileHelper helper = new StyleProfileHelper();
			List<XpandDefinition> operation = new ArrayList<XpandDefinition>();
			for (XpandDefinition definition : helper.findDefinitions("java", helper.findStyledElementStereotype())) {
				System.out.println("offered: " + definition.getFileName() + " " + definition.getName());
				if (definition.getName().equals("operation")) {
					operation.add(definition);
				}
			}
			new TemplateCopyOperation(new ProfileConfigImpl("order", "java", null, operation.toArray(new XpandDefinition[0]), true),
					project, helper).run(new NullProgressMonitor());
			print(project.getFile("templates/java/order/classDiag/operation/Operation.xpt"));
		}
		return IApplication.EXIT_OK;
	}

	private static String definitions(XpandEngine engine, String name) {
		// a generation starts with bringing the registry's templates up to date, and the engine's
		// expansion with a new generation of its loaded templates
		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());
		engine.getResourceManager().incrementReloadGeneration();
		Template template = (Template) engine.getResourceManager().loadResource(name, "xpt");
		if (template == null) {
			return "none";
		}
		StringBuilder names = new StringBuilder();
		for (AbstractDefinition definition : template.getAllDefinitions()) {
			names.append(definition.getName()).append(definition.getParams().length > 0 ? "(" + definition.getParams()[0].getType() + ") " : " ");
		}
		return names.toString().trim();
	}

	private static void print(IFile file) throws Exception {
		if (file.exists()) {
			System.out.println("--- " + file.getProjectRelativePath() + "\n"
					+ new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8) + "---");
		} else {
			System.out.println("--- " + file.getProjectRelativePath() + ": none");
		}
	}

	public void stop() {
	}
}
