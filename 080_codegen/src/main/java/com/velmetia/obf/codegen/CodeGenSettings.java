package com.velmetia.obf.codegen;

import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.uml2.uml.Package;

/**
 * provides access to the settings of codegen
 *
 */
public class CodeGenSettings {   

	private static final String PREFERENCE_NODE = CodeGenPlugin.PLUGIN_ID;

	private static final String LEGACY_PREFERENCE_NODE = "com.velmetia.codegen";

	private static final String PRETTY_PRINT_SUFFIX = ".PrettyPrintAfterGeneratingCode";

	private static final String CLEAN_UP_SUFFIX = ".CleanUpAfterGeneratingCode";

	private static final String GENERATE_ON_SAVE_SUFFIX = ".GenerateCodeOnSave";

	/**
	 * Keys are node plus suffix, for example
	 * "com.velmetia.codegen.common.PrettyPrintAfterGeneratingCode".
	 */
	public static final String PRETTY_PRINT_KEY = PREFERENCE_NODE + PRETTY_PRINT_SUFFIX;

	public static final String CLEAN_UP_KEY = PREFERENCE_NODE + CLEAN_UP_SUFFIX;

	public static final String GENERATE_ON_SAVE_KEY = PREFERENCE_NODE + GENERATE_ON_SAVE_SUFFIX;

	private static final String CODEGEN_DIRECTORY_ATTR = "codegenDirectory";

	private static final String CODE_GENERATOR_ATTR = "codeGenerator";

	@Deprecated
	private static final String LEGACY_CODEGEN_DIRECTORY_URI = CodeGenPlugin.LEGACY_NAMESPACE_URI + CODEGEN_DIRECTORY_ATTR;

	@Deprecated
	private static final String LEGACY_CODE_GENERATOR_URI = CodeGenPlugin.LEGACY_NAMESPACE_URI + CODE_GENERATOR_ATTR;

	/**
	 * Used when no generator is usable; it never generates.
	 */
	private static final CodeGenerator DEFAULT_GENERATOR = new CodeGenerator.NullCodeGenerator();

	/**
	 * True when any scope holds the key, even with the value "false". This separates an explicit
	 * setting from the implicit default.
	 */
	public static boolean hasPrettyPrintSetting(Package p) {
		// check if there is an explicit setting for it in the preferences
		String prettyPrintSetting = CodeGenSettings.getStringSetting(PRETTY_PRINT_KEY, p);
		if (prettyPrintSetting != null) {
			return true;
		}

		return false;
	}

	public static boolean isPrettyPrintAfterGenerate(Package p) {
		return CodeGenSettings.getBooleanSetting(PRETTY_PRINT_KEY, p);
	}

	public static boolean isCleanUpAfterGenerate(Package p) {
		return CodeGenSettings.getBooleanSetting(CLEAN_UP_KEY, p);
	}

	public static boolean isGenerateCodeOnSave(Package p) {
		return CodeGenSettings.getBooleanSetting(GENERATE_ON_SAVE_KEY, p);
	}

	private static boolean getBooleanSetting(String key, Package p) {
		IEclipsePreferences prefs = CodeGenPlugin.getInstance().getPreferencesFor(p);
		// A key missing from every scope reads as false.
		return prefs.getBoolean(key, false);
	}

	private static String getStringSetting(String key, Package p) {
		IEclipsePreferences prefs = CodeGenPlugin.getInstance().getPreferencesFor(p);
		return prefs.get(key, null);
	}
	
	/**
	 * Runs whenever the merged preferences are first built after a start.
	 */
	public static void migrateLegacySettings() {
		IEclipsePreferences legacyPreferences = new InstanceScope().getNode(LEGACY_PREFERENCE_NODE);
		IEclipsePreferences preferences = new InstanceScope().getNode(PREFERENCE_NODE);
		migrateSetting(legacyPreferences, preferences, PRETTY_PRINT_SUFFIX);
		migrateSetting(legacyPreferences, preferences, CLEAN_UP_SUFFIX);
		migrateSetting(legacyPreferences, preferences, GENERATE_ON_SAVE_SUFFIX);
	}
	
	private static void migrateSetting(IEclipsePreferences legacyPreferences, IEclipsePreferences newPreferences, String settingSuffix) {
		// Only a true legacy value is moved. For example
		// "com.velmetia.codegen.CleanUpAfterGeneratingCode"=true becomes
		// "com.velmetia.codegen.common.CleanUpAfterGeneratingCode"=true. A false value stays
		// in the legacy node and the new key stays unset.
		if (legacyPreferences.getBoolean(LEGACY_PREFERENCE_NODE + settingSuffix, false)) {
			legacyPreferences.remove(LEGACY_PREFERENCE_NODE + settingSuffix);
			newPreferences.putBoolean(PREFERENCE_NODE + settingSuffix, true);
		}
	}

