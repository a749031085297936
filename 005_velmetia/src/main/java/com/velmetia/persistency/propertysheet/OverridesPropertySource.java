/*
 * A read-only property source for an Overrides object. Each override whose overridden and anchor
 * fields both hold Properties becomes a descriptor that is named after the overridden property and
 * keyed by the anchor. Its category depends on whether the anchor carries the Column stereotype. A
 * value is resolved from the descriptor id, the anchor, to its first stereotype application, or to
 * the anchor itself when none is applied. Setting and resetting do nothing, and no property
 * reports as set.
 */
package com.velmetia.persistency.propertysheet;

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

    /**
     * The Overrides object whose "overrides" collection is listed.
     */
    private EObject eObject;
    private final AdapterFactory adapterFactory;

    public OverridesPropertySource( EObject eObject, AdapterFactory adapterFactory ) {
        this.eObject = eObject;
        this.adapterFactory = adapterFactory;
    }

    public Object getEditableValue() {

        return null;
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {

        List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();

        try {
            // Handlers are looked up by stereotype name on every call, so descriptors reflect the
            // current collection each time.
            CollectionFieldHandler collection = ( CollectionFieldHandler ) getFeatureAccessModule().getClassHandler( "Persistency::Overrides" ).getField( "overrides" );

            ClassHandler overrideHandler = getFeatureAccessModule().getClassHandler( "Persistency::Override" );
            FieldHandler anchor = overrideHandler.getField( "anchor" );
            FieldHandler overridden = overrideHandler.getField( "overridden" );
            getFeatureAccessModule().getClassHandler( "Persistency::Column" );

            // Entries that are not Override instances are skipped, as are overrides missing either
            // field value.
            for ( Object override : collection.getCollection( eObject ) ) {
                if ( overrideHandler.isInstance( override ) ) {
                    // The casts require both fields to hold Properties. A different type throws
                    // and becomes the RuntimeException below.
                    Property eOverridden = ( Property ) overridden.read( override );
                    Property eAnchor = ( Property ) anchor.read( override );
                    if ( eOverridden != null && eAnchor != null ) {
                        String name = eOverridden.getName();
                        // Anchors carrying Column fall under "Overridden Attributes", and all
                        // others under "Overridden Association".
                        boolean columnStereotype = eAnchor.getAppliedStereotype( "Persistency::Column" ) != null;
                        OverriddenPropertyDescriptor descriptor = new OverriddenPropertyDescriptor( eAnchor, name,
                                columnStereotype );

                        list.add( descriptor );
                    }
                }
            }
        } catch ( Exception e ) {
            throw new RuntimeException( "Cannot retrieve property descriptors", e );
        }

        // The array keeps the order of the "overrides" collection.
        return list.toArray( new IPropertyDescriptor[list.size()] );
    }

    /**
     * For an anchor with applications [A, B] the result is A, and with none it is the anchor
     * itself. Ids that are not Elements yield null.
     */
    public Object getPropertyValue( Object id ) {

        if ( id instanceof Element ) {

            EList< ? > applications = ( ( Element ) id ).getStereotypeApplications();

            if ( applications.size() == 1 ) {

                return applications.get( 0 );

            } else if ( applications.isEmpty() ) {

                return id;

            } else {

                return applications.get( 0 );
            }
        }

        return null;
    }

    public boolean isPropertySet( Object id ) {

        // No property is ever reported as set.
        return false;
    }

    public void resetPropertyValue( Object id ) {

        // no op
    }

    public void setPropertyValue( Object id, Object value ) {

        // no op
    }

    private static FeatureAccessModule getFeatureAccessModule() {
        return UmlLabPlugin.getInstance().getFeatureAccessModule();
    }

    /**
     * The descriptor id is the anchor property, so getPropertyValue receives the anchor as its id.
     */
    private static class OverriddenPropertyDescriptor extends PropertyDescriptor {

        private final Element element;
        private final boolean columnApplied;

        public OverriddenPropertyDescriptor( Property element, String name, boolean columnApplied ) {
            // The overridden property's name is the display name, and the anchor is the id.
            super( element, name );
            this.element = element;
            this.columnApplied = columnApplied;
            setLabelProvider( new OverrideLabelProvider() );
        }

        @Override
        public String getCategory() {

            if ( columnApplied ) {
                return "Overridden Attributes";
            } else {
                return "Overridden Association";
            }
        }
    }

    /**
     * Gives every descriptor the same label provider, which returns no image and no text.
     */
    private static class OverrideLabelProvider extends BaseLabelProvider implements ILabelProvider {

        public Image getImage( Object element ) {
            return null;
        }

        public String getText( Object element ) {
            return null;
        }
    }
}
