/*
 * Base for the mapping handlers here: it gives subclasses the feature access module from the UML
 * plugin singleton and the resource factory from the reverse plugin singleton.
 */
package com.velmetia.uml.handlers;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.modelmapping.Factory;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

public abstract class AbstractUmlOperation implements MappingOperation {

	protected FeatureAccessModule getFeatureAccessModule() {
		return UmlLabPlugin.getInstance().getFeatureAccessModule();
	}

	protected Factory getFactory() {
		return ReversePlugin.getInstance().getResourceFactory();
	}

}
