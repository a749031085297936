/*
 * Type property section for any typed element that reads the element's current type and builds two
 * kinds of command arguments. A chosen existing Type is set directly, while typed text becomes a
 * request that creates and sets a data type in the element's nearest package.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementNameSection;
import com.velmetia.uml.packages.CreateAndSetDataTypeOperation;

import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

public class TypedElementPropertySection extends ElementNameSection<TypedElement> {

	public TypedElementPropertySection() {
		super(Messages.TypePropertySection_0);
	}

	@Override
	protected UmlCommandArguments createCommandForType(TypedElement element, Type type) {
		return new SetTypeCommand.Arguments(element, type);
	}

	@Override
	protected UmlCommandArguments createCommandFromText(TypedElement element, String value) {
		// The nearest package is looked up afresh for each request, and the final flag is passed
		// as true.
		return new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(element, value, ClassifierUtil.getNearestPackage(element), true);
	}

	@Override
	protected Class<TypedElement> getElementClass() {
		return TypedElement.class;
	}

	@Override
	protected Type getType(TypedElement element) {
		return element.getType();
	}

}
