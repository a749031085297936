package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.commands.TypeCommands;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.sections.AbstractTypedSection;
import com.velmetia.obf.typecommands.CommandFactories;

import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

/**
 * Type editing for any typed element. A picked type is set directly, while a typed name goes
 * through SetAttributeTypeCommand.
 */
public class TypedElementPropertySection extends AbstractTypedSection<TypedElement> {

	public TypedElementPropertySection() {
		super(Messages.TypePropertySection_0);
	}

	@Override
	protected UmlCommand createTypeCommand(TypedElement element, Type type) {
		return new TypeCommands.SetTypeCommand(element, type);
	}

	@Override
	protected UmlCommand createNameCommand(TypedElement element, String value) {
		// The typed name is resolved starting from the element's nearest package.
		return new CommandFactories.SetAttributeTypeCommand(element, value, ClassifierUtil.getNearestPackage(element), true);
	}

	@Override
	protected Class<TypedElement> getElementClass() {
		return TypedElement.class;
	}

	@Override
	protected Type getElementType(TypedElement element) {
		return element.getType();
	}

}
