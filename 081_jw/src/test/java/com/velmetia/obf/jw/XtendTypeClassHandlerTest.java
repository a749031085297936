package com.velmetia.obf.jw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.MethodHandler;

import org.eclipse.xtend.expression.TypeSystemImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Xtend types seen as classes through the factory module of the type-system plug-in.
 */
class XtendTypeClassHandlerTest {

	private TypeSystemPlugin plugin;
	private TypeSystemImpl ts;
	private DefaultFeatureAccessModule fam;

	@BeforeEach
	void setUp() throws Exception {
		plugin = new TypeSystemPlugin();
		plugin.start(null);
		ts = plugin.getTypeSystem();
		fam = new DefaultFeatureAccessModule();
		fam.getFactoryModules().add(new FactoryModuleImpl(fam));
	}

	@AfterEach
	void tearDown() throws Exception {
		plugin.stop(null);
	}

	@Test
	void operationsOfAnXtendTypeAreInvokedOnJavaValues() throws Exception {
		ClassHandler stringType = fam.getClassHandlerForType(ts.getStringType());
		assertTrue(stringType instanceof MultiClassHandler);
		assertSame(stringType, fam.getClassHandlerForType(ts.getStringType()));

		MethodHandler toUpperCase = stringType.getMethod("toUpperCase");
		assertEquals("ABC", toUpperCase.invoke("abc"));
		assertThrows(NoSuchMethodException.class, () -> stringType.getMethod("noSuchOperation"));

		ClassHandler javaString = fam.getClassHandler(String.class.getName());
		assertTrue(stringType.equals(javaString));
		assertTrue(stringType.isAssignableFrom(javaString));
		assertEquals("x", stringType.deserialize("x"));
	}

	@Test
	void collectionTypesOfferTheCollectionOperationsWithoutInvokingThem() throws Exception {
		ClassHandler listType = fam.getClassHandlerForType(ts.getListType(ts.getStringType()));
		assertTrue(listType instanceof CollectionClassHandler);
		MethodHandler select = listType.getMethod("select", String.class.getName());
		assertEquals(1, select.sizeOfParameterTypes());
		assertThrows(UnsupportedOperationException.class, () -> select.invoke(java.util.Collections.emptyList(), "x"));
	}

	@Test
	void theRealTypeStandsForTheDoublePrimitive() throws Exception {
		ClassHandler realType = fam.getClassHandlerForType(ts.getRealType());
		assertTrue(realType.equals(fam.getClassHandler(Double.TYPE.getName())));
	}

	@Test
	void theObjectHandlerGainsTheMetaTypeField() throws Exception {
		ClassHandler typeType = fam.getClassHandlerForType(ts.getTypeType());
		ClassHandler object = fam.getClassHandler(Object.class.getName());
		assertSame(typeType, object.getField("metaType").getType());
		assertTrue(object.getField("metaType").isReadOnly());
	}
}
