/*
 * Describes an Overrides stereotype application to the property sheet as one read-only entry per
 * override. getPropertyDescriptors walks the overrides collection through the feature access
 * module and keeps each Override whose overridden and anchor properties are both set. Each entry
 * is named after the overridden property and keyed by the anchor. getPropertyValue turns that
 * anchor into its first stereotype application, so the sheet can expand the Column or JoinColumns
 * settings. Every setter does nothing and isPropertySet always returns false.
 */
package com.velmetia.persistency.properties;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;

public class OverridesPropertySource implements IPropertySource {

	private EObject target;
	private final AdapterFactory adapterFactory;

	public OverridesPropertySource (final EObject object, final AdapterFactory adapterFactory) {
		this.target = object;
		this.adapterFactory = adapterFactory;
	}
	
	public Object getEditableValue() {
		return null;
	}

	public IPropertyDescriptor [] getPropertyDescriptors () {
	    final List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
		try {
            final CollectionFieldHandler overrides = 
                (CollectionFieldHandler) featureAccess().getClassHandler("Persistency::Overrides").getField("overrides");
		    ClassHandler overrideHandler = featureAccess().getClassHandler("Persistency::Override");
		    FieldHandler anchor = overrideHandler.getField("anchor");
		    FieldHandler overriddenField = overrideHandler.getField("overridden");
		    featureAccess().getClassHandler("Persistency::Column");
		    // Entries that are not Override instances are skipped, as are overrides missing either
		    // end, so there may be fewer descriptors than collection entries.
		    for (final Object override : overrides.getCollection(target)) {
		        if (overrideHandler.isInstance(override)) { 
        		    Property overridden = (Property) overriddenField.read(override);
        		    Property overriding = (Property) anchor.read(override);
        		    if (overridden != null && overriding != null) {
        		        String name = overridden.getName();
        		        // The category follows the anchor's stereotype: with Persistency::Column
        		        // the entry goes under attributes, otherwise, for example with
        		        // JoinColumns, under association.
        		        boolean overridingIsAttribute = 
        		            overriding.getAppliedStereotype("Persistency::Column") != null;
        		        descriptors.add(new OverrideDescriptor(overriding, name, overridingIsAttribute));
        		    }
		        }
            }
		} catch (Exception e) {
			// Lookup and cast failures become an unchecked exception because this interface method
			// declares no checked ones.
			throw new RuntimeException("Cannot retrieve property descriptors", e);
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	/**
	 * The id is the anchor property set by OverrideDescriptor. With one or more stereotype
	 * applications the first is returned, with none the element itself, and a non-Element id
	 * yields null.
	 */
	public Object getPropertyValue (Object id) {
	    if (id instanceof Element) {
    		EList<EObject> applications = ((Element) id).getStereotypeApplications();
    		if (applications.size() == 1) {
    			return applications.get(0);
    		} else if (applications.isEmpty()) {
    			return id;
    		} else {
    			return applications.get(0);
    		}
	    } else {
	        return null;
	    }
	}

	public boolean isPropertySet (Object id) {
		return false;
	}

	public void resetPropertyValue (Object id) {
		
	}

	public void setPropertyValue (Object id, Object value) {
	    
	}
	
	private static FeatureAccessModule featureAccess() {
	    return UmlLabPlugin.getInstance().getFeatureAccessModule();
	}

	private static class OverrideDescriptor extends PropertyDescriptor {
		
	    private final Element property;
	    private final boolean isAttribute;
	    public OverrideDescriptor(final Property property, final String name, final boolean isAttribute) {
	    	// The anchor property serves as the descriptor id and the overridden property's name
	    	// as its display name.
	    	super (property, name);
	    	this.property = property;
	    	this.isAttribute = isAttribute;
	    	setLabelProvider(new OverrideLabelProvider());
	    }

		public String getCategory() {
			return isAttribute ? "Overridden Attributes" : "Overridden Association";
		}
		
	}

	/**
	 * Returns null as both text and image for every value.
	 */
	private static class OverrideLabelProvider extends BaseLabelProvider implements ILabelProvider {

		@Override
		public Image getImage (Object element) {
			return null;
		}

		public String getText (Object element) {
			return null;
		}
		
	}
	
}
