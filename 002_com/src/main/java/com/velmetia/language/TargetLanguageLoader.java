/*
 * Builds TargetLanguage objects from extension registry configuration. targetLanguage elements are
 * looked up by their name attribute and blockConfiguration elements by their id, merging the
 * platform registry with the extensions known to PluginRegistryListeners; for each key, the first
 * element seen wins. create reads the splitter, usages provider and project configurator from one
 * element and sorts the block definitions it references into comment and code lists. Configuration
 * problems are reported through the default ErrorReporter instead of being thrown. find builds one
 * language by name, and loadAll builds one for each registered name.
 */
package com.velmetia.language;

import com.velmetia.obf.targetlanguage.ProjectConfigurator;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.emf.util.PluginRegistryListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class TargetLanguageLoader {

    private static final String EXTENSION_POINT_ID = "com.velmetia.codegen.reverse.targetLanguage";

    /**
     * Never returns null: an unknown ID, or a platform that is not running, gives a null config,
     * so create reports the missing configuration and returns a language with both flags false.
     */
    public static TargetLanguage find(String ruleID) {
        final Map<String, IConfigurationElement> elements = getElementsByAttribute("targetLanguage", "name");
        final IConfigurationElement config = elements.get(ruleID);
        return create(ruleID, config);
    }

    /**
     * The runner string becomes the language name and is the first argument of every error report
     * made here.
     */
    public static TargetLanguage create(String runner, IConfigurationElement config) {
        final List<BlockDefinition> commentBlocks = new ArrayList<>();
        final List<BlockDefinition> codeBlocks = new ArrayList<>();
        Splitter splitterFeature = null;
        UsagesProvider usagesFeature = null;
        ProjectConfigurator configuratorFeature = null;
        boolean configured = false;
        boolean available = false;
        if (config != null) {
            // When an element exists, available is set here and configured at the end of this
            // branch, whatever errors were reported, so both flags are true together or false
            // together.
            available = true;
            // whitespaceFeature wins over whitespaceList when both attributes are present.
            if (config.getAttribute("whitespaceFeature") != null) {
                try {
                    splitterFeature = (Splitter) config.createExecutableExtension("whitespaceFeature");
                } catch (CoreException e) {
                    ErrorReporter.getDefault().report(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
                            new Object[] {runner, e.getMessage(), e});
                    // After a failed instantiation the language keeps a null splitter, and
                    // getWhitespace returns null.
                    splitterFeature = null;
                }
            } else if (config.getAttribute("whitespaceList") != null) {
                // The list is split on single spaces, so the attribute value "a b" yields the two
                // delimiters "a" and "b".
                splitterFeature = new PatternSplitter(config.getAttribute("whitespaceList"));
            } else {
                // Loading goes on without a splitter; only the report marks the problem.
                ErrorReporter.getDefault().report(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
                        new Object[] {runner, "missing \"whitespaceFeature\" or \"whitespaceList\""});
            }

            // Optional feature: a missing attribute is silent, while a failed instantiation is
            // reported and leaves the feature null.
            if (config.getAttribute("usagesProvider") != null) {
                try {
                    usagesFeature = (UsagesProvider) config.createExecutableExtension("usagesProvider");
                } catch (CoreException e) {
                    ErrorReporter.getDefault().report(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
                            new Object[] {runner, e.getMessage(), e});
                }
            }
            // Same handling as the usages provider: optional, and null after a reported failure.
            if (config.getAttribute("projectConfigurator") != null) {
                try {
                    configuratorFeature = (ProjectConfigurator) config.createExecutableExtension("projectConfigurator");
                } catch (CoreException e) {
                    ErrorReporter.getDefault().report(LogMessage.ERROR_IN_TARGETLANGUAGE_CONFIGURATION,
                            new Object[] {runner, e.getMessage(), e});
                }
            }

            // The block configuration table is read again from the registry on every create call,
            // so loadAll scans it once per language.
            final Map<String, IConfigurationElement> blockConfigurations = getElementsByAttribute("blockConfiguration", "id");
            // A missing blocks attribute looks up the key null; since null keys are never stored,
            // the result is null and the language gets no blocks.
            IConfigurationElement blocks = blockConfigurations.get(config.getAttribute("blocks"));
            if (blocks != null) {
                for (IConfigurationElement blockElement : blocks.getChildren("block")) {
                    // unescapeJava turns escape sequences in the attribute, such as a backslash
                    // followed by n, into real characters; a missing attribute stays null.
                    String start = StringEscapeUtils.unescapeJava(blockElement.getAttribute("start"));
                    String end = StringEscapeUtils.unescapeJava(blockElement.getAttribute("end"));
                    String escape = StringEscapeUtils.unescapeJava(blockElement.getAttribute("escape"));
                    // parseBoolean yields true only for "true", ignoring case; a missing or other
                    // value gives false, so such a block counts as a code block.
                    boolean comment = Boolean.parseBoolean(blockElement.getAttribute("comment"));
                    boolean allowsNested = Boolean.parseBoolean(blockElement.getAttribute("allowsNested"));
                    boolean treatMisplacedEndAsStart = Boolean.parseBoolean(blockElement.getAttribute("returnOnMisplacedEnd"));
                    boolean endOfDataIsEndToken = Boolean.parseBoolean(blockElement.getAttribute("endOfDataIsEndToken"));

                    final BlockDefinition newBlock = new BlockDefinition(start, end, escape, allowsNested, treatMisplacedEndAsStart,
                        endOfDataIsEndToken);
                    // Each list keeps the order in which the blocks are declared in the
                    // configuration.
                    if (comment) {
                        commentBlocks.add(newBlock);
                    } else {
                        codeBlocks.add(newBlock);
                    }
                }
            }
            configured = true;
        } else {
            ErrorReporter.getDefault().report(LogMessage.NO_CONFIG_FOR_TARGETLANGUAGE, new Object[] {runner});
        }
        // With no config, every feature is null and both block lists are empty.
        return new TargetLanguage(runner, configuratorFeature, splitterFeature, usagesFeature, configured, available, commentBlocks, codeBlocks);
    }

    /**
     * Maps each element's attribute value to its element, keeping the order in which elements are
     * found.
     */
    private static Map<String, IConfigurationElement> getElementsByAttribute(String element, String attribute) {
        if (!PluginRegistryListeners.isPlatformRunning()) {
            // Outside a running platform nothing is found, so find gets a null config and loadAll
            // returns an empty map.
            return Collections.emptyMap();
        }
        final Map<String, IConfigurationElement> result = new LinkedHashMap<>();
        final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        final IConfigurationElement[] elements = extensionRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        // Registry elements are collected first. Since the first key wins, they take precedence
        // over same-named elements from PluginRegistryListeners.
        collectElements(element, attribute, result, elements);
        // Extensions from the listeners are added after the registry, and collectElements drops
        // any key already present.
        for (IExtension extension : PluginRegistryListeners.getExtensions(EXTENSION_POINT_ID)) {
            final IConfigurationElement[] configurationElements = extension.getConfigurationElements();
            collectElements(element, attribute, result, configurationElements);
        }
        return result;
    }

    private static void collectElements(String element, String attribute, Map<String, IConfigurationElement> result,
            IConfigurationElement[] elements) {
        for (IConfigurationElement configurationElement : elements) {
            final String elementName = configurationElement.getName();
            // Elements with a different name, such as blockConfiguration when targetLanguage is
            // requested, are skipped.
            if (element.equals(elementName)) {
                final String key = configurationElement.getAttribute(attribute);
                // Null or empty keys are skipped; if two targetLanguage elements share the name
                // "java", only the first one found is kept.
                if (key != null && key.length() > 0 && !result.containsKey(key)) {
                    result.put(key, configurationElement);
                }
            }
        }
    }

    /**
     * Each entry has a non-null config, so every language returned here is available and
     * configured, and the map keeps registry order.
     */
    public static Map<String, TargetLanguage> loadAll() {
        final Map<String, TargetLanguage> result = new LinkedHashMap<>();
        final Map<String, IConfigurationElement> elements = getElementsByAttribute("targetLanguage", "name");
        for (Map.Entry<String, IConfigurationElement> entry : elements.entrySet()) {
            final String runner = entry.getKey();
            result.put(runner, create(runner, entry.getValue()));
        }
        return result;
    }

}
