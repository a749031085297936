/*
 * Generates Xpand template files for a code style from the configured definitions and writes them
 * under the project's "templates" folder, opening each written file in an editor. execute groups
 * definitions by source file name in first-seen order: each group's text starts with an
 * IMPORT/EXTENSION header and gets one DEFINE block per definition, holding either the copied
 * source body, with unqualified EXPAND references qualified by the owning file's namespace, or a
 * placeholder remark. writeTemplateFile moves each path into the style folder, merges with an
 * existing file by appending only the generated DEFINE blocks, then preprocesses, postprocesses
 * and formats the text before writing it. Source text is read with an ICU-detected charset.
 */
package com.velmetia.templates;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.velmetia.codegen.oaw.visitor.AbstractXpandVisitor;
import com.velmetia.codegen.util.FormattingUtil;
import com.velmetia.obf.analysis.ContextParameterLocator;
import com.velmetia.obf.config.StyleSettings;
import com.velmetia.obf.logging.LogConstants;
import com.velmetia.obf.logging.PluginLogger;
import com.velmetia.obf.text.ReferenceQualifier;
import com.velmetia.obf.text.TextReplacement;
import com.velmetia.obf.transform.TemplateTransformer;
import com.velmetia.obf.ui.ErrorReporter;
import com.velmetia.obf.validation.ProblemCollector;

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
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.mwe.core.resources.ResourceLoaderFactory;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ExtensionImportDeclaration;
import org.eclipse.internal.xpand2.ast.ImportDeclaration;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;

public class TemplateCopyOperation extends WorkspaceModifyOperation {
	/**
	 * Keywords placed inside guillemets, so a header line reads «IMPORT uml» or «EXTENSION
	 * Utility».
	 */
	private static final String extensionPrefix = "EXTENSION ";

	private static final String importPrefix = "IMPORT ";

	/**
	 * Emitted first in every header, in this order, ahead of the profile import and any owner
	 * imports.
	 */
	private static final String[] defaultImports = new String[] { "uml", "UMLLabProfile" };

	private static final String[] defaultExtensions = new String[] { "Utility" };

	private final StyleSettings settings;

	private final IProject project;

	/**
	 * Picks which parameter of a definition is its context parameter; buildDefinitionBlock types
	 * that one with the stereotype name.
	 */
	private final ContextParameterLocator paramLocator;

