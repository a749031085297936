package com.velmetia.obf.propertysections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.emf.util.Cardinality;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The multiplicity property: the typed range is parsed and only elements whose bounds differ get a
 * change.
 */
class MultiplicitySectionTest {

	@Test
	void onlyElementsWithOtherBoundsAreChanged() throws Exception {
		Property single = UMLFactory.eINSTANCE.createProperty();
		Property many = UMLFactory.eINSTANCE.createProperty();
		many.setLower(0);
		many.setUpper(-1);
		Integer[] bounds = Cardinality.parseBounds("0..*", true);

		List<UmlCommandArguments> changes = new ArrayList<UmlCommandArguments>();
		MultiplicitySection section = new MultiplicitySection();
		section.setBounds(single, bounds[0], bounds[1], changes);
		section.setBounds(many, bounds[0], bounds[1], changes);

		assertEquals(1, changes.size());
		SetMultiplicityCommand.Arguments change = (SetMultiplicityCommand.Arguments) changes.get(0);
		assertSame(single, change.multiplicityElement);
		assertEquals(Integer.valueOf(0), change.lowerBound);
		assertEquals(Integer.valueOf(-1), change.upperBound);
	}
}
