package com.velmetia.obf.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.oawgenerator.OawSingleLineStatement;

import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.junit.jupiter.api.Test;

public class ExpansionStateTest {

	@Test
	public void removingATemplateDropsEveryElementItOwns() {
		ExpansionState state = new ExpansionState();
		OawSingleLineStatement removed = new OawSingleLineStatement();
		OawSingleLineStatement kept = new OawSingleLineStatement();
		StringLiteral other = new StringLiteral(new Identifier("'c'"));
		state.getElementOwners().put(new StringLiteral(new Identifier("'a'")), removed);
		state.getElementOwners().put(new StringLiteral(new Identifier("'b'")), removed);
		state.getElementOwners().put(other, kept);

		state.removeEntity(removed);

		assertEquals(1, state.getElementOwners().size());
		assertEquals(kept, state.getElementOwners().get(other));
	}
}