	public TemplateCopyOperation(StyleSettings settingsArg, IProject projectArg, ContextParameterLocator paramLocatorArg) {
		settings = settingsArg;
		project = projectArg;
		paramLocator = paramLocatorArg;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException,
			InterruptedException {
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		try {
			progress.subTask("Copying templates");
			
			// For language "Java" and style "Compact" this passes the folder
			// templates/Java/Compact.
			ResourceHelper.ensureParentFolders(project.getFolder(new Path("templates/" + settings.getLanguageName() + "/" + settings.getStyleName())));

			// Collect the generated template text per template file, keyed by file name.
			IFolder template_folder = this.project.getFolder("templates");
			// Keyed by source file name; LinkedHashMap makes files get written in the order their
			// first definition appears.
			Map<String, StringBuilder> definition_buffers = new LinkedHashMap<String, StringBuilder>();
			// One-entry cache of {file name, file text}: only consecutive definitions from the
			// same file reuse it, so a file whose definitions are interleaved with another's is
			// read again.
			String[] rich_text_data = { null, null };
			for (XpandDefinition d : settings.getDefinitions()) {
				String template_name = d.getFileName();
				StringBuilder buffer = definition_buffers.get(template_name);
				if (buffer == null) {
					// Initial capacity 4 << 12 = 16384 characters.
					definition_buffers.put(template_name, buffer = new StringBuilder(4 << 12));
					// The header comes from the first definition seen for a file; when bodies are
					// not copied the owner is null, so only default imports and the profile import
					// appear.
					buffer.append(buildImportHeader(settings.isCopyTemplateBodies() ? d.getOwner() : null));
				}
				if (settings.isCopyTemplateBodies() && !template_name.equals(rich_text_data[0])) {
					// Read the source template once for all of its definitions.
					rich_text_data[0] = template_name;
					rich_text_data[1] = readResourceText(template_name);
				}
				// When bodies are not copied the cached text stays null, and buildDefinitionBlock
				// only reads it when bodies are copied.
				buffer.append(buildDefinitionBlock(d, rich_text_data[1]));
			}
			
			for (Map.Entry<String, StringBuilder> entry : definition_buffers.entrySet()) {
				// Files are written one by one; an exception from any of them is wrapped below and
				// stops the remaining files.
				writeTemplateFile(template_folder, entry.getKey(), entry.getValue(), monitor);
			}
		} catch (Exception e) {
			// Catches every exception, including CoreException and InterruptedException, and
			// rethrows it unchecked.
			throw new RuntimeException("Cannot perform template copy", e);
		} finally {
			progress.done();
		}
	}

	private void writeTemplateFile(IFolder folder, String template_name, StringBuilder templateBuffer, IProgressMonitor monitor)
			throws CoreException, IOException {
		monitor.subTask("Copying template " + template_name);
		IWorkspaceRoot workspace_root = ResourcesPlugin.getWorkspace().getRoot();
		StringBuilder buffer = templateBuffer;
		// Replaces the second path segment with the style name, e.g. "java/default/Class.xpt" with
		// style "Compact" becomes "java/Compact/Class.xpt"; a name with fewer than two slashes
		// stays unchanged.
		String template_path = template_name.replaceFirst("^([^/]*/)([^/]*)/", "$1" + settings.getStyleName() + "/");
		IFile template_file = workspace_root.getFile(folder.getFullPath().append(template_path));
		String file_path = template_file.getFullPath().toString();
		// This charset is used both to read existing content and to encode the formatted output.
		String charset = template_file.getCharset();
		ResourceHelper.ensureParentFolders(template_file);
		if (!template_file.exists()) {
			// A new file starts empty; its real content is set only after formatting succeeds.
			template_file.create(new ByteArrayInputStream(new byte[0]), false, monitor);
		} else {
			// For an existing file its text is kept and only the generated part from the first
			// «DEFINE onward is appended, which drops the generated header; if no DEFINE is found
			// nothing is appended.
			String existing = readFully(new InputStreamReader(template_file.getContents(), charset));

			StringBuilder newBuffer = new StringBuilder(buffer.length() + existing.length() + 2);
			newBuffer.append(existing);
			newBuffer.append("\n");
			final String generated = buffer.toString();
			// \s* accepts whitespace between the guillemet and DEFINE.
			Matcher m = Pattern.compile("«\\s*DEFINE").matcher(generated);
			if (m.find()) {
				newBuffer.append(generated.substring(m.start()));
			}
			buffer = newBuffer;
		}
		ProblemCollector msgs = new ProblemCollector();
		FormattingUtil.Options preferences = FormattingUtil.getOptions(project);
		// Preprocessing errors stop the write with a RuntimeException, leaving the file with its
		// previous content, or empty if just created.
		String code = TemplateTransformer.preprocess(buffer.toString(), preferences, file_path, msgs);
		if (!msgs.hasErrors()) {
			String formatted = FormattingUtil.format(TemplateTransformer.postprocess(code, file_path, preferences, msgs), preferences);
			// IResource.NONE means no FORCE, so this fails if the file is out of sync with the
			// file system.
			template_file.setContents(new ByteArrayInputStream(formatted.getBytes(charset)), IResource.NONE, monitor);
			// The editor is opened asynchronously on the UI thread, since this operation need not
			// run there.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					try {
						IDE.openEditor(page, template_file);
					} catch (PartInitException ex) {
						String msg = "An error occurred when trying to open an editor: " + ex.getMessage();
						ErrorReporter.getDefault().showError(msg, "Error redefining templates", new Object[0]);
						PluginLogger.getDefault().log(LogConstants.Severity.ERROR, msg, ex);
					}
				}
			});
		} else {
			throw new RuntimeException("Failed to reload template");
		}
	}

	/**
	 * Builds an import header for a template from the specified owner.
	 */
	private String buildImportHeader(XpandResource owner) {
		// Importing the profile lets the stereotype name used in DEFINE parameters resolve.
		String stereotypeImport = settings.getProfileName();
		StringBuilder headerBuffer = new StringBuilder();
		// Tracks what is already imported so owner imports repeating a default or the profile are
		// not written twice.
		Set<String> imports = new LinkedHashSet<String>();
		for (String s : defaultImports) {
			headerBuffer.append("«").append(importPrefix).append(s).append(
					"»").append('\n');
			imports.add(s);
		}

		headerBuffer.append("«").append(importPrefix).append(stereotypeImport).append(
				"»").append('\n');
		imports.add(stereotypeImport);

		// A null owner fails instanceof, so owner imports and extensions are skipped when bodies
		// are not copied.
		if (owner instanceof Template) {
			ImportDeclaration[] ownerImports = ((Template) owner).getImports();
			for (ImportDeclaration id : ownerImports) {
				String s = id.getImportString().toString();
				if (!imports.contains(s)) {
					headerBuffer.append("«").append(importPrefix).append(s).append(
							"»").append('\n');
					imports.add(s);
				}
			}
		}

		if (settings.isCopyTemplateBodies()) {
			// For "java::default::Class" this imports "java::default", the source template's
			// namespace; a name with no "::" past position 0 adds nothing.
			String qualifiedName = owner.getFullyQualifiedName();
			int index = qualifiedName.lastIndexOf("::");
			if (index > 0) {
				String s = qualifiedName.substring(0, index);
				headerBuffer.append("«").append(importPrefix).append(s).append(
						"»").append('\n');

				imports.add(s);
			}
		}

		if (!imports.isEmpty()) {
			headerBuffer.append('\n');
		}

		Set<String> extensions = new LinkedHashSet<String>();
		for (String s : defaultExtensions) {
			headerBuffer.append("«").append(extensionPrefix).append(s).append(
					"»").append('\n');
			extensions.add(s);
		}

		if (owner instanceof Template) {
			for (ExtensionImportDeclaration e : ((Template) owner).getExtensions()) {
				final String s = e.getImportString().toString();
				if (!extensions.contains(s)) {
					headerBuffer.append("«").append(extensionPrefix).append(s).append(
							"»").append('\n');
					extensions.add(s);
				}
			}
		}

		if (!extensions.isEmpty()) {
			headerBuffer.append('\n');
		}

		return headerBuffer.toString();
	}

	private String buildDefinitionBlock(XpandDefinition definition, String fileContents) {
		// Compared by identity below, so only that exact parameter object gets the stereotype
		// type.
		DeclaredParameter context_param = paramLocator.findContextParameter(definition);
		StringBuilder defBuffer = new StringBuilder();
		// Produces e.g. «DEFINE name (MyStereotype self, String x) FOR Type», with the context
		// parameter retyped.
		defBuffer.append('\n').append("«").append("DEFINE ").append(definition.getName());
		defBuffer.append(" (");
		boolean first = true;
		for (DeclaredParameter param : definition.getParams()) {
			if (!first) {
				defBuffer.append(", ");
			}
			first = false;
			if (context_param != param) {
				defBuffer.append(param.getType().toString());
			} else {
				defBuffer.append(settings.getStereotypeName());
			}
			defBuffer.append(" ").append(param.getName().toString());
		}
		defBuffer.append(")");
		// Names containing "_FRG_" get one extra space before FOR.
		if (definition.getName().contains("_FRG_")) {
			defBuffer.append(" ");
		}
		defBuffer.append(" FOR ").append(definition.getTargetType());
		defBuffer.append("»");
		
		boolean def_has_body = false; 
		if (settings.isCopyTemplateBodies() && definition instanceof AbstractDefinition) {
			// Insert body of template if requested.
			Statement[] definitionBody = ((AbstractDefinition) definition).getBody();
			if (definitionBody.length > 0) {
				// The body spans from the first statement's start to the last one's end, trimmed
				// by one character each side: start 100 and end 250 give substring(101, 249).
				int bodyStartOffset = definitionBody[0].getStart();
				int bodyEndOffset = definitionBody[definitionBody.length - 1].getEnd();
				String definitionBodyContent = fileContents.substring(bodyStartOffset + 1, bodyEndOffset - 1);
				// Replacement positions are relative to the substring, matching the offset
				// computed in collectExpandReferences.
				List<TextReplacement> positions = collectExpandReferences(definition);
				definitionBodyContent = ReferenceQualifier.getInstance().qualify(definitionBodyContent, positions, true);
				defBuffer.append(definitionBodyContent);
				def_has_body = true;
			}
		}
		
		// A definition with no copied body gets a REM placeholder so the DEFINE block is never
		// empty.
		if (!def_has_body) {
			defBuffer.append("\n");
			defBuffer.append("«").append("REM").append("»");
			defBuffer.append(" TODO: Provide content ");
			defBuffer.append("«").append("ENDREM").append("»").append('\n');
		}
		
		defBuffer.append("«").append("ENDDEFINE").append("»").append('\n');
		return defBuffer.toString();
	}
	
	/**
	 * Collects the positions of unqualified expand statements in the body of a definition.
	 * @param definition the definition whose expand statements are collected
	 * @return a list of {@link TextReplacement} objects
	 */
	private List<TextReplacement> collectExpandReferences(
			XpandDefinition definition) {
		
		final int offset;
		if (definition instanceof AbstractDefinition) {
			Statement[] definitionBody = ((AbstractDefinition) definition).getBody();
			// Shifts source offsets to the body substring that starts at start + 1: with start
			// 100, an EXPAND name at 130 lands at 29.
			offset = definitionBody.length > 0 ? -definitionBody[0].getStart() - 1 : 0;
		} else {
			offset = 0;
		}
		
		final List<TextReplacement> references = new ArrayList<TextReplacement>();
		// "java/default/Class.xpt" becomes "java::default::Class::", the prefix inserted before
		// unqualified names.
		final String ownerName = definition.getFileName().replaceAll("/", "::").replaceAll("\\.xpt$", "::");
		
		new AbstractXpandVisitor<Object>() {
			@Override
			public Object visitExpandStatement(ExpandStatement expandStatement,
					Object context) {
				// Names already containing "::" are left alone; equal start and end make the
				// replacement a pure insertion.
				if (!expandStatement.getDefinition().toString().contains("::")) {
					int start = offset + expandStatement.getDefinition().getStart();
					references.add(new TextReplacement(start, start, ownerName));
				}
				// Calling super keeps traversal going, so nested EXPAND statements are visited
				// too.
				return super.visitExpandStatement(expandStatement, context);
			}
		}.traverse(definition, null);
		
		return references;
	}

	/**
	 * Reads the contents of a resource found by the resource loader, detecting its charset.
	 * @param resource
	 *            The resource to read.
	 * @return The contents of the file, as a string.
	 * @throws UnsupportedEncodingException
	 *             Thrown when the charset of the resource is not supported.
	 * @throws IOException
	 *             Thrown when a problem occurs while reading the resource.
	 * @throws CoreException
	 *             Thrown when the charset of the resource could not be determined and the workspace charset of the
	 *             file could not be read.
	 */
	private String readResourceText(String resource) throws UnsupportedEncodingException, IOException, CoreException {
		URL rephrase = ResourceLoaderFactory.createResourceLoader().getResource(resource);
		BufferedInputStream rephraseIS = new BufferedInputStream(rephrase.openStream());
		CharsetDetector detector = new CharsetDetector();
		// The BufferedInputStream supplies the mark/reset support the detector needs, so sampled
		// bytes are still there for the reader.
		detector.setText(rephraseIS);
		CharsetMatch match = detector.detect();
		if (match != null) {
			return readFully(match.getReader());
		} else {
			// Without a detection result, the stream is decoded with the workspace charset of the
			// file at the URL's path.
			IFile rephraseFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(rephrase.getPath()));
			return readFully(new InputStreamReader(rephraseIS, rephraseFile.getCharset()));
		}
	}

	private String readFully(Reader in) throws IOException {
		// Starts with 131072 characters of capacity (32 << 12) and reads in 4096-character chunks.
		StringBuilder sb = new StringBuilder(32 << 12);
		try {
			char[] buf = new char[(1 << 12)];
			int n = -1;
			while ((n = in.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
		} finally {
			// The reader is closed even when reading fails, which closes the underlying stream as
			// well.
			in.close();
		}
		return sb.toString();
	}
}
