/*
 * Holds reverse engineering preferences over two Eclipse nodes of one qualifier: the instance
 * scope node, which takes every write made through the overridden Preferences methods, and the
 * default scope node, which only setDefault writes. Both are registered with the composite base
 * class, instance first. Stereotype priorities are stored as two parallel comma separated strings,
 * parsed into a class handler map that is cached per object, and forProject layers a project node
 * over the global store.
 */
package com.velmetia.codegen.preferences;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.composite.CompositePreferences;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.util.CaseEntry;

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
 * Preferences of the reverse engineering, stored in the node "com.velmetia.codegen.reverse".
 */
public class ReversePreferences extends CompositePreferences {

	public static final String IGNORE_WHITESPACES_SURROUND_TEMPLATE = "com.velmetia.codegen.reverse.IgnoreWhitespacesSurroundTemplate";

	public static final String OPTIMIZE_TEMPLATES = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates";

	public static final String REMOVE_ASSIGNMENTS = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments";

	public static final String REMOVE_COMMENTS = "com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveComments";

	public static final String USE_DELIMITER_INFORMATION = "com.velmetia.codegen.reverse.frontend.UseDelimiterInformation";

	public static final String PARSE_CLASS_DIAGRAMS = "com.velmetia.codegen.reverse.ParseClassDiagrams";

	public static final String PARSE_ACTIVITY_DIAGRAMS = "com.velmetia.codegen.reverse.ParseActivityDiagrams";

	public static final String PARSE_STORY_PATTERN = "com.velmetia.codegen.reverse.ParseStoryPattern";

	/**
	 * Comma separated qualified names of stereotypes. The lists PRIORITY_CODESTYLE and PRIORITY_VALUE together
	 * translate to a map with stereotype qualified names as keys and the priority as values.
	 */
	public static final String PRIORITY_CODESTYLE = "com.velmetia.codegen.reverse.frontend.PriorityCodestyle";

	/**
	 * Comma separated priorities for the stereotypes. See PRIORITY_CODESTYLE for its use.
	 */
	public static final String PRIORITY_VALUE = "com.velmetia.codegen.reverse.frontend.PriorityValue";

	/*
	 * ================= end of preference ids =================
	 */

	private final IEclipsePreferences preferences;

	private final IEclipsePreferences defaultPreferences;

	/**
	 * Filled by loadPriorities and replaced by savePriorities; an empty map reads as not loaded,
	 * so an empty saved list is parsed again on each read.
	 */
	private final Map<ClassHandler, Integer> priorities = new LinkedHashMap<ClassHandler, Integer>();

	public ReversePreferences() {
		// the workspace dependent preferences
		preferences = new InstanceScope().getNode("com.velmetia.codegen.reverse");
		addPreferences(preferences);

		// the default preferences
		defaultPreferences = new DefaultScope().getNode("com.velmetia.codegen.reverse");
		addPreferences(defaultPreferences);
	}

	/**
	 * Returns the reverse engineering preferences held by the plugin.
	 */
	@Deprecated
	public static ReversePreferences current() {
		return ReversePlugin.getInstance().getPreferenceStore();
	}

	/**
	 * Changes only the default scope node, so a value already set in the instance node is left as
	 * it is.
	 */
	public void setDefault(final String name, final boolean value) {
		defaultPreferences.putBoolean(name, value);
	}

	public void setDefault(final String name, final int value) {
		defaultPreferences.putInt(name, value);
	}

	/**
	 * Returns an unmodifiable Map. Use
	 * {@link #savePriorities(Map)} to really change values.
	 */
	public Map<ClassHandler, Integer> getPriorities() {
		// If the cache was already filled, the view wraps the cache itself and follows later
		// savePriorities calls; on a first load it wraps the freshly parsed map.
		return Collections.unmodifiableMap(loadPriorities(this));
	}

