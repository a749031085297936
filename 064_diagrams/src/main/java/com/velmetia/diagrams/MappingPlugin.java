/*
 * Reads mapping rule contributions from the extension registry and builds configured DiagramMapper
 * instances from them. The plugin records itself as a static instance on start and clears it on
 * stop. On the first createMapper call, loadMappingRules groups the contributed elements by id and
 * orders each group so that handler classes deeper in the type hierarchy come first. It then
 * merges overridden groups into their overriders and caches the result for later calls.
 * buildMapper picks the mapper class from the first rule, and addMappings walks every mapping
 * child, loading classes through the contributing bundle and adding class, attribute and handler
 * entries to the mapper. The static helpers resolve class attributes and named parameter children,
 * and mapping and handler extensions also use them when they configure themselves.
 */
package com.velmetia.diagrams;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.mapper.ConfigurableExtension;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.MappingContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plugin life-cycle for the diagram mapping
 */
public class MappingPlugin extends Plugin {
	public static final String ATTRIBUTE_CLASS_ATTRIBUTE = "attributeClass"; //$NON-NLS-1$
	public static final String TARGET_ATTRIBUTE = "target"; //$NON-NLS-1$
	public static final String SOURCE_ATTRIBUTE = "source"; //$NON-NLS-1$
	public static final String ATTRIBUTE_ELEMENT = "attribute"; //$NON-NLS-1$
	public static final String HANDLER_CLASS_ATTRIBUTE = "handlerClass"; //$NON-NLS-1$
	public static final String HANDLER_TARGET_ATTRIBUTE = "target"; //$NON-NLS-1$
	public static final String HANDLER_SOURCE_ATTRIBUTE = "source"; //$NON-NLS-1$
	public static final String MAPPING_ELEMENT = "mapping"; //$NON-NLS-1$
	public static final String MAPPER_CLASS_ATTRIBUTE = "mapperClass"; //$NON-NLS-1$
	public static final String PLUGIN_ID = "com.velmetia.diagrams.mapping"; //$NON-NLS-1$
	public static final String MAPPING_RULES_POINT = PLUGIN_ID + ".mappingRules"; //$NON-NLS-1$
	public static final String PARAMETER_ELEMENT = "parameter"; //$NON-NLS-1$
	public static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	public static final String VALUE_ATTRIBUTE = "value"; //$NON-NLS-1$
	public static final String ATTRIBUTES_ATTRIBUTE = "attributes"; //$NON-NLS-1$

	/**
	 * Set by start and cleared by stop, so getDefault returns null while the bundle is not
	 * started.
	 */
	private static MappingPlugin instance;
	/**
	 * Null until the first createMapper call; then maps each definition id to its ordered rule
	 * elements. An overridden id holds the same list object as the id that overrides it.
	 */
	private Map<String, List<IConfigurationElement>> mapperRules;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	/**
	 * @return the singleton instance of the plugin
	 */
	public static MappingPlugin getDefault() {
		return instance;
	}

	/**
	 * Returns null when no rules are registered for mapperId, or when building fails with a
	 * CoreException, which is logged. The rule cache is filled lazily on the first call and reused
	 * afterwards.
	 */
	public DiagramMapper createMapper(String mapperId, DiagramGraph diagram) {
		if(mapperRules == null){
			loadMappingRules();
		}
		List<IConfigurationElement> rules = mapperRules.get(mapperId);
		if(rules != null){
			try {
				return buildMapper(rules, diagram);
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log("Error while loading mapping rules for mapper %s", e, mapperId);
			}
		}
		return null;
	}

