/*
 * Turns the mapping files of the registered convention sources and the contributions to one
 * extension point into a list of FeatureConvention objects. loadConventions opens each source's
 * URL, and parseStream passes every meaningful line to parseConvention; the source's own
 * conventions follow, and extension conventions come last. parseExtensions rebuilds each extension
 * element into the same one-line text syntax, so both inputs go through parseConvention. That
 * method splits a line at '#' and '-' into class, feature (a field, or a method with parameter
 * types) and content convention, and parseContentConvention parses the last part recursively
 * around <OR> and <AND>. Bad lines or elements are reported through the ErrorReporter and skipped
 * rather than stopping the load.
 */
package com.velmetia.conventions.parsing;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.conventions.CompositeConvention;
import com.velmetia.obf.conventions.ConventionFactory;
import com.velmetia.obf.conventions.ConventionParseException;
import com.velmetia.obf.handlers.ClassHandlerFactory;
import com.velmetia.obf.handlers.FieldHandlerFactory;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.emf.util.PluginRegistryListeners;
import com.velmetia.codegen.preferences.ReversePreferences;
import com.velmetia.obf.report.Message;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resolve.FeatureBuilder;
import com.velmetia.obf.reverse.persistence.ConventionSource;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.rules.ConventionApplier;
import com.velmetia.obf.rules.FeatureConvention;
import com.velmetia.obf.text.BlockSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Loads feature conventions from the mapping files of the registered sources
 * and from extensions. In a mapping file, lines starting with ## are comments
 * and <eof> ends the file.
 */
public class ConventionLoader {

	/**
	 * Identifier of the extension point whose contributions parseExtensions turns into
	 * conventions.
	 */
	private static final String EXTENSION_POINT_ID = "com.velmetia.codegen.reverse.codestyleFeatureConvention";
	private static final String CLASS_NAME = ConventionLoader.class.getName();

	/**
	 * Preference key read by resolveClassHandler and resolveField; when true they return unknown
	 * handlers instead of rethrowing the lookup exception, and it defaults to false.
	 */
	public final static String CREATE_UNKNOWN_HANDLER_KEY = CLASS_NAME + ".CreateUnknownHandler";
	public final static String USE_CONSTRAINTS_KEY = CLASS_NAME + ".UseConstraintsFromMetaModel";

	/**
	 * Compared against the trimmed line, so surrounding whitespace still ends the file.
	 */
	private static final String EOF_MARKER = "<eof>";

	/**
	 * Both collaborators are fetched from plugin singletons once, when the loader is constructed,
	 * not on each parse.
	 */
	private final ReversePreferences settings = ReversePlugin.getInstance().getPreferenceStore();
	private final FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();

	/**
	 * Scanner that treats quoted strings as blocks when searching the
	 * convention text
	 */
	private final BlockSet textScanner = new BlockSet(new BlockSet.BlockDefinition[] {
			new BlockSet.BlockDefinition("\"", "\"", "\\"), new BlockSet.BlockDefinition("'", "'", "\\") });

	/**
	 * Loads the conventions of all registered sources and of the extensions.
	 * 
	 * @return the loaded conventions
	 */
	public List<FeatureConvention> loadConventions() {

		// Order of the result: per source, the parsed file conventions and then that source's own
		// conventions; extension conventions are appended after all sources.
		final LinkedList<FeatureConvention> retval = new LinkedList<FeatureConvention>();

		ErrorReporter messageLog = ErrorReporter.getInstance();

		// first load the conventions of each source
		for (ConventionSource currentSource : ReversePlugin.getInstance().getReverseProviders()) {
			// A source without a URL contributes only its getConventions list.
			URL url = currentSource.getUrl();
			if (url != null) {
				InputStream ins = null;
				try {

					ins = url.openStream();

					retval.addAll(parseStream(ins, url, messageLog));

				} catch (IOException e) {
					// Only failures from opening the stream land here; errors in individual lines
					// are reported inside parseStream.
					messageLog.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_READING_MAPPINGS_FILE, new Object[] { url,
							e.getMessage(), e });
				} finally {
					// Closing in finally releases the stream even when opening or parsing failed;
					// a failing close is ignored.
					try {
						if (ins != null) {
							ins.close();
						}
					} catch (IOException e) {
						// ignore
					}
				}
			}

			// A null list means the source has no extra conventions.
			List<FeatureConvention> conventions = currentSource.getConventions();
			if (conventions != null) {
				retval.addAll(conventions);
			}

		}

		// load extensions
		retval.addAll(this.loadExtensionConventions(messageLog));

