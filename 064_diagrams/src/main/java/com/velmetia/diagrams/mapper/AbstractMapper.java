package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.MappingPlugin;
import com.velmetia.logging.UmlLabLogger;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EObject;

/**
 * <p>
 * Abstract base class for mapping implementations. It resolves the value associated with the element, maps it
 * to the current visual item, and re-links the children of the visual parent that are accepted by
 * {@link #isNewElement(Set, Object, Object)}.
 * </p>
 * 
 * <p>
 * Subclasses must implement the {@link #getValue(VisualElementAdapter)}, {@link #setValue(Object, Object)}, and
 * {@link #getChildren(Object)} methods.
 * </p>
 * 
 * <p>
 * Supported configuration attributes:
 * </p>
 * <table>
 * <tr>
 * <th>Attribute Name</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * <tr>
 * <td>{@value #USE_DIAGRAM_ATTRIBUTE}</td>
 * <td>
 * <p>
 * Indicates whether the diagram instead of the semantic element is used when resolving the parent of the value. If no
 * <code>parentResolver</code> is specified, the diagram is also returned by {@link #convert(DiagramMapper, Object, Object)}.
 * </p>
 * <p>
 * Default: false
 * </p>
 * </td>
 * <td>No</td>
 * </tr>
 * <tr>
 * <td>{@value #PARENT_RESOLVER_ATTRIBUTE}</td>
 * <td>
 * <p>
 * Value converter used to resolve this mapper's parent value.
 * </p>
 * <p>
 * Default: null
 * </p>
 * </td>
 * <td>No</td>
 * </tr>
 * </table>
 */
public abstract class AbstractMapper extends Handler implements ConfigurableExtension, ValueConverter {

	public static final String USE_DIAGRAM_ATTRIBUTE = "useDiagram"; //$NON-NLS-1$
	public static final String PARENT_RESOLVER_ATTRIBUTE = "parentResolver"; //$NON-NLS-1$
	protected boolean useDiagram;
	protected ValueConverter parentResolver;
	protected String sourceAttribute;
	protected String targetAttribute;

	public AbstractMapper(boolean useDiagram, ValueConverter parentResolver) {
		this.useDiagram = useDiagram;
		this.parentResolver = parentResolver;
	}

	public AbstractMapper() {
		// used for subclasses defined with configurable extensions.
	}

	/**
	 * Method that should be overridden by subclasses to get the object referenced by the semantic element.
	 * 
	 * @param adapter
	 * @return the referenced object.
	 */
	protected abstract Object getValue(VisualElementAdapter adapter);

	/**
	 * Method that should be overridden by subclasses to assign the mapped value
	 * 
	 * @param parent
	 *            the parent instance
	 * @param value
	 *            the value to assign
	 */
	protected abstract void setValue(Object parent, Object value);

	/**
	 * Method that should be overridden by subclasses to return the children of the mapped element.
	 * 
	 * @param target
	 *            the mapped element
	 * 
	 * @return An <code>Iterator</code> containing the child values of the target element, or any other value if there
	 *         are none to process.
	 */
	protected abstract Object getChildren(Object target);

	/**
	 * Sets the parent value resolution mechanism
	 * 
	 * @param parentResolver
	 *            the value conversion object used to resolve the mapped value's parent
	 */
	protected void setParentResolver(ValueConverter parentResolver) {
		// The resolver may be set only once. configure always calls this, so configuring an
		// instance that already has a resolver throws, even when no parentResolver parameter is
		// given.
		if (this.parentResolver != null) {
			throw new IllegalStateException();
		}
		this.parentResolver = parentResolver;
	}

	/**
	 * Sets whether we use the semantic or diagram element for the value
	 * 
	 * @param useDiagram
	 *            a value of <code>true</code> to use the diagram parent, <code>false</code> to use the semantic parent.
	 */
	protected void setUseDiagram(boolean useDiagram) {
		this.useDiagram = useDiagram;
	}

