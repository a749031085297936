/*
 * Generates Xpand template files for a style profile from the definitions listed in the
 * ProfileConfig. execute groups definitions by their source file name, starts each group with
 * IMPORT and EXTENSION lines from buildHeader and appends one DEFINE block per definition from
 * buildDefinition. With copyContents set, bodies are copied from the original template text read
 * by readTemplateSource, and unqualified EXPAND references get regions from
 * collectExpandReferences. writeTemplate maps each group into the project's "templates" folder
 * under the profile's lower-case name and appends the new blocks to an existing file. It writes
 * only when XpandConverter reports no errors, then opens the file in an editor.
 */
package com.velmetia.obf.codestyle;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.codegen.util.CodegenUtil;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.text.regions.RegionReplacer;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.xpandpp.template.XpandConverter;
import com.velmetia.profile.style.StyleProfileHelper;
import com.velmetia.metadata.ProfileConfig;
import com.velmetia.obf.xpand.ErrorCollector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.mwe.core.resources.ResourceLoaderFactory;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ImportDeclaration;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;

/**
 * Copy template definitions into edited template files.
 */
public class TemplateCopyOperation extends WorkspaceModifyOperation {
	/**
	 * Directive keywords keep their trailing space and go between guillemets, for example «IMPORT
	 * uml».
	 */
	private final static String EXTENSION_DIRECTIVE = "EXTENSION ";
	private final static String IMPORT_DIRECTIVE = "IMPORT ";
	/**
	 * Imports that every generated header starts with, before the profile's root package.
	 */
	private final static String[] PROFILE_IMPORTS = {"uml", "UMLLabProfile"};
	/**
	 * Extensions that every generated header starts with.
	 */
	private final static String[] EXTENSION_IMPORTS = {"Utility"};
	private final ProfileConfig settings;
	private final IProject project;
	/**
	 * Picks, for each definition, the parameter whose declared type is replaced by the profile
	 * name.
	 */
	private final StyleProfileHelper paramLocator;