	/**
	 * Only a ReversePreferences argument uses and fills the cache; any other node, such as the
	 * composite returned by forProject for a project, is parsed on every call.
	 */
	public static Map<ClassHandler, Integer> loadPriorities(final IEclipsePreferences preferences) {

		if (preferences instanceof ReversePreferences) {
			ReversePreferences prefs = (ReversePreferences) preferences;
			if (!prefs.priorities.isEmpty()) {
				return prefs.priorities;
			}
		}
		Map<ClassHandler, Integer> ret = parsePriorities(
			preferences.get(ReversePreferences.PRIORITY_CODESTYLE, null),
			preferences.get(ReversePreferences.PRIORITY_VALUE, null));

		if (preferences instanceof ReversePreferences) {
			ReversePreferences prefs = (ReversePreferences) preferences;
			prefs.priorities.clear();
			prefs.priorities.putAll(ret);
		}
		return ret;

	}

	/**
	 * Pairs the i-th stereotype name with the i-th value and returns an empty map if either string
	 * is null or empty or the counts differ. Pieces are not trimmed and split drops trailing empty
	 * pieces, so values "1,2," count as two. A value such as " 2" or an unknown name only skips
	 * its own pair: names "p.A,p.B" with values "5,x" give at most one entry, for p.A.
	 */
	public static Map<ClassHandler, Integer> parsePriorities(final String priorityCodestyle, final String priorityValue) {
		Map<ClassHandler, Integer> ret = new LinkedHashMap<ClassHandler, Integer>();
		if (priorityCodestyle == null || priorityCodestyle.length() <= 0) {
			return ret;
		}
		if (priorityValue == null || priorityValue.length() <= 0) {
			return ret;
		}

		String[] codestyle = priorityCodestyle.split(",");
		String[] value = priorityValue.split(",");
		if (codestyle.length != value.length) {
			return ret;
		}

		FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
		for (int i = 0; i < value.length; i++) {
			try {
				ret.put(fam.getClassHandler(codestyle[i]), Integer.valueOf(value[i]));
			} catch (NumberFormatException e) {
				// ignore;
			} catch (ClassNotFoundException e) {
				// ignore;
			}
		}
		return ret;
	}

	/**
	 * Replaces the cache before writing, then stores both joined strings in the instance node
	 * through put; nothing is flushed here.
	 */
	public void savePriorities(final Map<ClassHandler, Integer> onlyThisPriorities) {
		priorities.clear();
		priorities.putAll(onlyThisPriorities);

		final Map.Entry<String, String> joinedPriorities = joinPriorities(onlyThisPriorities);
		this.put(ReversePreferences.PRIORITY_CODESTYLE, joinedPriorities.getKey());
		this.put(ReversePreferences.PRIORITY_VALUE, joinedPriorities.getValue());
	}

	/**
	 * Every key must be a StereotypeClassHandler for the cast to succeed. Names and values are
	 * appended in one pass over the map, so the two strings stay aligned by index: handlers for
	 * q.S1 with 3 and q.S2 with 7 give "q.S1,q.S2" and "3,7", and an empty map gives two empty
	 * strings, which parsePriorities reads back as an empty map.
	 */
	public static Map.Entry<String, String> joinPriorities(final Map<ClassHandler, Integer> priorities) {
		final StringBuilder qualifiedNames = new StringBuilder();
		final StringBuilder values = new StringBuilder();
		boolean first = true;
		for (final Map.Entry<ClassHandler, Integer> entry : priorities.entrySet()) {
			if (!first) {
				qualifiedNames.append(',');
				values.append(',');
			}
			first = false;
			qualifiedNames.append(((StereotypeClassHandler) entry.getKey()).getStereotype().getQualifiedName());
			values.append(entry.getValue().toString());
		}
		String priorityCodestyle = qualifiedNames.toString();
		String priorityValue = values.toString();

		return new CaseEntry<String, String>(priorityCodestyle, priorityValue);
	}

