package com.velmetia.obf.settings;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.preferences.ChainedPreferences;
import com.velmetia.obf.util.ContentEntry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Eclipse preferences as used by the {@link ReversePlugin}.
 *
 */
public class ReversePreferences extends ChainedPreferences {
	//////////////////////////////////////////////////////////////////////
	// Keys for preference storage
	//////////////////////////////////////////////////////////////////////

	public static final String IGNORE_WHITESPACES_SURROUND_TEMPLATE = "com.velmetia.codegen.reverse.IgnoreWhitespacesSurroundTemplate";
	// Template language preprocessing preferences
	public static final String OPTIMIZE_TEMPLATES = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates";
	public static final String REMOVE_ASSIGNMENTS = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments";
	public static final String REMOVE_COMMENTS = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveComments";
	// Front-end preferences
	public static final String USE_DELIMITER_INFORMATION = "com.velmetia.codegen.reverse.frontend.UseDelimiterInformation";
	public static final String PARSE_CLASS_DIAGRAMS = "com.velmetia.codegen.reverse.ParseClassDiagrams";
	public static final String PARSE_ACTIVITY_DIAGRAMS = "com.velmetia.codegen.reverse.ParseActivityDiagrams";
	public static final String PARSE_STORY_PATTERN = "com.velmetia.codegen.reverse.ParseStoryPattern";
	/**
	 * {@code String} front-end preference<br/>
	 * Qualified class names, separated by a comma.
	 */
	public static final String PRIORITY_CODESTYLE_KEY = "com.velmetia.codegen.reverse.frontend.PriorityCodestyle";
	/**
	 * {@code String} front-end preference<br/>
	 * Priority values, separated by a comma.
	 */
	public static final String PRIORITY_VALUE_KEY = "com.velmetia.codegen.reverse.frontend.PriorityValue";
	
	//////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////
	
	private final IEclipsePreferences instanceNode;
	private final IEclipsePreferences defaultNode;
	/**
	 * Insertion order is kept, so the cache iterates in the order it was filled. An empty cache
	 * means "not loaded", so an empty stored list is parsed again on every read.
	 */
	private final Map<ClassHandler, Integer> priorityCache = new LinkedHashMap<ClassHandler, Integer>();
	