	/**
	 * Creates a new operation
	 * @param settings style settings
	 * @param project style project
	 * @param paramLocator parameter declaration locator
	 */
	public TemplateCopyOperation(
			ProfileConfig settings,
			IProject project,
			StyleProfileHelper paramLocator) {
		this.settings = settings;
		this.project = project;
		this.paramLocator = paramLocator;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {
		// writeTemplate reports its subtasks on the caller's monitor, not on this SubMonitor.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 4);
		try {
			subMonitor.subTask("Copying templates");
			// Copy definitions
			WorkspaceUtils.ensureParentExists(
					project.getFolder(new Path(
						"templates/" +settings.getLanguageName() + "/" +
							settings.getLowerCaseName())));
			// Destination root; writeTemplate resolves each definition's rewritten file name
			// against it.
			IFolder dstFolder = project.getFolder("templates");
			// Insertion order keeps the files in the order their first definition appears, and
			// writing follows that order.
			Map<String, StringBuilder> templates =
					new LinkedHashMap<String, StringBuilder>();
			// Caches the last read file name and, as second item, its
			// original content.
			final String[] cached = new String[2];
			// cached holds one file at a time, so consecutive definitions from the same file read
			// it once, while a file that recurs after another file is read again.
			for(XpandDefinition definition : settings.getDefinitions()) {
				String fileName = definition.getFileName();
				StringBuilder template = templates.get(fileName);
				// The header is built once, from the owner of the first definition seen for that
				// file; the owner is passed only with copyContents, the only case in which
				// buildHeader reads its name.
				if(template == null) {
					templates.put(
							fileName,
							template = new StringBuilder(16384));
					template.append(buildHeader(
							settings.isCopyContents() ?
									definition.getOwner() :
									null));
				}
				// Without copyContents cached[1] stays null, and buildDefinition then does not
				// read the content.
				if(settings.isCopyContents() && !fileName.equals(cached[0])) {
					cached[0] = fileName;
					cached[1] = readTemplateSource(fileName);
				}
				template.append(buildDefinition(definition, cached[1]));
			}

			// Write changed templates to disk
			for(Map.Entry<String, StringBuilder> entry : templates.entrySet()) {
				writeTemplate(
						dstFolder, entry.getKey(), entry.getValue(), monitor);
			}
		} catch(Exception e) {
			// Every failure, including a rejected template from writeTemplate, surfaces as one
			// RuntimeException wrapping the cause.
			throw new RuntimeException("Cannot perform template copy", e);
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Write changed template to disk. If one already exists, its content will
	 * be merged.
	 * @param dstFolder folder to contain head templates
	 * @param relativeName template name relative to the destination root
	 * @param template template content (without header)
	 * @param monitor progress monitor
	 */
	private void writeTemplate(
			IFolder dstFolder,
			String relativeName,
			StringBuilder template,
			IProgressMonitor monitor)
			throws CoreException, IOException {
		monitor.subTask("Copying template " + relativeName);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The second path segment becomes the lower-case name: "lang/java/X.xpt" with "mystyle"
		// becomes "lang/mystyle/X.xpt"; a name with fewer than two slashes is left unchanged.
		relativeName = relativeName.replaceFirst(
				"^([^/]*/)([^/]*)/",
				"$1" + settings.getLowerCaseName() + "/");

		final IFile file = root.getFile(dstFolder.getFullPath().append(relativeName));
		String fileStr = file.getFullPath().toString();
		// The same charset is used to read the old content and to encode the new content.
		String encoding = file.getCharset();

		// Is a new definition file
		WorkspaceUtils.ensureParentExists(file);
		if(!file.exists()) {
			// The file is created empty because setContents below needs an existing file; the full
			// template, header included, is written there.
			file.create(new ByteArrayInputStream(new byte[0]), false, monitor);
		} else {
			// Merge: the old text is kept, followed by a newline and only the new text from its
			// first «DEFINE on, so the generated header is not added a second time.
			String oldContent =
					readText(new InputStreamReader(
							file.getContents(),
							encoding));
			StringBuilder newTemplate =
					new StringBuilder(
							template.length() + oldContent.length() + 2);
			newTemplate.append(oldContent);
			newTemplate.append("\n");

			final String templateStr = template.toString();
			// Whitespace between « and DEFINE is allowed; if no match is found, nothing new is
			// appended.
			final Pattern definePattern = Pattern.compile("«\\s*DEFINE");
			final Matcher m = definePattern.matcher(templateStr);
			if(m.find()) {
				newTemplate.append(templateStr.substring(m.start()));
			}
			template = newTemplate;
		}

		// Validate changed template
		ErrorCollector collector = new ErrorCollector();
		final CodeGenOptions context = CodegenUtil.createContext(project);
		// First pass only collects errors; the named conversion and finish run only if this pass
		// was clean.
		String partial = XpandConverter.convert(
				template.toString(),
				context,
				fileStr,
				collector);

		if(!collector.hasErrors()) {
			// Write new template
			String fullContent = CodegenUtil.finish(
					XpandConverter.convertNamed(partial, fileStr, context, collector),
					context);
			// Update flags 0 mean the write is neither forced nor kept in local history.
			file.setContents(
					new ByteArrayInputStream(fullContent.getBytes(encoding)),
					0, monitor);

			// Opening the editor is queued for the UI thread and runs after this method returns.
			Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						final IWorkbenchPage page =
								PlatformUI.getWorkbench().
									getActiveWorkbenchWindow().getActivePage();
						try {
							IDE.openEditor(page, file);
						} catch(PartInitException e) {
							// The failure is both shown in an error dialog and written to the log.
							final String errorMessage =
								"An error occurred when trying to open " +
										"an editor: " + e.getMessage();
							com.velmetia.obf.errordialog.ErrorReporter.getInstance().report(
									errorMessage,
									"Error redefining templates");
							ErrorReporter.getInstance().log(
									ErrorCategory.ERROR,
									errorMessage,
									e);
						}
					}
				});
		} else {
			// Files written earlier in execute's loop stay written; execute wraps this exception.
			throw new RuntimeException("Failed to reload template");
		}
	}

