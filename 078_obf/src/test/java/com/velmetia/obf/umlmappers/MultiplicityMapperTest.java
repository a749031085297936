package com.velmetia.obf.umlmappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class MultiplicityMapperTest {

	@Test
	void theBoundsOfTheModelElementAreShownOnItsDiagramElement() {
		Operation operation = UMLFactory.eINSTANCE.createOperation();
		Parameter result = operation.createReturnResult("result", null);
		RangeElement shown = DiagramsFactory.eINSTANCE.createRangeElement();
		VisualElementAdapter entry = new VisualElementAdapter(null, operation, shown,
				DiagramsFactory.eINSTANCE.createDiagramGraph(), null);
		MultiplicityMapper mapper = new MultiplicityMapper();

		result.setLower(0);
		result.setUpper(-1);
		mapper.apply(entry);
		RangeLabel label = shown.getCardinality();
		assertEquals(0, label.getMin());
		assertEquals(-1, label.getMax());
		assertEquals("*", label.getLabel());

		result.setLower(1);
		result.setUpper(1);
		mapper.apply(entry);
		assertEquals("1", shown.getCardinality().getLabel());

		result.setLower(2);
		result.setUpper(5);
		mapper.apply(entry);
		// the label object is kept and updated
		assertEquals(label, shown.getCardinality());
		assertEquals("2..5", label.getLabel());
	}
}
