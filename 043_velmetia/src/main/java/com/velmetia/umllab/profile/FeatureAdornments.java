/*
 * Sets adornments on four UML reflective fields through the feature access module.
 * BehavioralFeature.method and Association.memberEnd get COMPOSITION, while Behavior.specification
 * and Property.association get PARENT.
 */
package com.velmetia.umllab.profile;

import com.velmetia.features.Adornment;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.AdditionalFeaturesConfigurator;
import com.velmetia.emf.EmfField;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Property;

public class FeatureAdornments implements AdditionalFeaturesConfigurator
{
    public void configure(FeatureAccessModule fa)
    {
        try
        {
            // Each handler field is cast to EmfField. A missing class or field stops configure
            // with a RuntimeException that wraps the cause, and any fields later in the sequence
            // are left without adornments.
            EmfField field = (EmfField) fa.getClassHandlerForType(BehavioralFeature.class).getField("method");
            field.setAdornment(Adornment.COMPOSITION);
            
            field = (EmfField) fa.getClassHandlerForType(Behavior.class).getField("specification");
            field.setAdornment(Adornment.PARENT);

            field = (EmfField) fa.getClassHandlerForType(Association.class).getField("memberEnd");
            field.setAdornment(Adornment.COMPOSITION);
            
            field = (EmfField) fa.getClassHandlerForType(Property.class).getField("association");
            field.setAdornment(Adornment.PARENT);
        }
		catch (NoSuchFieldException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}
    }
}
