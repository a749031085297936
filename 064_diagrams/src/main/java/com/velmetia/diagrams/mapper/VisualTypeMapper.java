package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.MappingPlugin;
import com.velmetia.features.FieldHandler;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Abstract class that implements mappings for a specific visual end type of the mapped field. A value is only mapped
 * if a visual element of the end type exists for the end computed by {@link #createEnd(Object, Object)}.
 * </p>
 * <p>
 * This mapper accepts the following additional parameters:
 * <table>
 * <tr>
 * <th>Attribute Name</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * <tr>
 * <td>{@value #VISUAL_END_TYPE_ATTRIBUTE}</td>
 * <td>The class representing the visual element that must exist for this field.
 * <p>The value must be a fully qualified name of a sub-type of <code>DiagramObject</code>, loaded from the
 * contributing bundle.</p>
 * </td>
 * <td>No</td>
 * </tr>
 * </table>
 */
public abstract class VisualTypeMapper extends AttributeMapper {
	public static final String VISUAL_END_TYPE_ATTRIBUTE = "visualEndType"; //$NON-NLS-1$
	private Class<? extends DiagramObject> visualEndType;

	public VisualTypeMapper() {
		// Defaults to the diagram parent; the useDiagram parameter read in configure can change
		// this.
		setUseDiagram(true);
	}

	/**
	 * @param visualEndType the class for the diagram item type that must exist for the mapped value
	 * @param source
	 * @param target
	 * @param useDiagram
	 * @param parentResolver
	 */
	public VisualTypeMapper(Class<? extends DiagramObject> visualEndType,
			FieldHandler source, FieldHandler target, boolean useDiagram,
			ValueConverter parentResolver) {
		super(source, target, useDiagram, parentResolver);
		this.visualEndType = visualEndType;
	}

	/**
	 * @param visualEndType
	 * @param source            
	 * @param target
	 * @param useDiagram
	 */
	public VisualTypeMapper(Class<? extends DiagramObject> visualEndType,
			FieldHandler source, FieldHandler target, boolean useDiagram) {
		super(source, target, useDiagram);
		this.visualEndType = visualEndType;
	}

	@Override
	protected Object mapValue(DiagramMapper mapper, Object parent,
			Object mapped) {
		// get new semantic parent - parent is visual item, but doesn't need to be
		// the semantic parent context of the mapping
		Object semanticParent = createEnd(mapper.getElementFor(parent), mapped);
		// Without an end, nothing is assigned and null is returned, which apply still adds to its
		// mapped elements.
		if (semanticParent == null) {
			return null;
		}
		// The value is mapped only when a visual of the end type already exists for the end.
		Object existing = mapper.findVisual(semanticParent, this.visualEndType);
		if (existing != null) {
			// Uses getOrCreateElement instead of mapElement, with the same parent resolution as
			// AbstractMapper.mapValue.
			Object resObj = mapper.getOrCreateElement(mapped, convert(mapper, mapped, parent));
			setValue(parent, resObj);
			return resObj;
		}
		return null;
	}

	/**
	 * @param mappedParent
	 * @param mapped
	 * @return the end for which a visual of the end type must exist, or <code>null</code>
	 */
	protected abstract Object createEnd(Object mappedParent, Object mapped);

	/**
	 * @return the visualEndType
	 */
	public Class<?> getVisualEndType() {
		return visualEndType;
	}

	@Override
	protected boolean isNewElement(Set<Object> mappedElements, Object curElem,
			Object curSemantic) {
		// With an end type set, only children of that type are collected.
		if (super.isNewElement(mappedElements, curElem, curSemantic)
				&& (this.visualEndType == null ||
						this.visualEndType.isInstance(curElem))) {
			return true;
		}
		return false;
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Runs first, so source, target and the base parameters are read before the end type.
		super.setInitializationData(config, propertyName, data);
		String visualType = MappingPlugin.getParameterString(config,
				propertyName, VISUAL_END_TYPE_ATTRIBUTE);
		// Without the parameter, the end type given to the constructor stays.
		if (visualType != null) {
			String bundleName = config.getContributor().getName();
			// The class is loaded through the contributing bundle. A missing bundle, a missing
			// class or a class that is not a DiagramObject each fail with a CoreException.
			Bundle b = Platform.getBundle(bundleName);
			if (b == null) {
				throw new CoreException(new Status(IStatus.ERROR,
						MappingPlugin.PLUGIN_ID, String.format(
								"Bundle with id %s not found", bundleName)));
			} else {
				Class<?> cls;
				try {
					cls = b.loadClass(visualType);
				} catch (ClassNotFoundException e) {
					throw new CoreException(new Status(IStatus.ERROR,
							MappingPlugin.PLUGIN_ID, String.format(
									"Visual type %s not found in bundle %s",
									visualType, bundleName), e));
				}
				if (!DiagramObject.class.isAssignableFrom(cls)) {
					throw new CoreException(new Status(IStatus.ERROR,
							MappingPlugin.PLUGIN_ID, String.format(
									"Visual type %s is not a sub-type of DiagramItem", 
									visualType), new ClassCastException()));
				}
				this.visualEndType = cls.asSubclass(DiagramObject.class);
			}
		}
	}
}