	//////////////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	public ReversePreferences() {
		// The instance node is registered before the default node. The put, remove and clear
		// overrides write only to the instance node; defaults change only through
		// setDefaultBoolean and setDefaultInt.
		instanceNode = new InstanceScope().getNode("com.velmetia.codegen.reverse");
		appendNode(instanceNode);
		defaultNode = new DefaultScope().getNode("com.velmetia.codegen.reverse");
		appendNode(defaultNode);
	}

	//////////////////////////////////////////////////////////////////////
	// Accessors
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * @return the workspace preferences
	 */
	@Deprecated
	public static ReversePreferences getInstance() {
		return ReversePlugin.getInstance().getPreferences();
	}
	
	/**
	 * Sets the given value as the new default for the specified preference.
	 * 
	 * @param qualifier	the parameter's preference path
	 * @param value		the new {@code boolean} value
	 */
	public void setDefaultBoolean(String qualifier, boolean value) {
		// Writes to the default scope, not the instance node that the put overrides target.
		defaultNode.putBoolean(qualifier, value);
	}

	/**
	 * Sets the given value as the new default for the specified preference.
	 * 
	 * @param qualifier	the parameter's preference path
	 * @param value		the new {@code int} value
	 */
	public void setDefaultInt(String qualifier, int value) {
		defaultNode.putInt(qualifier, value);
	}

	/**
	 * Reads the current priorities from the workspace preferences
	 * or from the cache contained therein.
	 * 
	 * @return an immutable mapping of class handlers to priorities
	 */
	public Map<ClassHandler, Integer> getPriorities() {
		// When the cache is filled, this is a read-only view of the live cache, so later
		// setPriorities calls show through it. Right after a fresh parse, it wraps a separate map
		// instead.
		return Collections.unmodifiableMap(readPriorities(this));
	}
	
	/**
	 * Reads priorities from the given preferences node.
	 * 
	 * @param preferences	some preferences that possibly contain priorities
	 * @return a map that relates class handlers to their priorities
	 */
	public static Map<ClassHandler, Integer> readPriorities(IEclipsePreferences preferences) {
		if (preferences instanceof ReversePreferences) {
			ReversePreferences prefs = (ReversePreferences) preferences;
			// A non-empty cache is returned as is. The stored strings are not read again until the
			// cache is replaced.
			if (!prefs.priorityCache.isEmpty()) return prefs.priorityCache;
		}
		// Any node other than ReversePreferences, such as the composite from forProject, is parsed
		// on every call and never cached.
		Map<ClassHandler, Integer> result = parsePriorities(
			preferences.get(PRIORITY_CODESTYLE_KEY, null),
			preferences.get(PRIORITY_VALUE_KEY, null)
		);
		if (preferences instanceof ReversePreferences) {
			ReversePreferences reader = (ReversePreferences) preferences;
			// The cache is replaced as a whole, never merged. An empty parse result leaves it
			// empty.
			reader.priorityCache.clear();
			reader.priorityCache.putAll(result); 
		}
		return result;
	}
	
	/**
	 * Parses preferences contents and constructs a mapping from class
	 * handlers to priority values. Entries whose class or value cannot be
	 * resolved are skipped.
	 * 
	 * @param codestyles	as stored in {@link #PRIORITY_CODESTYLE_KEY},
	 *		or {@code null}
	 * @param values	as stored in {@link #PRIORITY_VALUE_KEY},
	 *		or {@code null}
	 * @return a mapping of priorities, possibly empty
	 */
	public static Map<ClassHandler, Integer> parsePriorities(String codestyles, String values) {
		Map<ClassHandler, Integer> priorities = new LinkedHashMap<ClassHandler, Integer>();
		// If either key is missing or empty, the result is an empty map.
		if (codestyles != null && codestyles.length() > 0 && values != null && values.length() > 0) {
			String[] split1 = codestyles.split(",");
			String[] split2 = values.split(",");
			// Lists of different lengths are dropped entirely rather than paired partly. For
			// example, "a.B,c.D" with "5" yields an empty map.
			if (split1.length == split2.length) {
				FeatureAccessModule ala = Activator.getDefault().getFeatureAccessModule();

				int limit = split2.length;
				for (int ii = 0; ii < limit; ii++) {
					try {
						// Entry ii pairs name ii with value ii. Integer.valueOf does not trim, so
						// a value like " 5" fails and that pair is skipped.
						priorities.put(ala.getClassHandler(split1[ii]), Integer.valueOf(split2[ii]));
					} catch (NumberFormatException | ClassNotFoundException ex) {
						// ignored intentionally --- tolerant parsing
					}
				}
			}
		}
		return priorities;
	}
	
	/**
	 * Sets the given mapping as the new priorities and stores it in the
	 * workspace preferences.
	 */
	public void setPriorities(Map<ClassHandler, Integer> priorities) {
		// The cache is filled from the caller's map before storing, and takes its iteration order.
		priorityCache.clear();
		priorityCache.putAll(priorities);
		// An empty map gives two empty strings, which parsePriorities reads back as no priorities.
		Map.Entry<String, String> lists = joinPriorities(priorities);
		put(PRIORITY_CODESTYLE_KEY, lists.getKey());
		put(PRIORITY_VALUE_KEY, lists.getValue());
	}

	/**
	 * Aggregates the given mapping of priorities to convert them to strings
	 * suitable for storage, as described in {@link #parsePriorities(String, String)}.
	 * 
	 * @param priorities	the intended set of priorities
	 * @return a tuple consisting of stored qualified implementation class
	 * 		names, and values in an identical order, both comma-separated
	 */
	@SuppressWarnings("unchecked")
	public static Map.Entry<String, String> joinPriorities(Map<ClassHandler, Integer> priorities) {
		StringBuilder codestyles = new StringBuilder(); // names
		StringBuilder values = new StringBuilder();

		boolean first = true;
		for (Map.Entry<ClassHandler, Integer> used : priorities.entrySet()) {
			if (!first) {
				codestyles.append(',');
				values.append(',');
			}
			first = false;
			// The key is written under the name that readPriorities looks it up by.
			codestyles.append(used.getKey().getName());
			values.append(used.getValue().toString());
		}
		// The key holds the names, and the value holds the priorities in the same order.
		return new ContentEntry(codestyles.toString(), values.toString());
	}
	
	/**
	 * @param project	a project, or {@code null}
	 * @return the workspace preferences node (if {@code null}),
	 *		or the {@link ChainedPreferences composite node}
	 */
	public static IEclipsePreferences forProject(IProject project) {
		// A null project gets the shared workspace node. Otherwise each call builds a new
		// composite, with the project node ahead of the workspace node.
		ReversePreferences ws = ReversePlugin.getInstance().getPreferences();
		if (project == null) {
			return ws;
		} else {
			IEclipsePreferences local = new ProjectScope(project).getNode("com.velmetia.codegen.reverse");
			return new ChainedPreferences(new IEclipsePreferences[]{local, ws});
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Overriding methods...
	//////////////////////////////////////////////////////////////////////

	@Override
	public void put(String key, String value) {
		instanceNode.put(key, value);
	}

	@Override
	public void remove(String key) {
		instanceNode.remove(key);
	}

	@Override
	public void clear() throws BackingStoreException {
		// Clears only the instance node; the default node keeps its values.
		instanceNode.clear();
	}

	@Override
	public void putInt(String key, int value) {
		instanceNode.putInt(key, value);
	}

	@Override
	public void putLong(String key, long value) {
		instanceNode.putLong(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		instanceNode.putBoolean(key, value);
	}

	@Override
	public void putFloat(String key, float value) {
		instanceNode.putFloat(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		instanceNode.putDouble(key, value);
	}

	@Override
	public void putByteArray(String key, byte[] value) {
		instanceNode.putByteArray(key, value);
	}

	@Override
	public String[] keys() throws BackingStoreException {
		// Lists only keys set on the instance node; keys present only as defaults are not
		// returned.
		return instanceNode.keys();
	}

	@Override
	public String[] childrenNames() throws BackingStoreException {
		return instanceNode.childrenNames();
	}

	@Override
	public Preferences parent() {
		return instanceNode.parent();
	}

	@Override
	public boolean nodeExists(String pathName) throws BackingStoreException {
		return instanceNode.nodeExists(pathName);
	}

	@Override
	public String name() {
		return instanceNode.name();
	}

	@Override
	public String absolutePath() {
		return instanceNode.absolutePath();
	}

	@Override
	public void flush() throws BackingStoreException {
		// Persists only the instance node.
		instanceNode.flush();
	}

	@Override
	public void sync() throws BackingStoreException {
		instanceNode.sync();
	}

	@Override
	public void addNodeChangeListener(IEclipsePreferences.INodeChangeListener listener) {
		instanceNode.addNodeChangeListener(listener);
	}

	@Override
	public void removeNodeChangeListener(IEclipsePreferences.INodeChangeListener listener) {
		instanceNode.removeNodeChangeListener(listener);
	}

	@Override
	public void addPreferenceChangeListener(IEclipsePreferences.IPreferenceChangeListener listener) {
		instanceNode.addPreferenceChangeListener(listener);
	}

	@Override
	public void removePreferenceChangeListener(IEclipsePreferences.IPreferenceChangeListener listener) {
		instanceNode.removePreferenceChangeListener(listener);
	}

	@Override
	public void removeNode() throws BackingStoreException {
		instanceNode.removeNode();
	}

	@Override
	public Preferences node(String pathName) {
		return instanceNode.node(pathName);
	}

	@Override
	public void accept(IPreferenceNodeVisitor visitor) throws BackingStoreException {
		instanceNode.accept(visitor);
	}

}