	private void loadMappingRules() {
		IExtensionPoint mappingRulesExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(MAPPING_RULES_POINT);
		// A LinkedHashMap keeps definition ids in the order the registry returns them, and the
		// override map is later applied in that same order.
		Map<String, List<IConfigurationElement>> mappingDefinitions = new LinkedHashMap<String, List<IConfigurationElement>>();
		// Reverse map from the overridden id to the id of the overriding definition
		Map<String, String> overriddenDefinitions = new LinkedHashMap<String, String>();
		for(IExtension anExtension : mappingRulesExtensionPoint.getExtensions()){
			// Elements sharing an id, even from different extensions, are collected into one list
			// in registry order; every list created here gets at least one element.
			for(IConfigurationElement anElement : anExtension.getConfigurationElements()){
				String id = anElement.getAttribute("id"); //$NON-NLS-1$
				List<IConfigurationElement> rules = mappingDefinitions.get(id);
				if(rules == null){
					rules = new LinkedList<IConfigurationElement>();
					mappingDefinitions.put(id, rules);
				}
				rules.add(anElement);
				String overridesId = anElement.getAttribute("overrides"); //$NON-NLS-1$
				if (overridesId != null) {
					String overrider = overriddenDefinitions.get(overridesId);
					if (overrider != null) {
						// the result of this comparison is not used
						overrider.equals(id);
					}
					// When several elements override the same id, the last one read wins, since
					// put replaces the earlier overrider.
					overriddenDefinitions.put(overridesId, id);
				}
			}
		}

		// sort individual entries so that specializations come before their parents
		for (List<IConfigurationElement> mappingAttributes : mappingDefinitions.values()) {
			// Collections.sort is stable, so elements that compare equal keep their registry
			// order.
			Collections.sort(mappingAttributes, new Comparator<IConfigurationElement>() {

				@Override
				public int compare(IConfigurationElement o1, IConfigurationElement o2) {
					// A blank handler class attribute counts as absent. Entries without a handler
					// class, or whose class cannot be loaded, sort after those that load.
					String o1Name = o1.getAttribute(HANDLER_CLASS_ATTRIBUTE);
					if (o1Name != null && o1Name.trim().length() == 0) {
						o1Name = null;
					}

					String o2Name = o2.getAttribute(HANDLER_CLASS_ATTRIBUTE);
					if (o2Name != null && o2Name.trim().length() == 0) {
						o2Name = null;
					}
					// Identical names, including both absent, compare equal; the identity check
					// covers the case where both are null.
					if (o1Name == o2Name || (o1Name != null && o1Name.equals(o2Name))) {
						return 0;
					}
					if (o1Name == null) {
						return 1;
					} else if (o2Name == null) {
						return -1;
					}
					Class<?> o1Cls;
					try {
						// loadClassAttribute returns null when the contributing bundle is missing,
						// so that case sorts like a class that cannot be found.
						o1Cls = loadClassAttribute(o1, HANDLER_CLASS_ATTRIBUTE);
					} catch (ClassNotFoundException e) {
						o1Cls = null;
					}
					Class<?> o2Cls;
					try {
						o2Cls = loadClassAttribute(o2, HANDLER_CLASS_ATTRIBUTE);
					} catch (ClassNotFoundException e) {
						o2Cls = null;
					}
					if (o1Cls == o2Cls) {
						return 0;
					}
					if (o1Cls == null) {
						return 1;
					} else if (o2Cls == null) {
						return -1;
					}
					// A subclass sorts before its superclass: deeper classes in the type hierarchy
					// come first, and classes of equal depth compare equal.
					return Integer.compare(hierarchyDepth(o2Cls), hierarchyDepth(o1Cls));
				}

			});
		}
		// apply over-rides after sorting original list
		for (Map.Entry<String, String> e : overriddenDefinitions.entrySet()) {
			// Put original definitions at the end of the override list
			List<IConfigurationElement> overrides = mappingDefinitions.get(e.getValue());
			// The overriding group gets the overridden group's elements appended after its own, so
			// the overriding rules come first and its first rule supplies the mapper class. The
			// overridden id is then pointed at that same list. Example: if B overrides A, both ids
			// end up mapped to one list holding B's rules followed by A's.
			List<IConfigurationElement> replacedDefinitions = mappingDefinitions.get(e.getKey());
			if (replacedDefinitions != null) {
				overrides.addAll(replacedDefinitions);
			}
			mappingDefinitions.put(e.getKey(), overrides);
		}

		mapperRules = mappingDefinitions;
	}

	private static int hierarchyDepth(Class<?> cls) {
		int depth = cls.isInterface() ? 1 : 0;
		Class<?> superclass = cls.getSuperclass();
		if (superclass != null) {
			depth = Math.max(depth, hierarchyDepth(superclass) + 1);
		}
		for (Class<?> itf : cls.getInterfaces()) {
			depth = Math.max(depth, hierarchyDepth(itf) + 1);
		}
		return depth;
	}

