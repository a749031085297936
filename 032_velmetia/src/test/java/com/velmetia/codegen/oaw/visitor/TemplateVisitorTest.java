package com.velmetia.codegen.oaw.visitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.internal.xpand2.parser.XpandParseFacade;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.junit.jupiter.api.Test;

public class TemplateVisitorTest {

	@Test
	public void aForEachWithAnIteratorAndNoSeparatorVisitsItsVariableAndIteratorName() {
		List<String> names = new ArrayList<String>();
		new TemplateVisitor<Object>() {
			@Override
			public Object visitIdentifier(Identifier identifier, Object data) {
				names.add(identifier.toString());
				return data;
			}
		}.walk(XpandParseFacade.file(new StringReader(
				"\u00abDEFINE d FOR Object\u00bb\u00abFOREACH items AS item ITERATOR it\u00bbx\u00abENDFOREACH\u00bb\u00abENDDEFINE\u00bb"),
				"T.xpt"));

		assertTrue(names.contains("item") && names.contains("it"), names.toString());
	}
}
