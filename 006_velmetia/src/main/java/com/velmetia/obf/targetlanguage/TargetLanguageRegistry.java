/*
 * Builds TargetLanguage objects from the Eclipse extension registry. Lookups scan the
 * configuration elements of one extension point plus the extensions reported by
 * PluginRegistryListeners, keyed by a name attribute. createTargetLanguage reads one
 * targetLanguage element: a whitespace feature given as a class or as a list, an optional usages
 * provider and project configurator, and block definitions taken from a separate
 * blockConfiguration element named by the "blocks" attribute. Errors from creating an extension
 * class, and a missing whitespace setting, are logged through the default ErrorReporter rather
 * than thrown, and the affected feature is left null. Nothing is cached, so each call scans the
 * registry again.
 */
package com.velmetia.obf.targetlanguage;

import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.emf.util.PluginRegistryListeners;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;

/**
 * Creates target languages from the configuration elements of the target
 * language extension point.
 */
public class TargetLanguageRegistry {

	private static final String EXTENSION_POINT_ID = "com.velmetia.codegen.reverse.targetLanguage";

	/**
	 * An unknown name gives a null config, which createTargetLanguage logs; the result then has no
	 * blocks, no features and both sensitivity flags false.
	 */
	public static TargetLanguage getTargetLanguage(String languageName) {
		Map<String, IConfigurationElement> languages = findConfigurationElements("targetLanguage", "name");
		IConfigurationElement config = languages.get(languageName);
		return createTargetLanguage(languageName, config);
	}

	public static TargetLanguage createTargetLanguage(String languageName, IConfigurationElement config) {
		List<BlockDefinition> commentBlocks = new ArrayList<BlockDefinition>();
		List<BlockDefinition> stringBlocks = new ArrayList<BlockDefinition>();
		WhitespaceFeature whitespaceFeature = null;
		UsagesProvider usagesProvider = null;
		ProjectConfigurator projectConfigurator = null;
		boolean whitespaceSensitive = false;
		boolean caseSensitive = false;
		if (config != null) {
			// A "whitespaceFeature" class takes precedence over "whitespaceList"; with neither
			// present an error is logged and the feature stays null.
			if (config.getAttribute("whitespaceFeature") != null) {
				try {
					whitespaceFeature = (WhitespaceFeature) config
							.createExecutableExtension("whitespaceFeature");
				} catch (CoreException e) {
					ErrorReporter.getDefault().log(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
							new Object[] { languageName, e.getMessage(), e });
					whitespaceFeature = null;
				}
			} else if (config.getAttribute("whitespaceList") != null) {
				whitespaceFeature = new WhitespaceListFeature(config.getAttribute("whitespaceList"));
			} else {
				ErrorReporter.getDefault().log(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
						new Object[] { languageName, "missing \"whitespaceFeature\" or \"whitespaceList\"" });
			}
			// Usages provider and project configurator are optional: an absent attribute leaves
			// them null without logging.
			if (config.getAttribute("usagesProvider") != null) {
				try {
					usagesProvider = (UsagesProvider) config
							.createExecutableExtension("usagesProvider");
				} catch (CoreException e) {
					ErrorReporter.getDefault().log(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
							new Object[] { languageName, e.getMessage(), e });
				}
			}
			if (config.getAttribute("projectConfigurator") != null) {
				try {
					projectConfigurator = (ProjectConfigurator) config
							.createExecutableExtension("projectConfigurator");
				} catch (CoreException e) {
					ErrorReporter.getDefault().log(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
							new Object[] { languageName, e.getMessage(), e });
				}
			}
			// Block configurations are keyed by their "id". If "blocks" is absent or names no
			// known configuration, the map lookup returns null and the language gets no blocks at
			// all.
			Map<String, IConfigurationElement> blockConfigurations = findConfigurationElements("blockConfiguration",
					"id");
			IConfigurationElement blockConfiguration = blockConfigurations.get(config.getAttribute("blocks"));
			if (blockConfiguration != null) {
				for (IConfigurationElement block : blockConfiguration.getChildren("block")) {
					// unescapeJava turns escape sequences written in the attribute, such as a
					// backslash followed by n, into the real characters; an absent attribute stays
					// null.
					String start = StringEscapeUtils.unescapeJava(block.getAttribute("start"));
					String end = StringEscapeUtils.unescapeJava(block.getAttribute("end"));
					String escape = StringEscapeUtils.unescapeJava(block.getAttribute("escape"));
					// parseBoolean yields false for an absent attribute and for any value other
					// than "true", ignoring case.
					boolean isComment = Boolean.parseBoolean(block.getAttribute("comment"));
					boolean allowsNested = Boolean.parseBoolean(block.getAttribute("allowsNested"));
					boolean returnOnMisplacedEnd = Boolean.parseBoolean(block.getAttribute("returnOnMisplacedEnd"));
					boolean endOfDataIsEndToken = Boolean.parseBoolean(block.getAttribute("endOfDataIsEndToken"));
					BlockDefinition blockDefinition = new BlockDefinition(start, end, escape, allowsNested,
							returnOnMisplacedEnd, endOfDataIsEndToken);
					// This flag alone decides whether the block goes into the comment list, and so
					// also into the comment BlockSet, or into the string list.
					if (isComment)
						commentBlocks.add(blockDefinition);
					else
						stringBlocks.add(blockDefinition);
				}
			}
			// Both flags become true whenever a config exists; no attribute controls them.
			caseSensitive = true;
			whitespaceSensitive = true;
		} else {
			ErrorReporter.getDefault().log(LogMessage.NO_CONFIG_FOR_TARGETLANGUAGE, new Object[] { languageName });
		}
		return new TargetLanguage(languageName, projectConfigurator,
				whitespaceFeature, usagesProvider, caseSensitive, whitespaceSensitive, commentBlocks, stringBlocks);
	}

