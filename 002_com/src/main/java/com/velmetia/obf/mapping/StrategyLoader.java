/*
 * Builds the list of convention rules that tie a class feature to a convention, taking for each
 * provider the rules from its mapping file and then its own descriptors, and adding the
 * extension-point rules last. Mapping-file lines and extension entries are both turned into the
 * same text form, 'Class#feature - Convention(args) <AND> ...', and passed to parseInstruction.
 * That method resolves the class and the field or method through the feature access module and
 * hands the rest to the recursive parseConvention. Instructions that fail to parse are reported
 * and skipped, and unresolvable classes or fields can be replaced by unknown placeholders through
 * a preference.
 */
package com.velmetia.obf.mapping;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.obf.convention.CompositeConvention;
import com.velmetia.obf.convention.ConventionFactory;
import com.velmetia.obf.convention.ConventionParseException;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.emf.util.PluginRegistryListeners;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.conventions.rules.ConventionRule;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.unknown.UnknownClass;
import com.velmetia.obf.unknown.UnknownField;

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
 * Loads strategies from the providers' mapping files and from extensions.
 */
public class StrategyLoader {

	/**
	 * Both the extension list and the registry lookup in loadExtensionStrategies use this id; if
	 * the registry has no such point the extensions are not parsed.
	 */
	private static final String EXTENSION_POINT_ID = "com.velmetia.codegen.reverse.codestyleFeatureConvention";
	private static final String CLASS_NAME = StrategyLoader.class.getName();
	/**
	 * Preference read by resolveClass and resolveField with default false; when true, an
	 * unresolvable class or field becomes an unknown placeholder instead of failing the
	 * instruction.
	 */
	public static final String CREATE_UNKNOWN_HANDLER_KEY = CLASS_NAME + ".CreateUnknownHandler";
	public static final String USE_CONSTRAINTS_KEY = CLASS_NAME + ".UseConstraintsFromMetaModel";

	/**
	 * Compared against the whole trimmed line, so the marker must stand alone on its line to take
	 * effect.
	 */
	private static final String EOF_MARKER = "<eof>";

	private final ReversePreferences preferences;
	private final FeatureAccessModule featureAccess;

	/**
	 * Every separator search in parseInstruction ('#', '-', '(', ',' and ')') goes through this
	 * scanner. It is configured with a double-quote block and a single-quote block, each taking a
	 * backslash as its third argument.
	 */
	private final BlockSet quoteScanner;

	/**
	 * Reads the preferences and the feature access module from the plugin singletons, so both must
	 * be available before a loader is created.
	 */
	public StrategyLoader() {
		preferences = ReversePlugin.getInstance().getPreferences();
		featureAccess = Activator.getDefault().getFeatureAccessModule();

		quoteScanner = new BlockSet(
				new BlockDefinition[] {
						new BlockDefinition("\"", "\"", "\\"),
						new BlockDefinition("'", "'", "\\")
				});
	}

