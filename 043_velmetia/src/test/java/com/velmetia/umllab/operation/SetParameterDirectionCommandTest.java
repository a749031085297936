package com.velmetia.umllab.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * Return chosen again for the operation's return parameter leaves that parameter as it was.
 */
class SetParameterDirectionCommandTest {

	@Test
	void returnParameterMadeReturnAgainStays() {
		Class order = UMLFactory.eINSTANCE.createClass();
		Operation total = order.createOwnedOperation("total", null, null);
		Parameter result = total.createOwnedParameter("result", order);
		result.setDirection(ParameterDirectionKind.RETURN_LITERAL);

		new SetParameterDirectionCommand(new SetParameterDirectionCommand.Arguments(result, ParameterDirectionKind.RETURN_LITERAL))
				.doExecute(null, null);

		assertEquals(List.of(result), total.getOwnedParameters());
		assertEquals(order, result.getType());
	}
}
