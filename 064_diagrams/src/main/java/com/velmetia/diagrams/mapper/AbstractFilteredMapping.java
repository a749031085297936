/*
 * Base for mapping contexts whose source and target types are wrapped in ClassHandler objects and
 * whose applicability can be narrowed by a pluggable Filter. Instances are either built directly
 * with handlers and a filter, or created through the extension registry. In the registry case,
 * setInitializationData loads the source and target classes from the contributing bundle and then
 * calls configure to read the filter parameter. The children list holds the field bindings that
 * MappingPlugin appends through getFieldMappings, and dispose releases them.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.MappingPlugin;
import com.velmetia.features.ClassHandler;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Abstract class that implements the basics for a contextual mapping. Subclasses should override
 * {@link #configure(IConfigurationElement, String, Object)} and {@link #setInitializationData(IConfigurationElement, String, Object)} as needed.
 */
public abstract class AbstractFilteredMapping implements MappingContext, ConfigurableExtension {
	public interface Filter {
		boolean accepts(Object object, Object semanticElement);
	}

	public static final String FILTER_ATTRIBUTE = "filter"; //$NON-NLS-1$
	/**
	 * Returned as-is by getFieldMappings, so callers add bindings to this list directly.
	 */
	private List<Handler> children = new ArrayList<Handler>();
	private ClassHandler sourceHandler;
	private ClassHandler targetHandler;
	private Filter filter;

	/**
	 * Default constructor. All fields are filled out via the {@link #setInitializationData(IConfigurationElement, String, Object)} method.
	 */
	public AbstractFilteredMapping() {
	}

	public AbstractFilteredMapping(ClassHandler sourceHandler, ClassHandler targetHandler, Filter filter) {
		this.sourceHandler = sourceHandler;
		this.targetHandler = targetHandler;
		this.filter = filter;
	}

	@Override
	public boolean isCompatible(Object visualParent, Object semanticElement) {
		// With no filter, a parent is compatible only if it is non-null and an instance of the
		// source type, so sourceHandler must be set. A filter, when present, replaces that check
		// entirely.
		return filter == null ? (visualParent != null && sourceHandler.isInstance(visualParent)) : filter.accepts(visualParent, semanticElement);
	}

	@Override
	public void onUnresolved(VisualElementAdapter parentAdapter, Object existing, DiagramMapper mapper) {
	}

	@Override
	public void dispose() {
		// Each child is disposed before the list is cleared.
		for (Handler child : children) {
			child.dispose();
		}
		children.clear();
	}
	
	@Override
	public List<Handler> getFieldMappings() {
		return children;
	}

	/**
	 * Ignores its arguments and returns every field mapping; subclasses can override it to narrow
	 * the result.
	 */
	public List<Handler> getChildrenFor(Object visualItem, Object semanticElement) {
		return getFieldMappings();
	}

	@Override
	public ClassHandler getElementHandler() {
		return sourceHandler;
	}

	@Override
	public ClassHandler getTargetHandler() {
		return targetHandler;
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		// determine the source and target class types
		try {
			// A missing attribute or contributing bundle yields a null class rather than an error;
			// only an unknown class name fails.
			Class<?> sourceClass = MappingPlugin.loadClassAttribute(config, MappingPlugin.SOURCE_ATTRIBUTE);
			Class<?> targetClass = MappingPlugin.loadClassAttribute(config, MappingPlugin.TARGET_ATTRIBUTE);
			sourceHandler = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandlerForType(sourceClass);
			targetHandler = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandlerForType(targetClass);
		} catch (ClassNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, MappingPlugin.PLUGIN_ID,
					"Error parsing mapping: mapped class not found", e));
		}
		// configure runs last, so the filter is read after both handlers are set.
		configure(config, propertyName, data);
	}

	@Override
	public void configure(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		// Looks for the filter parameter under the propertyName children first, then among direct
		// parameters; the named class must implement Filter. With no such parameter the filter
		// becomes null and the type-based check applies.
		filter = (Filter) MappingPlugin.getParameterValue(config, propertyName, FILTER_ATTRIBUTE);
	}
}
