package com.velmetia.xpandpp.template;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ErrorStatus;
import com.velmetia.text.regions.RegionReplacer;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.obf.xpand.StatusErrorHandler;
import com.velmetia.obf.xpand.XpandTemplateParser;
import com.velmetia.xpandpp.ast.XpandppSyntaxElement;
import com.velmetia.xpandpp.rewrite.AbstractRewriter;
import com.velmetia.xpandpp.rewrite.ElementCollector;
import com.velmetia.xpandpp.rewrite.OffsetShiftingVisitor;
import com.velmetia.xpandpp.rewrite.RegionRewriter;
import com.velmetia.xpandpp.rewrite.StatementRewriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.xtend.parser.ErrorHandler;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

/**
 * Parses the given text and transforms it into xpand format.
 */
public class XpandConverter {

	/**
	 * Singleton instance.
	 */
	private static XpandConverter instance;

	/**
	 * Lazy creation without synchronization; callers can create more than one instance if they
	 * race.
	 */
	public static XpandConverter getInstance() {
		if (instance == null) {
			instance = new XpandConverter();
		}
		return instance;
	}

	/**
	 * Hidden constructor.
	 */
	private XpandConverter() {
		// hide constructor
	}

	/**
	 * Transforms <code>text</code> with Xpand++ information into a standard
	 * Xpand++ format. If <code>text</code> cannot be parsed or if
	 * <code>text</code> does not contain any Xpand++ specific information simply
	 * return the input. Otherwise return converted parsable text.
	 * 
	 * @param text the text that should be transformed to xpand
	 * @param options the options
	 * @param handler the handler
	 * @param fqn the fqn
	 * @return the converted text, or the input text if it cannot be converted
	 */
	public static String convert(String text, CodeGenOptions options,
			String fqn, StatusErrorHandler handler) {
		return convert(text, options, fqn, handler, null);
	}

	/**
	 * Transforms <code>text</code> with Xpand++ information into a standard
	 * Xpand++ format. If <code>text</code> cannot be parsed or if
	 * <code>text</code> does not contain any Xpand++ specific information simply
	 * return the input. Otherwise return converted parsable text.
	 * 
	 * @param text the text that should be transformed to xpand
	 * @param options the options
	 * @param handler the handler
	 * @param fqn the fqn
	 * @param result list that receives the applied changes (may be
	 *          <code>null</code>)
	 * @return the converted text, or the input text if it cannot be converted
	 */
	public static String convert(String text, CodeGenOptions options,
			String fqn, StatusErrorHandler handler, List<TextRegion> result) {
		String condensed = null;
		Reader reader = new StringReader(text);
		try {
			// parse the file
			Template xpandTree = XpandTemplateParser.file(reader, fqn, handler);

			// something went totally wrong
			if (xpandTree == null || (handler != null && handler.hasErrors())) {
				condensed = text;
			} else {
				// A template outside a source folder has no name; it converts with the parser's.
				if (fqn != null) {
					xpandTree.setFullyQualifiedName(fqn);
				}
				AbstractRewriter rewriter = new StatementRewriter(options);
				try {
					// A rewriter that cannot convert signals this with
					// UnsupportedOperationException, which is caught below.
					rewriter.walk(xpandTree);
					List<TextRegion> infos = rewriter.getChanges();
					condensed = RegionReplacer.getInstance().replaceRegions(text,
							infos, true);
					// Shifting runs after the text is rebuilt from the same changes, so tree
					// offsets match the condensed text.
					new OffsetShiftingVisitor(rewriter.getChanges())
							.walk(xpandTree);
					if (result != null) {
						// Changes are appended, never cleared, so entries already in the caller's
						// list stay in place.
						result.addAll(rewriter.getChanges());
					}
				} catch (UnsupportedOperationException ex) {
					// Errors are reported only when a handler is given.
					if (handler != null) {
						reportConversionErrors(xpandTree, options, handler);
					}
					condensed = text;
				}
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// close silently
			}
		}

		return condensed;
	}

	/**
	 * Reports errors that occurred during Xpand++ conversion.
	 * 
	 * @param rootElement the root element of the template
	 * @param options the options
	 * @param handler the handler
	 */
	public static void reportConversionErrors(Template rootElement,
			CodeGenOptions options, StatusErrorHandler handler) {
		ElementCollector collector = new ElementCollector(options);
		collector.walk(rootElement);
		// Reports one error for each located Xpand++ element, giving file name and line. With none
		// found, it reports a single generic error.
		if (!collector.getElements().isEmpty()) {
			for (XpandppSyntaxElement step : collector.getElements()) {
				handler
						.handleError(new ErrorStatus(XpandMessage.FAIL_CONVERSION_XPANDPP_LOCATION,
								new Object[] { step.getFileName(), Integer.toString(step.getLine())}));
			}
		} else {
			handler.handleError(new ErrorStatus(XpandMessage.FAIL_CONVERSION_XPANDPP_UNKNOWN));
		}
	}