	/**
	 * A null project yields the plugin store itself. Otherwise the composite holds the project
	 * node first and the global store second.
	 */
	public static IEclipsePreferences forProject(final IProject project) {
		final ReversePreferences globalPrefs = ReversePlugin.getInstance().getPreferenceStore();
		if (project == null) {
			return globalPrefs;
		}
		// Looked up under the same qualifier as the workspace store, so the same keys apply at
		// project level.
		final IEclipsePreferences projectPrefs = new ProjectScope(project).getNode("com.velmetia.codegen.reverse");
		return new CompositePreferences(new IEclipsePreferences[] { projectPrefs, globalPrefs });

	}

	/**
	 * This and the other writers below act on the instance node only; none of them touches the
	 * priorities cache, so writing the priority keys directly leaves getPriorities on its cached
	 * map until savePriorities replaces it.
	 */
	@Override
	public void put(final String key, final String value) {
		preferences.put(key, value);
	}

	@Override
	public void remove(final String key) {
		preferences.remove(key);
	}

	/**
	 * Removes only the instance node's keys; defaults set with setDefault and the cached
	 * priorities remain.
	 */
	@Override
	public void clear() throws BackingStoreException {
		preferences.clear();
	}

	@Override
	public void putInt(final String key, final int value) {
		preferences.putInt(key, value);
	}

	@Override
	public void putLong(final String key, final long value) {
		preferences.putLong(key, value);
	}

	@Override
	public void putBoolean(final String key, final boolean value) {
		preferences.putBoolean(key, value);
	}

	@Override
	public void putFloat(final String key, final float value) {
		preferences.putFloat(key, value);
	}

	@Override
	public void putDouble(final String key, final double value) {
		preferences.putDouble(key, value);
	}

	@Override
	public void putByteArray(final String key, final byte[] value) {
		preferences.putByteArray(key, value);
	}

	/**
	 * Lists the instance node's keys, not those written by setDefault.
	 */
	@Override
	public String[] keys() throws BackingStoreException {
		return preferences.keys();
	}

	@Override
	public String[] childrenNames() throws BackingStoreException {
		return preferences.childrenNames();
	}

	/**
	 * Navigation and naming report the instance node, so name and absolutePath describe that node
	 * rather than the default one.
	 */
	@Override
	public Preferences parent() {
		return preferences.parent();
	}

	@Override
	public boolean nodeExists(final String pathName) throws BackingStoreException {
		return preferences.nodeExists(pathName);
	}

	@Override
	public String name() {
		return preferences.name();
	}

	@Override
	public String absolutePath() {
		return preferences.absolutePath();
	}

	/**
	 * Flush and sync act on the instance node alone.
	 */
	@Override
	public void flush() throws BackingStoreException {
		preferences.flush();
	}

	@Override
	public void sync() throws BackingStoreException {
		preferences.sync();
	}

	/**
	 * Listeners attach to the instance node, so changes made through setDefault do not reach them.
	 */
	@Override
	public void addNodeChangeListener(final IEclipsePreferences.INodeChangeListener listener) {
		preferences.addNodeChangeListener(listener);
	}

	@Override
	public void removeNodeChangeListener(final IEclipsePreferences.INodeChangeListener listener) {
		preferences.removeNodeChangeListener(listener);
	}

	@Override
	public void addPreferenceChangeListener(final IEclipsePreferences.IPreferenceChangeListener listener) {
		preferences.addPreferenceChangeListener(listener);
	}

	@Override
	public void removePreferenceChangeListener(final IEclipsePreferences.IPreferenceChangeListener listener) {
		preferences.removePreferenceChangeListener(listener);
	}

	/**
	 * Removes the instance node; the default node and the cached priorities are untouched.
	 */
	@Override
	public void removeNode() throws BackingStoreException {
		preferences.removeNode();
	}

	/**
	 * Child paths resolve beneath the instance node.
	 */
	@Override
	public Preferences node(final String pathName) {
		return preferences.node(pathName);
	}

	@Override
	public void accept(final IPreferenceNodeVisitor visitor) throws BackingStoreException {
		preferences.accept(visitor);
	}

}
