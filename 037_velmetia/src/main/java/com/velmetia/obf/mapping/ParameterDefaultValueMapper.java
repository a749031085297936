/*
 * Keeps a diagram parameter's default value in step with the UML parameter. It stores the value
 * specification through MappingHelper under the key defaultValue and copies its string form onto
 * the Parameter2, or removes both when there is none.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.helper.MappingHelper;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.Parameter2;

import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ValueSpecification;

public class ParameterDefaultValueMapper extends MappingHandler {

	@Override
	public void map(MappingTask task) {
		Parameter umlParameter = (Parameter) task.getElement();
		Parameter2 od = (Parameter2) task.getMappedElement();
		ValueSpecification defaultValue = umlParameter.getDefaultValue();
		if (defaultValue != null) {
			MappingHelper.setValue(this, task, defaultValue, "defaultValue");		
			
			od.setDefaultValue(defaultValue.stringValue());
		} else {
			MappingHelper.removeValue(this, task, "defaultValue");
			
			// Clearing to null keeps a removed default from lingering on the diagram object.
			od.setDefaultValue(null);
		}
	}
	
	@Override
	public void unmap(MappingTask task) {
		// Unlike map, only the helper entry is removed here; the Parameter2 field is left alone.
		MappingHelper.removeValue(this, task, "defaultValue");		
	}

}