		return retval;
	}

	/**
	 * Parses a mappings file and returns the conventions found in it.
	 * 
	 * @param bis
	 *            the stream of the mappings file
	 */
	private Collection<? extends FeatureConvention> parseStream(InputStream bis, URL url, ErrorReporter messageLog) {

		final List<FeatureConvention> conventions = new ArrayList<FeatureConvention>();

		// No charset is given, so the reader decodes with the platform default encoding.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(bis));

		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				// Trimming first lets indented "##" comments and an indented <eof> marker be
				// recognised.
				line = line.trim();
				if (line.length() == 0 || line.startsWith("##")) {
					continue; // empty line or comment
				} else if (EOF_MARKER.equals(line)) {
					break; // finish parsing, because EOF has been reached
				} else {
					// Each failing line is reported with its text and URL and then skipped, so one
					// bad line does not lose the others.
					try {
						final FeatureConvention io = parseConvention(line, messageLog);
						conventions.add(io);
					} catch (ClassNotFoundException e) {
						messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
								new Object[] { line, url, e.getMessage(), e });
					} catch (NoSuchFieldException e) {
						messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
								new Object[] { line, url, e.getMessage(), e });
					} catch (NoSuchMethodException e) {
						messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
								new Object[] { line, url, e.getMessage(), e });
					} catch (ConventionParseException e) {
						messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
								new Object[] { line, url, e.getMessage(), e });
					} catch (RuntimeException e) {
						messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
								new Object[] { line, url, e.getMessage(), e });
					}
				}
			}
		} catch (IOException e) {
			// A read failure ends the loop, but conventions parsed before it are still returned.
			messageLog.report(
					LogMessage.META_STRATEGY_PARSER_ERROR_READING_MAPPINGS_FILE, new Object[] { url,
					e.getMessage(), e });

		}

		return conventions;
	}

	private Collection<? extends FeatureConvention> loadExtensionConventions(ErrorReporter messageLog) {

		// Outside a running platform there is no registry, so no extension conventions are added.
		if (!PluginRegistryListeners.isPlatformRunning()) {
			return Collections.emptyList();
		}
		Collection<FeatureConvention> conventions = parseExtensions(
				PluginRegistryListeners.getExtensions(EXTENSION_POINT_ID), messageLog);

		// This lookup only checks that the extension point is declared; the conventions come from
		// the call above.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint connectWizardExtensionPoint = registry
				.getExtensionPoint("com.velmetia.codegen.reverse.codestyleFeatureConvention");

		// A missing extension point is only logged; the conventions already read through
		// PluginRegistryListeners are still returned.
		if (connectWizardExtensionPoint == null) {

			messageLog
					.log(Message.MessageSeverity.ERROR,
							"Did not find extension point '"
									+ "com.velmetia.codegen.reverse.codestyleFeatureConvention" + "'");
		}

		return conventions;
	}

	private Collection<FeatureConvention> parseExtensions(IExtension[] extensions, ErrorReporter messageLog) {
		// LinkedHashSet keeps contribution order and drops a convention equal to one already
		// added.
		Collection<FeatureConvention> conventions = new LinkedHashSet<FeatureConvention>();

		// parse all extensions
		for (IExtension ext : extensions) {

			// all configuration elements of the extension
			for (IConfigurationElement connectElement : ext.getConfigurationElements()) {

				// Name of the outer element, used as the prefix for profileElement targets.
				String profileElementName = connectElement.getAttribute("name");

				// all "profileElement" OR "javaElement" elements
				for (IConfigurationElement targetElement : connectElement.getChildren()) {

					// description of the target.
					StringBuilder targetElementName = new StringBuilder(50);

					// Example: outer name "P" and profileElement name "S" give "P::S"; a
					// javaElement uses its class attribute, and any other child name leaves the
					// target empty, so the built line starts with '#' and parseConvention rejects
					// it.
					if (targetElement.getName().equals("profileElement")) {
						targetElementName.append(profileElementName).append("::")
								.append(targetElement.getAttribute("name"));
					} else if (targetElement.getName().equals("javaElement")) {
						targetElementName.append(targetElement.getAttribute("class"));
					}

					// all convention elements of the target
					for (IConfigurationElement conventionElement : targetElement.getChildren()) {

						// Builds "target#feature - Type1 ( params ) <AND> Type2", the same syntax
						// as a mapping file line.
						StringBuilder reverseString = new StringBuilder(255);
						reverseString.append(targetElementName);

						reverseString.append(
								"#" + conventionElement.getAttribute("feature") + " - ");

						boolean first = true;
						for (IConfigurationElement constraint : conventionElement.getChildren()) {
							if (!first) {
								reverseString.append(" <AND> ");
							}
							first = false;
							// The greedy pattern strips everything up to and including the last
							// dot, so "a.b.XConvention" becomes "XConvention".
							reverseString.append(constraint.getAttribute("type").replaceFirst("^.*\\.", ""));
							String parameters = constraint.getAttribute("parameters");
							if (parameters != null) {
								reverseString.append(" ( ").append(parameters).append(" ) ");
							}
						}

						// Any exception, parse errors included, is reported with the target and
						// extension id, and the remaining elements are still processed.
						try {
							conventions.add(parseConvention(reverseString.toString(), messageLog));
						} catch (Exception e) {
							messageLog.report(LogMessage.META_STRATEGY_PARSER_ERROR_FROM_EXTENSION,
									new Object[] { targetElementName, ext.getUniqueIdentifier(), e.getMessage(),
									e });

						}

					}
				}
			}
		}
		return conventions;
	}

	/**
	 * parses a convention
	 * 
	 * @param line
	 *            a well formed convention for code (connect) feature.
	 * @return the parsed convention
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException
	 * @throws NoSuchMethodException
	 * @throws ConventionParseException
	 */
	public FeatureConvention parseConvention(String line, ErrorReporter log) throws ClassNotFoundException,
			NoSuchFieldException, NoSuchMethodException, ConventionParseException {
		final char[] text = line.toCharArray();

		// The scanner skips quoted text; a result of -1 (no '#') and 0 (empty class part) are both
		// rejected.
		int hashPos = textScanner.indexOf(text, '#', 0);
		if (hashPos <= 0) {
			throw new ConventionParseException("Feature separator sign '#' not found.");
		}

		ClassHandler classHandler = resolveClassHandler(line.substring(0, hashPos).trim());

		// dashPos is the index just after the first '-' following '#', so a missing dash turns -1
		// into 0.
		int dashPos = textScanner.indexOf(text, '-', hashPos) + 1;
		if (dashPos == 0) {
			throw new ConventionParseException("Constraint separator sign '-' not found.");
		}

		// parameter types of the feature, empty if there are none
		final List<ClassHandler> params = new ArrayList<ClassHandler>();

		FeatureHandler featureHandler;
		// The '(' is searched only between '#' and the dash, so parentheses in the constraints
		// never make the feature a method.
		int openingBracePos = textScanner.indexOfInRange(text, '(', hashPos + 1, dashPos - 1);
		if (openingBracePos == -1) {

			try {

				// Example: in "Foo#bar - X" hashPos is 3 and the dash is at 8, so dashPos is 9 and
				// the field name is substring(4, 8) trimmed, "bar".
				featureHandler = resolveField(classHandler, line.substring(hashPos + 1, dashPos - 1).trim());
			} catch (StringIndexOutOfBoundsException e) {

				// Rethrown as a parse exception so callers report it like any other bad line.
				throw new ConventionParseException(e.getMessage(), e);
			}

		} else {

			final String name = line.substring(hashPos + 1, openingBracePos).trim();

			final List<String> StringLits = new LinkedList<String>();
			// Text between commas is collected piece by piece; the piece after the last comma runs
			// up to ')'.
			int lastPos = openingBracePos + 1;
			int nextPos = -1;
			do {
				nextPos = textScanner.indexOfInRange(text, ',', lastPos, dashPos - 1);
				if (nextPos != -1) {
					StringLits.add(line.substring(lastPos, nextPos).trim());
					lastPos = nextPos + 1;
				}
			}
			while (nextPos != -1);

			nextPos = textScanner.indexOfInRange(text, ')', lastPos, dashPos - 1);
			if (nextPos == -1) {
				throw new ConventionParseException("Closing brace ')' not found.");
			}
			final String lastStrLit = line.substring(lastPos, nextPos).trim();
			// Parameter types are resolved only when the last piece is non-empty, so "m()" yields
			// an empty parameter list.
			if (lastStrLit.length() != 0) {
				StringLits.add(lastStrLit);

				for (final String p : StringLits) {
					if (p == null) {
						params.add(null);
					} else {
						final ClassHandler paramType = resolveClassHandler(p);
						params.add(paramType);
					}
				}
			}
			// The method is looked up by name and the ordered list of resolved parameter types.
			featureHandler = FeatureBuilder.resolveMethod(classHandler, name, params);

		}

		// Everything after the dash is the content convention.
		final ContentConvention2 contentConvention = parseContentConvention(line.substring(dashPos), log);

		final ContentConvention2 finalConvention;

		// For convenience reduce CompositeConventions with exactly one
		// contentConvention to its contentConvention.
		if (contentConvention instanceof CompositeConvention) {
			CompositeConvention cc = (CompositeConvention) contentConvention;
			if (cc.getConventions().size() == 1) {
				finalConvention = cc.getConventions().get(0);
			} else {
				finalConvention = cc;
			}
		} else {
			finalConvention = contentConvention;
		}

		// Empty for fields, otherwise the method's parameter types in declaration order.
		ClassHandler[] handlersArray = params.toArray(new ClassHandler[params.size()]);

		final FeatureConvention featureConvention = new ConventionApplier(classHandler, featureHandler, finalConvention,
				handlersArray);

		return featureConvention;
	}

	@SuppressWarnings("unchecked")
	private ContentConvention2 parseContentConvention(String cc, ErrorReporter log) throws ConventionParseException {

		cc = cc.trim();
		// Only the first '(' and the first operator are compared, to decide how the leading
		// convention ends.
		final int braceIndex = cc.indexOf('(');
		final int realBraceIndex = braceIndex == -1 ? cc.length() : braceIndex;

		final int orIndex = cc.indexOf("<OR>");
		final int andIndex = cc.indexOf("<AND>");
		final int indOfOperator = minPosition(orIndex, andIndex);

		// The name of the first convention.
		final String convAsStr;
		// All constraints for this convention.
		final List<String> constraints;
		// The index in cc where this convention ends.
		final int endOfConventionIndex;

		// Example: for "A <OR> B(x)" the operator is at 2 and the brace at 9, so the first
		// convention is "A" with no constraints.
		if (indOfOperator != -1 && indOfOperator < realBraceIndex) {
			// The operator comes first and so there are no constraints.
			convAsStr = cc.substring(0, indOfOperator).trim();
			constraints = null;
			endOfConventionIndex = indOfOperator;
		} else {
			// A constraint comes first. (Do not get confused if the
			// constraint contains an operator sign)
			convAsStr = cc.substring(0, realBraceIndex).trim();

			// The entry key is the number of characters the constraints used, counted from the
			// brace, so adding realBraceIndex gives the end position in cc.
			final Map.Entry<Integer, List<String>> aMapEntries = ConventionFactory.parseConstraints(cc.substring(realBraceIndex));
			constraints = aMapEntries.getValue();
			final int endOfConstraints = realBraceIndex + aMapEntries.getKey();
			endOfConventionIndex = endOfConstraints;
		}

		final ContentConvention2 convention = ConventionFactory.createConvention(convAsStr, constraints,
				log);
		// Whatever follows the first convention is either an operator and more conventions, or
		// must be empty.
		final String tailCc = cc.substring(endOfConventionIndex).trim();
		if (tailCc.startsWith("<OR>") || tailCc.startsWith("<AND>")) {
			// In cc follows either an <AND> or an <OR>.
			if (endOfConventionIndex == cc.length()) {
				throw new ConventionParseException(String.format(
						"Error parsing ContentConvention: Though there is a '%s'/'%s', no other convention follows!",
						"<OR>", "<AND>"));
			}

			final boolean isOR;
			final String tail;

			if (tailCc.startsWith("<OR>")) {
				isOR = true;
				tail = tailCc.substring("<OR>".length());
			} else {
				isOR = false;
				tail = tailCc.substring("<AND>".length());
			}

			// The tail is parsed recursively, so "A <OR> B <AND> C" becomes combine(A, combine(B,
			// C, AND), OR): the operators group to the right.
			final ContentConvention2 tailContConv = this.parseContentConvention(tail, log);
			return ConventionFactory.combine(convention, tailContConv, isOR);
		}
		// Any leftover text that is not an operator is an error rather than being ignored.
		if (endOfConventionIndex != cc.length()) {
			throw new ConventionParseException(String.format(
					"Error parsing ContentConvention: Unknown characters in '%s' after pos '%s'.",
					cc, Integer.valueOf(endOfConventionIndex)));
		}
		return convention;
	}

	/**
	 * Returns the earlier of two indexOf results, treating -1 as not found; it is -1 only if both
	 * are.
	 */
	private int minPosition(int num1, int num2) {
		if (num1 == -1) {
			return num2;
		}
		if (num2 == -1) {
			return num1;
		}
		return Math.min(num2, num1);
	}

	/**
	 * Resolves a class name through the feature access module, falling back to an unknown handler
	 * only when CREATE_UNKNOWN_HANDLER_KEY is set.
	 */
	private ClassHandler resolveClassHandler(String className) throws ClassNotFoundException {

		try {
			return featureAccessModule.getClassHandler(className);
		} catch (ClassNotFoundException e) {
			if (settings.getBoolean(CREATE_UNKNOWN_HANDLER_KEY, false)) {
				return ClassHandlerFactory.createUnknown(featureAccessModule);
			}
			throw e;
		}
	}

	/**
	 * Resolves a field of the given class; with CREATE_UNKNOWN_HANDLER_KEY set, a missing field
	 * yields an unknown field handler with that name.
	 */
	private FieldHandler resolveField(ClassHandler classHandler, String fieldName) throws NoSuchFieldException {
		try {
			return classHandler.getField(fieldName);
		} catch (NoSuchFieldException e) {
			if (settings.getBoolean(CREATE_UNKNOWN_HANDLER_KEY, false)) {
				return FieldHandlerFactory.createUnknown(classHandler, fieldName, null);
			}
			throw e;
		}
	}

}