	/**
	 * Get the configured codegenDirectory, if present.
	 * @param element the element from which the information is to be read.
	 * @return the codegenDirectory, or {@code null} if not found.
	 */
	public static String getCodegenDirectory(final EModelElement element, boolean migrate) {
		return UmlLabUtil.findAnnotation(element, migrate,
				CodeGenPlugin.NAMESPACE_URI, LEGACY_CODEGEN_DIRECTORY_URI, CODEGEN_DIRECTORY_ATTR);
	}

	/**
	 * Set the configured codegenDirectory.
	 * @param element the element on which the information is to be written.
	 * @param value the value to store.
	 */
	public static void setCodegenDirectory(final EModelElement element, final String value) {
		//this is needed to get migration of property namespace uri and attribute name
		getCodegenDirectory(element, false); 
		UmlLabUtil.setAnnotation(element, value, CodeGenPlugin.NAMESPACE_URI, CODEGEN_DIRECTORY_ATTR);
	}

	public static void setCodeGenerator(Package p, String value) {
		// migration, remove if present
		UmlLabUtil.findAnnotation(p, false, CodeGenPlugin.NAMESPACE_URI, LEGACY_CODE_GENERATOR_URI, CODE_GENERATOR_ATTR);
		// set new value
		UmlLabUtil.setAnnotation(p, value, CodeGenPlugin.NAMESPACE_URI, CODE_GENERATOR_ATTR);
	}

	/**
	 * Only usage-allowed generators are considered. A generator whose id matches the configured
	 * one wins immediately; otherwise the first enabled one, then the first default, then the
	 * first in the list. With no configured id, [A default, B enabled] yields B. Returns null when
	 * no generator is usable.
	 */
	public static CodeGeneratorDescriptor findCodeGenerator(Package p) {
		List<CodeGeneratorDescriptor> enabled = null;
		CodeGeneratorDescriptor defaultGen = null;
		
		final String id = getCodeGeneratorId(p);
		final List<CodeGeneratorDescriptor> generators = CodeGenPlugin.getInstance().getCodeGenerators(true);
		// go through the generators once to find selected and enabled code generatores
		for (final CodeGeneratorDescriptor candidate: generators) {
			// matching id?
			if (candidate.getId().equals(id)) {
				// preselected: use
				return candidate;
			}
			// enabled
			if (candidate.isEnabledFor(p)) {
				// collect enabled generators
				if (enabled == null) {
					enabled = new ArrayList<CodeGeneratorDescriptor>();
				}
				enabled.add(candidate);
			}
			// choose this default if no option was enabled
			if ((defaultGen == null) && (candidate.isDefault())) {
				defaultGen = candidate;
			}
		}
		
		CodeGeneratorDescriptor result = null;
		// first prio is enabled codegenerators
		if (enabled != null) {
			// use the first generator if there is an enabled one
			result = enabled.get(0);
			// The extra enabled generators are ignored apart from this warning.
			if (enabled.size() > 1) {
				final String message = new StringBuilder("Multiple enabled Code Generators where found. Using: ")
							.append(result.getId())
							.toString();
				StatusLog.getInstance().log3(Severity.WARNING, message);
			}
		}
		if (result == null) {
			// second prio is configured default code generator
			if (defaultGen != null) {
				result = defaultGen;
			} else if (!generators.isEmpty()) {
				// everything else is the first available Code Generator
				result = generators.get(0);
			}
		}
		return result;
	}
	
	public static CodeGenerator getGenerator(Package p) {
		final CodeGeneratorDescriptor descr = findCodeGenerator(p);
		// Never returns null; without a usable generator the no-op generator is returned.
		return (descr != null) ? descr.getGenerator(): DEFAULT_GENERATOR;
	}

	public static String getCodeGeneratorId(Package p) {
		String result = null;
		IEclipsePreferences prefs = CodeGenPlugin.getInstance().getPreferencesFor(p);
		// A preference in any scope of the package takes precedence over the model annotation.
		result = prefs.get("com.velmetia.codegen.common.codeGenerator", null);
		if (result == null) {
			result = UmlLabUtil.findAnnotation(p, false, 
				CodeGenPlugin.NAMESPACE_URI, LEGACY_CODE_GENERATOR_URI, CODE_GENERATOR_ATTR);
		}
		return result;
	}
}