	/**
	 * Build common part of a template
	 * @param owner old definition owner (resource)
	 * @return header text with imports and extensions
	 */
	private String buildHeader(XpandResource owner) {
		// Imports
		final String stylePackage = settings.getRootPackageName();
		// Header order: fixed imports, root package, the owner's own imports without duplicates,
		// then the owner's namespace, a blank line, then fixed extensions, the owner's extensions
		// and a blank line.
		StringBuilder header = new StringBuilder();
		Set<String> imports = new LinkedHashSet<String>();

		for(String element : PROFILE_IMPORTS) {
			header.append("«").append(IMPORT_DIRECTIVE).append(element)
					.append("»").append("\n");
			imports.add(element);
		}

		header.append("«").append(IMPORT_DIRECTIVE).append(stylePackage)
				.append("»").append("\n");
		imports.add(stylePackage);

		// A null or non-Template owner adds none of its own imports.
		if(owner instanceof Template) {
			for(ImportDeclaration importDecl : ((Template) owner).getImports()) {
				final String importStr = importDecl.getImportString().toString();
				if(!imports.contains(importStr)) {
					header.append("«").append(IMPORT_DIRECTIVE)
							.append(importStr).append("»").append("\n");
					imports.add(importStr);
				}
			}
		}

		if(settings.isCopyContents()) {
			// For example "a::b::Templ" adds «IMPORT a::b»; a name with no "::" or starting with
			// it adds nothing.
			final String fName = owner.getFullyQualifiedName();
			final int last = fName.lastIndexOf("::");
			if(last > 0) {
				final String str = fName.substring(0, last);
				header.append("«").append(IMPORT_DIRECTIVE)
						.append(str).append("»").append("\n");
				imports.add(str);
			}
		}

		if(!imports.isEmpty()) {
			header.append("\n");
		}

		// Extensions
		Set<String> extensions = new LinkedHashSet<String>();

		for(String element : EXTENSION_IMPORTS) {
			header.append("«").append(EXTENSION_DIRECTIVE).append(element)
					.append("»").append("\n");
			extensions.add(element);
		}

		if(owner instanceof Template) {
			for(ImportDeclaration importDecl : ((Template) owner).getExtensions()) {
				final String element = importDecl.getImportString().toString();
				if(!extensions.contains(element)) {
					header.append("«").append(EXTENSION_DIRECTIVE)
							.append(element).append("»").append("\n");
					extensions.add(element);
				}
			}
		}

		if(!extensions.isEmpty()) {
			header.append("\n");
		}

		return header.toString();
	}

	/**
	 * Build a template definition
	 * @param definition Xpand definition
	 * @param content template file content
	 * @return definition template text
	 */
	private String buildDefinition(XpandDefinition definition, String content) {
		// Matched by identity with each parameter below.
		DeclaredParameter styledParam = paramLocator.findStyledParameter(definition);
		// Template definition
		StringBuilder definitionEntry = new StringBuilder();
		// For example, definition "body" with styled parameter "Class c", profile "MyStyle" and
		// target type Class gives "«DEFINE body (MyStyle c) FOR Class»".
		definitionEntry.append("\n")
				.append("«").append("DEFINE ").append(definition.getName());
		definitionEntry.append(" (");
		boolean first = true;
		for(DeclaredParameter param : definition.getParams()) {
			if(!first) {
				definitionEntry.append(", ");
			}
			first = false;
			if(styledParam != param) {
				definitionEntry.append(param.getType().toString());
			} else {
				definitionEntry.append(settings.getProfileName());
			}
			definitionEntry.append(" ").append(param.getName().toString());
		}
		definitionEntry.append(")");
		// Names containing "_FRG_" get a second space before FOR.
		if(definition.getName().contains("_FRG_")) {
			definitionEntry.append(" ");
		}
		definitionEntry.append(" FOR ").append(definition.getTargetType());
		definitionEntry.append("»");
		// Template body
		boolean bodyWritten = false;
		if(settings.isCopyContents() && definition instanceof AbstractDefinition) {
			Statement[] definitionBody =
					((AbstractDefinition) definition).getBody();
			if(definitionBody.length > 0) {
				// Takes the original text from one past the first statement's start to one before
				// the last statement's end; the offsets must refer to the same file as content.
				final String bodyStr = content.substring(
						definitionBody[0].getStart() + 1,
						definitionBody[definitionBody.length - 1].getEnd() - 1);

				// Region positions are relative to bodyStr, matching the shift computed in
				// collectExpandReferences.
				List<TextRegion> expdefs =
						collectExpandReferences(definition);
				definitionEntry.append(
						RegionReplacer.getInstance().replaceRegions(
								bodyStr, expdefs, true));
				bodyWritten = true;
			}
		}
		// Placeholder body when nothing was copied, either because copyContents is off or because
		// the body is empty.
		if(!bodyWritten) {
			// Template body
			definitionEntry.append("\n");
			definitionEntry.append("«").append("REM").append("»");
			definitionEntry.append(" TODO: Provide content ");
			definitionEntry.append("«").append("ENDREM").append("»")
					.append("\n");
		}
		definitionEntry.append("«").append("ENDDEFINE").append("»")
				.append("\n");
		return definitionEntry.toString();
	}