	private static Map<String, IConfigurationElement> findConfigurationElements(String id, String nameProperty) {
		// Outside a running platform every lookup finds nothing, so languages come back
		// unconfigured.
		if (!PluginRegistryListeners.isPlatformRunning())
			return Collections.emptyMap();

		Map<String, IConfigurationElement> result = new LinkedHashMap<String, IConfigurationElement>();

		// The registry's own elements are collected first, so they win over same-named elements
		// from the extensions listed by PluginRegistryListeners.
		collectConfigurationElements(id, nameProperty, result,
				Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID));
		IExtension[] extensions = PluginRegistryListeners.getExtensions(EXTENSION_POINT_ID);
		for (IExtension ext : extensions) {
			collectConfigurationElements(id, nameProperty, result,
					ext.getConfigurationElements()
					);
		}
		return result;
	}

	// the first element registered for a name wins
	private static void collectConfigurationElements(String id, String nameProperty,
			Map<String, IConfigurationElement> result,
			IConfigurationElement[] configurationElements) {
		for (IConfigurationElement element : configurationElements) {
			if (id.equals(element.getName())) {
				String name = element.getAttribute(nameProperty);
				// Elements whose name attribute is missing or empty are skipped entirely.
				if (name != null && name.length() > 0 && !result.containsKey(name)) {
					result.put(name, element);
				}
			}
		}
	}

	public static Map<String, TargetLanguage> getAllTargetLanguages() {
		// LinkedHashMap keeps the scan order of the registry, and each call creates new
		// TargetLanguage instances.
		Map<String, TargetLanguage> result = new LinkedHashMap<String, TargetLanguage>();
		Map<String, IConfigurationElement> allLanguages = findConfigurationElements("targetLanguage", "name");
		for (Map.Entry<String, IConfigurationElement> entry : allLanguages.entrySet()) {
			String name = entry.getKey();
			TargetLanguage targetLanguage = createTargetLanguage(name, entry.getValue());
			result.put(name, targetLanguage);
		}
		return result;
	}
}