	@Override
	public void apply(VisualElementAdapter adapter) {
		// getValue runs before the mapper check, so it is called even when the adapter is
		// detached.
		Object mapped = getValue(adapter);
		DiagramMapper mapper = adapter.getMapping();
		if(mapper == null){
			UmlLabLogger.getInstance().log("Unable to map attributes: Mapper was is already detached from mapping.", new IllegalStateException());
			return;
		}
		// An Iterator value maps each element separately; any other non-null value is mapped as
		// one element.
		Iterator<?> iterator = mapped instanceof Iterator ? (Iterator<?>) mapped : null;
		EObject diagramParent = useDiagram ? mapper.getDiagram() : adapter.getSemanticElement();
		
		Set<Object> mappedElements = new LinkedHashSet<Object>();
		// get visual parent - either the diagram item if we are just mapping the semantic element
		// to the visual, or an item contained on the diagram if we are mapping by diagram (find it
		// based on the current adapter)
		Object parent = (diagramParent == adapter.getSemanticElement() ? adapter.getDiagramItem() : mapper
				.findExisting(adapter.getElement(), diagramParent));
		// A null value is still passed to mapValue once, but nothing is added to mappedElements.
		if (mapped == null) {
			mapValue(mapper, parent, null);
		} else if (iterator != null) {
			while (iterator.hasNext()) {
				mappedElements.add(mapValue(mapper, parent, iterator.next()));
			}
		} else {
			mappedElements.add(mapValue(mapper, parent, mapped));
		}
		// A result that is not an Iterator means no children are re-linked.
		Object mappedValue = getChildren(parent);
		if (mappedValue instanceof Iterator<?>) {
			Set<Object> values = new LinkedHashSet<Object>();
			Iterator<?> it = (Iterator<?>) mappedValue;
			// collect the children accepted by isNewElement
			while (it.hasNext()) {
				Object child = it.next();
				Object semantic = mapper.getElementFor(child);
				if (isNewElement(mappedElements, child, semantic)) {
					values.add(child);
				}
			}
			// Children are collected first, so linkElement and removeMapping run only after the
			// iteration has finished.
			for (Object nonMappedChild : values) {
				linkElement(parent, nonMappedChild);
				mapper.removeMapping(nonMappedChild, adapter.getDiagramItem());
			}
		}
	}

	/**
	 * Decides whether a child of the visual parent is collected for re-linking.
	 * 
	 * @param mappedElements
	 *            the values mapped in this pass
	 * @param child
	 *            the visual child
	 * @param semantic
	 *            the element the child is mapped for
	 */
	protected abstract boolean isNewElement(Set<Object> mappedElements, Object child, Object semantic);

	/**
	 * Links a collected child to the visual parent.
	 */
	protected abstract void linkElement(Object parent, Object nonMappedChild);

	/**
	 * Maps a single value and assigns the result to the parent.
	 * 
	 * @return the mapped value
	 */
	protected Object mapValue(DiagramMapper mapper, Object parent, Object mapped) {
		// The target's parent is resolved through convert before setValue assigns the result. The
		// visual parent is passed as convert's third argument.
		Object convertedValue = mapper.mapElement(mapped, convert(mapper, mapped, parent), true);
		setValue(parent, convertedValue);
		return convertedValue;
	}

	/**
	 * @return the context resolver to find the parent value
	 */
	protected ValueConverter getParentResolver() {
		return parentResolver;
	}

	@Override
	public Object convert(DiagramMapper mapper, Object value, Object semanticElement) {
		// Precedence is parentResolver first, then the diagram when useDiagram is set, then the
		// given element.
		return (this.parentResolver == null ? (useDiagram ? mapper.getDiagram() : semanticElement) : parentResolver.convert(mapper,
				value, semanticElement));
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		sourceAttribute = config.getAttribute(MappingPlugin.SOURCE_ATTRIBUTE);
		targetAttribute = config.getAttribute(MappingPlugin.TARGET_ATTRIBUTE);
		// The target attribute defaults to the source attribute.
		if (targetAttribute == null) {
			targetAttribute = sourceAttribute;
		}
		// Runs after source and target are read, so overriding configure implementations can use
		// them.
		configure(config, propertyName, data);
	}

	@Override
	public void configure(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		String useDiagramResolver = MappingPlugin.getParameterString(config, propertyName, USE_DIAGRAM_ATTRIBUTE);
		if (useDiagramResolver != null) {
			// Boolean.valueOf gives true only for "true" in any case. An absent parameter leaves
			// the current setting.
			setUseDiagram(Boolean.valueOf(useDiagramResolver.toString()));
		}
		setParentResolver((ValueConverter) MappingPlugin.getParameterValue(config, propertyName, PARENT_RESOLVER_ATTRIBUTE));
	}
}