	/**
	 * Collect expansion references that are not imported
	 * @param xpandDefinition definition content
	 * @return a list of expansion references that are not imported
	 */
	private List<TextRegion> collectExpandReferences(
			XpandDefinition xpandDefinition) {
		// The offset mirrors the substring start in buildDefinition: a first statement at 120 and
		// an EXPAND name at 150 give offset -121 and position 29, which is index 29 of bodyStr.
		final int offset;
		if(xpandDefinition instanceof AbstractDefinition) {
			Statement[] statements = ((AbstractDefinition) xpandDefinition).getBody();
			offset = statements.length > 0 ? -statements[0].getStart() - 1 : 0;
		} else {
			offset = 0;
		}
		final List<TextRegion> references =
				new ArrayList<TextRegion>();
		// For example "templates/java/Root.xpt" becomes "templates::java::Root::".
		final String referenceFile =
			xpandDefinition.getFileName().
				replaceAll("/", "::").replaceAll("\\.xpt$", "::");
		new TemplateVisitor<Object>() {
			@Override
			public Object visitExpandStatement(
					ExpandStatement expandStatement, Object param) {
				// Only unqualified EXPAND targets get a region; a target already containing "::"
				// is left alone. Each region is empty, with start equal to end, and carries the
				// file prefix.
				if(!expandStatement.getDefinition().toString().contains("::")) {
					int pos = offset + expandStatement.getDefinition().getStart();
					references.add(
							new TextRegion(
									pos, pos, referenceFile));
				}
				// Calling super keeps the traversal going into nested statements.
				return super.visitExpandStatement(expandStatement, param);
			}
		}.dispatch((ISyntaxElement) xpandDefinition, null);
		return references;
	}

	/**
	 * Read the contents of a Xpand template
	 * @param fileName template file name
	 * @return template content
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws CoreException
	 */
	private String readTemplateSource(String fileName)
			throws UnsupportedEncodingException, IOException, CoreException {
		// The template is located through the MWE resource loader by name, not through the
		// workspace.
		URL resourceUrl = ResourceLoaderFactory.createResourceLoader().
				getResource(fileName);
		// Content detection
		BufferedInputStream buffered = new BufferedInputStream(resourceUrl.openStream());
		CharsetDetector detector = new CharsetDetector();
		detector.setText(buffered);
		CharsetMatch match = detector.detect();
		// A match supplies a reader that decodes with the detected charset; otherwise the
		// workspace file at the URL's path supplies the charset.
		if(match != null) {
			return readText(match.getReader());
		}
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(
				new Path(resourceUrl.getPath()));
		return readText(new InputStreamReader(buffered, file.getCharset()));
	}

	/**
	 * Read a text
	 * @param reader text reader
	 * @return text which was read
	 * @throws IOException if reading fails
	 */
	private String readText(Reader reader) throws IOException {
		// Reads in 4096-char chunks until read returns a non-positive count, and closes the reader
		// even when reading fails.
		StringBuilder str = new StringBuilder(128 * 1024);
		try {
			char[] buffer = new char[4096];
			int c = -1;
			while((c = reader.read(buffer)) > 0) {
				str.append(buffer, 0, c);
			}
		} finally {
			reader.close();
		}
		return str.toString();
	}
}
