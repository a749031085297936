package com.velmetia.xpandpp.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.xpand.ErrorCollector;

import org.junit.jupiter.api.Test;

public class XpandConverterTest {

	private static final CodeGenOptions OPTIONS = new CodeGenOptions("\n");

	@Test
	public void expandsOptionalRegionToXpand() {
		String text = "\u00abDEFINE gen FOR Object\u00bbA\u00abOPTIONAL\u00bbB\u00abENDOPTIONAL\u00bbC\u00abENDDEFINE\u00bb";

		String result = XpandConverter.convertNamed(text, null, OPTIONS, new ErrorCollector());

		assertTrue(result.startsWith("\u00abIMPORT uml\u00bb\n"), result);
		assertTrue(result.endsWith("\u00abDEFINE gen FOR Object\u00bbA\u00abIF getBooleanAlias(true)\u00bbB"
				+ "\u00abENDIF\u00bbC\u00abENDDEFINE\u00bb"), result);
	}

	@Test
	public void turnsXpandBackIntoXpandpp() {
		String text = "\u00abDEFINE gen FOR Object\u00bbA\u00abIF getBooleanAlias(false)\u00bbB\u00abENDIF\u00bbC\u00abENDDEFINE\u00bb";
		ErrorCollector errors = new ErrorCollector();

		String result = XpandConverter.convert(text, OPTIONS, "a::T", errors);

		assertEquals("\u00abDEFINE gen FOR Object\u00bbA\u00abSKIP\u00bbB\u00abENDSKIP\u00bbC\u00abENDDEFINE\u00bb", result);
		assertFalse(errors.hasErrors());
	}

	@Test
	public void expandsGroupIntoLoopOverItsBranches() {
		String text = "\u00abDEFINE gen FOR Object\u00bb\u00abGROUP\u00bba\u00abNEXT\u00bbb\u00abENDGROUP\u00bb\u00abENDDEFINE\u00bb";

		String result = XpandConverter.convertNamed(text, null, OPTIONS, new ErrorCollector());

		assertTrue(result.endsWith("\u00abDEFINE gen FOR Object\u00bb\u00abLET true AS omitSeperatorOnEmptyIteration\u00bb\n"
				+ "\u00abFOREACH getIntListAlias(0.upTo(1)) AS groupCounter0\u00bb\n"
				+ "\u00abIF groupCounter0 == 0\u00bba\u00abELSEIF groupCounter0 == 1\u00bbb\u00abENDIF\u00bb\n"
				+ "\u00abENDFOREACH\u00bb\n\u00abENDLET\u00bb\u00abENDDEFINE\u00bb"), result);
	}

	@Test
	public void writesADispatcherBackWithOneSetOfDelimiters() {
		String text = "\u00abDEFINE gen(MemberFragmentTuple fragment) FOR Object\u00bb\u00abIF fragment.partId == 0\u00bb"
				+ "\u00abEXPAND a_FRG_Object FOR this\u00bb\u00abENDIF\u00bb\u00abENDDEFINE\u00bb\n";

		String result = XpandConverter.convertNamed(text, null, OPTIONS, new ErrorCollector());

		assertTrue(result.endsWith("\u00bb\n\u00abDEFINE gen (MemberFragmentTuple fragment) FOR Object\u00bb\n"
				+ "\u00abIF fragment.partId==0\u00bb\n\u00abEXPAND a_FRG_Object FOR this\u00bb\n\u00abENDIF\u00bb\n"
				+ "\u00abENDDEFINE\u00bb\n\n\n"), result);
	}

	@Test
	public void keepsUnparsableTextAndReportsTheError() {
		String text = "\u00abDEFINE gen FOR Object\u00bbA\u00abOPTIONAL\u00bbB\u00abENDDEFINE\u00bb";
		ErrorCollector errors = new ErrorCollector();

		String result = XpandConverter.convert(text, OPTIONS, "a::T", errors);

		assertEquals(text, result);
		assertTrue(errors.hasErrors());
	}
}