	/**
	 * For each provider the mapping-file rules come before its descriptors, and all extension
	 * rules come last. A provider without a mapping URL contributes only its descriptors, and a
	 * null descriptor list is skipped.
	 */
	public List<RuleBase> loadStrategies() {
		final List<RuleBase> strategies = new LinkedList<RuleBase>();
		ErrorReporter errorReporter = ErrorReporter.getInstance();

		for (ReverseProviderBase provider : ReversePlugin.getInstance().getProviders()) {
			final URL mappingsUrl = provider.getProviderMappingsUrl();
			if (mappingsUrl != null) {
				InputStream inStream = null;
				try {
					inStream = mappingsUrl.openStream();
					strategies.addAll(parseStream(inStream, mappingsUrl, errorReporter));
				} catch (IOException e) {
					// Failures to open the file land here and the provider's descriptors are still
					// added below; read errors inside parseStream are reported there instead, so
					// the rules parsed before the error are kept.
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_READING_MAPPINGS_FILE,
							mappingsUrl,
							e.getMessage(),
							e);
				} finally {
					// Runs whatever happened above, and a failure to close is ignored so it cannot
					// stop the remaining providers.
					try {
						if (inStream != null) {
							inStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
			final List<RuleBase> providerStrategies = provider.getDescriptors();
			if (providerStrategies != null) {
				strategies.addAll(providerStrategies);
			}
		}

		strategies.addAll(loadExtensionStrategies(errorReporter));


		return strategies;
	}

	/**
	 * Every parse failure, including any RuntimeException, is reported with the offending line and
	 * the file URL and the loop moves on, so one bad instruction drops only itself.
	 */
	private Collection<? extends RuleBase> parseStream(InputStream inStream, URL url, ErrorReporter errorReporter) {
		List<RuleBase> result = new ArrayList<RuleBase>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// The test runs on the trimmed line, so indented '##' comments and lines holding
				// only whitespace are skipped as well.
				if (line.length() == 0 || line.startsWith("##")) {
					// skip empty lines and comment lines:
					continue;
				}

				// test for end-of-file marker:
				if (EOF_MARKER.equals(line)) {
					// ignore everything after the end-of-file marker:
					break;
				}

				try {
					final RuleBase descriptor = parseInstruction(line, errorReporter);
					result.add(descriptor);
				} catch (ClassNotFoundException e) {
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
							line,
							url,
							e.getMessage(),
							e);
				} catch (NoSuchFieldException e) {
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
							line,
							url,
							e.getMessage(),
							e);
				} catch (NoSuchMethodException e) {
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
							line,
							url,
							e.getMessage(),
							e);
				} catch (ConventionParseException e) {
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
							line,
							url,
							e.getMessage(),
							e);
				} catch (RuntimeException e) {
					errorReporter.report(
							LogMessage.META_STRATEGY_PARSER_ERROR_IN_INSTRUCTION,
							line,
							url,
							e.getMessage(),
							e);
				}

			}
		} catch (IOException e) {
			errorReporter.report(
					LogMessage.META_STRATEGY_PARSER_ERROR_READING_MAPPINGS_FILE,
					url,
					e.getMessage(),
					e);
		}
		return result;
	}


	/**
	 * Returns an empty list outside a running platform, before the extension registry is used.
	 */
	private Collection<? extends RuleBase> loadExtensionStrategies(ErrorReporter errorReporter) {
		if (!PluginRegistryListeners.isPlatformRunning()) {
			return Collections.emptyList();
		}
		final IExtension[] extension = PluginRegistryListeners.getExtensions(EXTENSION_POINT_ID);
		Collection<RuleBase> result = new LinkedHashSet<RuleBase>();
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENSION_POINT_ID);
		// A missing extension point is reported under the general category and yields an empty
		// result, not an exception.
		if (extensionPoint == null) {
			String errorMessage = "Did not find extension point '" + EXTENSION_POINT_ID + "'";
			errorReporter.report(
					ErrorCode.ErrorCategory.GENERAL,
					errorMessage);
		} else {
			result.addAll(parseExtensions(extension, errorReporter));
		}
		return result;
	}

	/**
	 * Turns each declared feature into the text form a mapping file uses and parses it. For
	 * example, a profileElement named 'S' under an element named 'P', feature 'f', and constraints
	 * of type 'pkg.First' with parameters '1' and 'pkg.Second' without parameters yield 'P::S#f -
	 * First ( 1 )  <AND> Second'.
	 */
	private Collection<RuleBase> parseExtensions(IExtension[] extension, ErrorReporter errorReporter) {
		Collection<RuleBase> strategies = new LinkedHashSet<RuleBase>();
		for (IExtension extension2 : extension) {
			// ... and for each such extension ...
			for (IConfigurationElement e : extension2.getConfigurationElements()) {
				final String identifier = e.getAttribute("name");
				IConfigurationElement[] children = e.getChildren();
				for (IConfigurationElement child : children) {
					final StringBuilder instructionHead = new StringBuilder(50);
					// A child named neither profileElement nor javaElement leaves the head empty,
					// so its instruction starts with '#'; parseInstruction rejects it and the
					// failure is reported below.
					if (child.getName().equals("profileElement")) {
						instructionHead.append(identifier).append("::").append(child.getAttribute("name"));
					} else if (child.getName().equals("javaElement")) {
						instructionHead.append(child.getAttribute("class"));
					}

					IConfigurationElement[] features = child.getChildren();
					for (IConfigurationElement feature : features) {
						StringBuilder instruction = new StringBuilder(255);
						instruction.append(instructionHead);
						instruction.append("#").append(feature.getAttribute("feature")).append(" - ");
						boolean first = true;

						// join the constraints with <AND>
						for (IConfigurationElement constraint : feature.getChildren()) {
							if (!first) {
								instruction.append(" <AND> ");
							}
							first = false;
							// The regex strips everything up to the last dot, keeping only the
							// simple type name.
							instruction.append(constraint.getAttribute("type").replaceFirst("^.*\\.", ""));
							final String parameters = constraint.getAttribute("parameters");
							if (parameters != null) {
								instruction.append(" ( ").append(parameters).append(" ) ");
							}
						}

						// parse them straight away:
						try {
							final RuleBase descriptor = parseInstruction(instruction.toString(), errorReporter);
							strategies.add(descriptor);
						} catch (Exception e2) {
							// Any exception from parsing is reported with the instruction head and
							// the extension id, and the remaining features are still processed.
							errorReporter.report(
									LogMessage.META_STRATEGY_PARSER_ERROR_FROM_EXTENSION,
									instructionHead,
									extension2.getUniqueIdentifier(),
									e2.getMessage(),
									e2);
						}
					}
				}
			}
		}
		return strategies;
	}

	/**
	 * Splits 'Class#feature - convention' at the first '#' and the first '-' after it. For
	 * 'a.B#m(int, a.C) - X(1)', '#' is at 3 and '-' at 16, so state becomes 17; the '(' at 5 marks
	 * method 'm', the ',' at 9 and the ')' at 14 give parameters 'int' and 'a.C', and ' X(1)' is
	 * left for parseConvention.
	 */
	public RuleBase parseInstruction(String instruction, ErrorReporter errorReporter) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException, ConventionParseException {

		final char[] chars = instruction.toCharArray();
		int status = 0;
		// parse the head: searching for '#'
		int state = quoteScanner.indexOf(chars, '#', status);
		// A '#' at index 0 is rejected along with a missing one, since the class part before it
		// would be empty.
		if (state <= 0) {
			throw new ConventionParseException("Feature separator sign '#' not found.");
		}
		final ClassHandler container = resolveClass(instruction.substring(0, state).trim());
		status = state;

		// search for '-' separating feature and convention
		state = quoteScanner.indexOf(chars, '-', status) + 1;
		// state holds the index just past '-', so a not-found result of -1 shows up here as 0.
		if (state == 0) {
			throw new ConventionParseException("Constraint separator sign '-' not found.");
		}

		// search for the feature: field or method
		int featureStart = status + 1;
		// a '(' before the '-' marks a method:
		status = quoteScanner.indexOf(chars, '(', featureStart, state - 1);

		FeatureHandler featureHandler = null;
		List<ClassHandler> params = new ArrayList<ClassHandler>();
		if (status != -1) {
			// found a '(' therefore we have a method
			String methodName = instruction.substring(featureStart, status).trim();
			final List<String> paramStrings = new LinkedList<String>();
			int start = status + 1;
			// Collects each text between '(' or a ',' and the next ',' before the '-'; the text
			// after the last comma is handled by the ')' search below.
			do {
				status = quoteScanner.indexOf(chars, ',', start, state - 1);
				if (status != -1) {
					paramStrings.add(instruction.substring(start, status).trim());
					start = status + 1;
				}
			} while (status != -1);

			// last parameter or none:
			status = quoteScanner.indexOf(chars, ')', start, state - 1);
			if (status == -1) {
				throw new ConventionParseException("Closing brace ')' not found.");
			}
			final String endParam = instruction.substring(start, status).trim();
			// Parameter classes are resolved only when the text before ')' is non-empty, so 'm()'
			// looks up the method with an empty parameter list.
			if (endParam.length() != 0) {
				paramStrings.add(endParam);
				// now resolve the parameter classes:
				for (String param : paramStrings) {
					if (param == null) {
						params.add(null);
					} else {
						final ClassHandler paramClass = resolveClass(param);
						params.add(paramClass);
					}
				}
			}

			featureHandler = container.getMethod(methodName, params);
		} else {
			try {
				// For a field, the name is the text between '#' and '-'. An index failure while
				// cutting it is rethrown as a ConventionParseException, so callers report it like
				// other syntax errors.
				final String featureName = instruction.substring(featureStart, state - 1).trim();
				featureHandler = resolveField(container, featureName);
			} catch (StringIndexOutOfBoundsException e) {
				throw new ConventionParseException(e.getMessage(), e);
			}
		}

		final Convention convention = parseConvention(instruction.substring(state), errorReporter);

		// if composite has just one child, use the child:
		final Convention rootConvention;
		if (convention instanceof CompositeConvention) {
			CompositeConvention composite = (CompositeConvention) convention;
			if (composite.getChildren().size() == 1) {
				rootConvention = composite.getChildren().get(0);
			} else {
				rootConvention = composite;
			}
		} else {
			rootConvention = convention;
		}
		final ClassHandler[] paramsArray = new ClassHandler[params.size()];
		params.toArray(paramsArray);
		return new ConventionRule(container, featureHandler, rootConvention, paramsArray);
	}

	/**
	 * Parses the content convention and its element.
	 *
	 * @param convention Convention similar to: ConstantConvention("string").
	 * @return  A ContentConvention parsed from the string.
	 * @throws ConventionParseException if the string is not a valid convention expression
	 */
	private Convention parseConvention(String convention, ErrorReporter errorReporter) throws ConventionParseException {
		// Parses right-recursively: each call reads one convention and, if an operator follows,
		// combines it with the parse of the rest. 'A <OR> B <AND> C' therefore becomes combine(A,
		// combine(B, C, false), true), with no precedence between the two operators.
		String string = convention.trim();
		Convention cc = null;

		// 1. Parse next element in cc-expression ---
		final int iPos = string.indexOf('(');
		// iArgs marks where this convention's name ends: at its '(' or, when there is none, at the
		// end of the string.
		int iArgs = ((iPos == -1) ? string.length() : iPos);

		// 2. Is there further content according to AND or OR? ---
		int iOrPos = string.indexOf("<OR>");
		int iAndPos = string.indexOf("<AND>");
		int iOp = minIndex(iOrPos, iAndPos);

		int childLength;
		// An operator before the first '(' means this convention has no arguments. In 'A <AND>
		// B(x)', iOp is 2 and iPos is 9, so only 'A' is created, with null arguments.
		if ((iOp != -1) && (iOp < iArgs)) {
			// Case '<elem> <AND>|<OR> ...'
			childLength = iOp;
			cc = ConventionFactory.createConvention(string.substring(0, iOp).trim(), null, errorReporter);
		} else {
			String element = string.substring(0, iArgs).trim();
			Map.Entry<Integer, List<String>> arguments = ConventionFactory.parseArguments(string.substring(iArgs));
			// The entry's key is used as the number of characters the argument list took, so
			// childLength points just past it; if '(1)' takes three characters in 'A(1) <AND> B',
			// childLength is 1 + 3 = 4.
			childLength = iArgs + arguments.getKey().intValue();
			cc = ConventionFactory.createConvention(element, arguments.getValue(), errorReporter);
		}

		// Only an operator right after this convention joins it with the rest; one inside its
		// arguments does not.
		String substring = string.substring(childLength).trim();
		if (!substring.startsWith("<OR>") && !substring.startsWith("<AND>")) {
			// Last content convention -> should be at end of string
			if (childLength != string.length()) {
				throw new ConventionParseException(
						String.format("Error parsing ContentConvention: Unknown characters in '%s' after pos '%s'.",
								string, childLength));
			}
		} else {
			if (childLength == string.length()) {
				throw new ConventionParseException(
						String.format("Error parsing ContentConvention: Though there is a '%s'/'%s', no other convention follows!",
								"<OR>", "<AND>"));
			}
			boolean isOr;
			if (substring.startsWith("<OR>")) {
				substring = substring.substring("<OR>".length());
				isOr = true;
			} else {
				substring = substring.substring("<AND>".length());
				isOr = false;
			}
			Convention op2 = parseConvention(substring, errorReporter);
			return ConventionFactory.combine(cc, op2, isOr);
		}

		return cc;
	}

	/**
	 * Gives the smaller of two indexOf results while ignoring -1, and -1 when both are -1; for
	 * example (-1, 7) gives 7 and (4, 7) gives 4.
	 */
	private int minIndex(int iOrPos, int iAndPos) {
		int iOp = -1;
		if (iOrPos == -1) {
			iOp = iAndPos;
		} else if (iAndPos == -1) {
			iOp = iOrPos;
		} else {
			iOp = Math.min(iAndPos, iOrPos);
		}
		return iOp;
	}

	/**
	 * Falls back to UnknownClass.getInstance only when the preference flag is on; otherwise the
	 * ClassNotFoundException propagates and the whole instruction fails.
	 */
	private ClassHandler resolveClass(String className) throws ClassNotFoundException {
		try {
			return featureAccess.getClassHandler(className);
		} catch (ClassNotFoundException e) {
			if (preferences.getBoolean(CREATE_UNKNOWN_HANDLER_KEY, false)) {
				return UnknownClass.getInstance(featureAccess);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Same fallback for fields: the placeholder is built from the container and the missing name,
	 * with null as the third argument.
	 */
	private FieldHandler resolveField(ClassHandler container, String fieldName) throws NoSuchFieldException {
		try {
			return container.getField(fieldName);
		} catch (NoSuchFieldException e) {
			if (preferences.getBoolean(CREATE_UNKNOWN_HANDLER_KEY, false)) {
				return UnknownField.getInstance(container, fieldName, null);
			} else {
				throw e;
			}
		}
	}

}