	/**
	 * Transforms <code>text</code> with Xpand++ information into a standard
	 * Xpand++ format. If <code>text</code> cannot be parsed or if
	 * <code>text</code> does not contain any Xpand++ specific information simply
	 * return <code>null</code>. Otherwise return converted parsable text.
	 * 
	 * @param text the text that is to be condensed
	 * @param fileName the name of the file (may be <code>null</code> or invalid)
	 * @param options the options
	 * @param handler the handler
	 * @return the converted text or <code>null</code>
	 */
	public static String convertNamed(String text, String fileName,
			CodeGenOptions options, ErrorHandler handler) {
		String newText = null;
		Reader reader = new StringReader(text);
		try {
			// parse the file
			Template xpandTree = XpandTemplateParser.file(reader, fileName,
					handler);
	
			// something went wrong
			if (xpandTree == null) {
				// A failed parse returns null here, but exceptions from the rewrite still reach
				// the caller.
				return null;
			}
	
			// the file name may not be valid
			String fqn = resolveFqn(fileName);
			// If the name cannot be resolved, the tree keeps whatever name the parser gave it.
			if (fqn != null) {
				xpandTree.setFullyQualifiedName(fqn);
			}
	
			AbstractRewriter rewriter = new RegionRewriter(options);
			rewriter.walk(xpandTree);
			List<TextRegion> infos = rewriter.getChanges();
			newText = RegionReplacer.getInstance().replaceRegions(text, infos,
					true);
		} finally {
			try {
				reader.close();
			} catch (IOException ex) {
				// close silently
			}
		}
		return newText;
	}

	/**
	 * Determines the fully qualified name for a given file name. The
	 * <code>fileName</code> may contain a workspace-relative path or an absolute
	 * path. It should be a valid Xtend file name.
	 * 
	 * @param fileName name of the file to determine the name for
	 * @return fully-qualified name of the given file
	 */
	public static String resolveFqn(String fileName) {
		if (fileName == null) {
			return null;
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// try loading the workspace-relative path
		IResource source = root.findMember(fileName);
		if (source == null) {
			// try loading the absolute path
			IFile[] files = root.findFilesForLocationURI(new File(fileName)
					.toURI());
			if (files.length > 0) {
				source = files[0];
			}
		}
		if (source == null) {
			return null;
		}

		try {
			// we got the resource
			// determine the whereabouts of the project: project-relative path
			IPath resPath = source.getProjectRelativePath();
			// load the java project to determine the package fragment root
			IProject project = source.getProject();
			IJavaProject javaProject = JavaCore.create(project);

			if (javaProject != null && javaProject.exists()) {
				// start matching: find the package fragment root that is our
				// container
				for (IPackageFragmentRoot root2 : javaProject
						.getPackageFragmentRoots()) {
					// Archive and external roots have no workspace folder to match the path
					// against.
					if (root2.isArchive() || root2.isExternal()) {
						continue;
					}

					root2.open(new NullProgressMonitor());

					// the resource may be null
					IResource resource = root2.getResource();
					if (resource == null) {
						continue;
					}

					// compare position of package fragment
					IPath root2Path = resource.getProjectRelativePath();
					if (root2Path.isPrefixOf(resPath)) {
						int prefixLength = root2Path.segmentCount();
						// A resource equal to the root itself has no segments for a name, so that
						// root is skipped.
						if (resPath.segmentCount() > prefixLength) {
							// we successfully found the path
							StringBuilder builder = new StringBuilder();
							String[] segments = resPath.segments();
							// Every folder below the source root becomes a "::" part. For root
							// "src" and file "src/a/b/T.xpt" the result is "a::b::T".
							for (int i = prefixLength; i < segments.length - 1; i++) {
								builder.append(segments[i]);
								builder.append("::");
							}
							// Only the last extension is stripped, so "T.v2.xpt" becomes "T.v2".
							builder.append(segments[segments.length - 1]
									.replaceFirst("\\.[^.]*$", ""));
							return builder.toString();
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while reading the Java model is logged and yields null rather than
			// propagating.
			ErrorReporter.getInstance().log(XpandMessage.FAIL_RESOLVE_FQN,
					ex);
			return null;
		}
		// Reached when no source root contains the file, or the project is not a Java project.
		ErrorReporter.getInstance().reportMessage(XpandMessage.FAIL_RESOLVE_FQN);
		return null;
	}
}