	private DiagramMapper buildMapper(List<IConfigurationElement> rules, DiagramGraph diagram) throws CoreException {
		DiagramMapper mapper;
		// The first rule of the sorted and possibly merged list decides the mapper class; every
		// list built by loadMappingRules is non-empty.
		IConfigurationElement firstRule = rules.get(0);
		String mapperClass = firstRule.getAttribute(MAPPER_CLASS_ATTRIBUTE);
		// A blank or absent mapperClass falls back to a plain DiagramMapper. Otherwise the
		// registry instantiates the named class, which must be a DiagramMapper or the cast fails.
		if (mapperClass == null || mapperClass.trim().length() == 0) {
			mapper = new DiagramMapper();
			if (mapper instanceof ConfigurableExtension) {
				((ConfigurableExtension) mapper).configure(firstRule, MAPPER_CLASS_ATTRIBUTE, null);
			}
		} else {
			mapper = (DiagramMapper) firstRule.createExecutableExtension(MAPPER_CLASS_ATTRIBUTE);
		}
		mapper.setDiagram(diagram);
		addMappings(mapper, rules);

		return mapper;
	}

	private void addMappings(DiagramMapper mapper, List<IConfigurationElement> rules) throws CoreException {
		for(IConfigurationElement rule : rules){
			IConfigurationElement[] mappings = rule.getChildren(MAPPING_ELEMENT);
			// Classes named by each rule are loaded through the bundle that contributed that rule.
			Bundle b = Platform.getBundle(rule.getContributor().getName());
			for (IConfigurationElement mappingDefinition : mappings) {
				String sourceClassName = mappingDefinition.getAttribute(SOURCE_ATTRIBUTE);

				// A class that cannot be loaded skips only this mapping entry and is logged under
				// the mapper's class name; a CoreException aborts the whole build.
				try {
					Class<?> sourceClass = b.loadClass(sourceClassName);
					Class<?> targetClass = loadTargetClass(b, mappingDefinition, TARGET_ATTRIBUTE);
					MappingContext mapping;
					String mappingHandlerClass = mappingDefinition.getAttribute(HANDLER_CLASS_ATTRIBUTE);
					// Without a handler class, target is required and the mapper creates the class
					// mapping. With one, the registry instantiates it as the MappingContext and
					// target is not checked here.
					if (mappingHandlerClass == null || mappingHandlerClass.trim().length() == 0) {
						if (targetClass == null) {
							throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
									"Attribute 'target' is required unless a handler class is specified"));
						}
						mapping = mapper.addClassMapping(sourceClass, targetClass, false);
						if (mapping instanceof ConfigurableExtension) {
							((ConfigurableExtension) mapping).configure(mappingDefinition, HANDLER_CLASS_ATTRIBUTE, null);
						}
					} else {
						mapping = (MappingContext) mappingDefinition.createExecutableExtension(HANDLER_CLASS_ATTRIBUTE);
					}
					// Attribute bindings are attached to the mapping before it is registered as
					// the handler for the source class.
					addAttributeMappings(mapper, mapping, mappingDefinition);
					mapper.addHandler(sourceClass, mapping);
				} catch (ClassNotFoundException e) {
					UmlLabLogger.getInstance().log("Error while loading mapping rules for mapper %s", e, mapper.getClass().getName());
				}
			}
		}
	}

	/**
	 * Returns null when the attribute is absent rather than failing; a name that is present but
	 * unknown throws ClassNotFoundException.
	 */
	public static Class<?> loadTargetClass(Bundle b, IConfigurationElement mappingDefinition, String attribute)
			throws ClassNotFoundException {
		String targetName = mappingDefinition.getAttribute(attribute);

		return targetName == null ? null : b.loadClass(targetName);
	}

	/**
	 * Resolves the class through the contributor's bundle and returns null if that bundle is not
	 * found or the attribute is absent.
	 */
	public static Class<?> loadClassAttribute(IConfigurationElement element, String attributeName)
			throws ClassNotFoundException {
		Bundle b = Platform.getBundle(element.getContributor().getName());
		if(b == null){
			return null;
		}
		return loadTargetClass(b, element, attributeName);
	}

	/**
	 * Instantiates the class named by the parameter's value attribute through the registry;
	 * returns null when no parameter with that name exists.
	 */
	public static Object getParameterValue(IConfigurationElement configurationElement, String element, String name)
			throws CoreException {
		IConfigurationElement parameter = findParameter(configurationElement, element, name);
		return (parameter == null ? null : parameter.createExecutableExtension(VALUE_ATTRIBUTE));
	}

	public static String getParameterString(IConfigurationElement configurationElement, String element, String name) {
		IConfigurationElement parameter = findParameter(configurationElement, element, name);
		return (parameter == null ? null : parameter.getAttribute(VALUE_ATTRIBUTE));
	}

	/**
	 * Finds the parameter with the given name, first within the children named <code>element</code>, then among the
	 * direct parameter children.
	 */
	public static IConfigurationElement findParameter(IConfigurationElement configurationElement, String element, String name) {
		// The recursive call passes null, so each child named element is searched only for its own
		// direct parameter children. The first match in child order wins, and name must be
		// non-null.
		if (element != null) {
			for (IConfigurationElement elem : configurationElement.getChildren(element)) {
				IConfigurationElement parameter = findParameter(elem, null, name);
				if (parameter != null) {
					return parameter;
				}
			}
		}
		for (IConfigurationElement parameter : configurationElement.getChildren(PARAMETER_ELEMENT)) {
			if (name.equals(parameter.getAttribute(NAME_ATTRIBUTE))) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * The attributes string yields plain bindings with no configuration element. Each attribute
	 * child then adds a binding that may name its own class. Both kinds are appended to the
	 * mapping's field list in that order.
	 */
	private void addAttributeMappings(DiagramMapper mapper, MappingContext mapping, IConfigurationElement mappingDefinition)
			throws CoreException {
		String excludeAttributes = mappingDefinition.getAttribute(ATTRIBUTES_ATTRIBUTE);
		if (excludeAttributes != null) {
			String[] attributesStrings = splitAttributes(excludeAttributes);
			// The array holds source and target pairs, so the loop advances i twice per pair.
			for (int i = 0; i < attributesStrings.length; i++) {
				String sourceAttr = attributesStrings[i++];
				String targetAttr = attributesStrings[i];
				addAttributeMapping(mapper, mapping, sourceAttr, targetAttr, null, null);
			}
		}

		for (IConfigurationElement attribute : mappingDefinition.getChildren(ATTRIBUTE_ELEMENT)) {
			String sourceAttr = attribute.getAttribute(SOURCE_ATTRIBUTE);
			String targetAttr = attribute.getAttribute(TARGET_ATTRIBUTE);

			addAttributeMapping(mapper, mapping, sourceAttr, targetAttr, attribute, attribute
					.getAttribute(ATTRIBUTE_CLASS_ATTRIBUTE));
		}
	}

	/**
	 * Each comma-separated entry fills slots 2i and 2i+1 with a source and a target. Example:
	 * "name,label|title,x|" gives name, name, label, title, x, null, and a null target later
	 * defaults to the source. An entry starting with '|' leaves both slots null, which makes
	 * addAttributeMapping throw a CoreException. Entries are not trimmed.
	 */
	private String[] splitAttributes(String excludeAttributes) throws CoreException {
		String[] attributes = excludeAttributes.split(",");
		String[] stringAttributes = new String[attributes.length * 2];
		for (int i = 0; i < attributes.length; i++) {
			String s = attributes[i];
			int eq = s.indexOf('|');
			switch (eq) {
			case -1:
				stringAttributes[i << 1] = s;
				stringAttributes[i << 1 | 1] = s;
				break;
			case 0:
				break;
			default:
				stringAttributes[i << 1] = s.substring(0, eq);
				String right = s.substring(eq + 1);
				if (right.length() != 0) {
					// an empty right side stays unset
					stringAttributes[i << 1 | 1] = right;
				}
				break;
			}
		}
		return stringAttributes;
	}

	private void addAttributeMapping(DiagramMapper mapper, MappingContext mapping, String sourceAttr, String targetAttr,
			IConfigurationElement attribute, String attributeClass) throws CoreException {
		Handler binding;
		// Without an attribute class, a source name is required and a missing target defaults to
		// it. The mapper builds the binding, and only bindings that come from attribute children
		// are configured with their element.
		if (attributeClass == null || attributeClass.trim().length() == 0) {
			if (sourceAttr == null) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
						"Attribute 'source' is required unless a handler class is specified"));
			}
			if (targetAttr == null) {
				targetAttr = sourceAttr;
			}
			binding = mapper.createBinding(mapping, sourceAttr, targetAttr, false, null);
			if (attribute != null && binding instanceof ConfigurableExtension) {
				((ConfigurableExtension) binding).configure(attribute, ATTRIBUTE_CLASS_ATTRIBUTE, null);
			}
		} else {
			// A non-blank attributeClass arrives only from an attribute child, so attribute is
			// non-null here.
			binding = (Handler) attribute.createExecutableExtension(ATTRIBUTE_CLASS_ATTRIBUTE);
		}
		// For AbstractFilteredMapping this list is its own children list, which is disposed
		// together with the mapping.
		mapping.getFieldMappings().add(binding);
	}
}
