package com.velmetia.obf.identifierfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMarkerResolution;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * The quick fixes offered for the validation markers of a model file, chosen by the marker's
 * diagnostic code the way the workbench asks the resolution generator for them.
 */
class QuickFixResolutionGeneratorTest {

	private static UmlLabPlugin core;

	/** Unreadable markers are logged through the core plug-in, which runs while the workbench does. */
	@BeforeAll
	static void startCore() throws Exception {
		core = new UmlLabPlugin();
		core.start(null);
	}

	@AfterAll
	static void stopCore() throws Exception {
		core.stop(null);
	}

	private static IMarker marker(String type, Object code) {
		IResource file = (IResource) Proxy.newProxyInstance(QuickFixResolutionGeneratorTest.class.getClassLoader(),
				new Class<?>[] {IResource.class}, (proxy, method, args) -> {
					if ("getFullPath".equals(method.getName())) {
						return new Path("/shop/model/shop.uml");
					}
					throw new UnsupportedOperationException(method.getName());
				});
		return (IMarker) Proxy.newProxyInstance(QuickFixResolutionGeneratorTest.class.getClassLoader(),
				new Class<?>[] {IMarker.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getType":
						return type;
					case "getResource":
						return file;
					case "getAttribute":
						if ("umllab.marker.code".equals(args[0])) {
							return code;
						}
						return "//@packagedElement.0";
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static List<Class<?>> fixesFor(Object code) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (IMarkerResolution fix : new QuickFixResolutionGenerator().getResolutions(marker("umllab.problem", code))) {
			result.add(fix.getClass());
		}
		return result;
	}

	@Test
	void eachDiagnosticCodeGetsItsFixes() {
		assertEquals(List.of(MemberNameQuickFix.class), fixesFor(3500));
		assertEquals(List.of(ClassifierNameQuickFix.class), fixesFor(3501));
		assertEquals(List.of(RemoveTypeQuickFix.class, CreateDataTypeQuickFix.class), fixesFor(3502));
		assertEquals(List.of(InvalidIdentifierFix.class), fixesFor(3503));
		assertEquals(List.of(DeleteDefectAssociationQuickFix.class), fixesFor(3508));
		assertEquals(List.of(ConvertToConstructorQuickFix.class), fixesFor(3509));
		assertEquals(List.of(), fixesFor(1234));
	}

	@Test
	void onlyModelProblemsHaveFixesAndUnreadableCodesGetNone() {
		QuickFixResolutionGenerator generator = new QuickFixResolutionGenerator();
		assertTrue(generator.hasResolutions(marker("umllab.problem", 3500)));
		assertFalse(generator.hasResolutions(marker("org.eclipse.core.resources.problemmarker", 3500)));
		assertEquals(0, generator.getResolutions(marker("umllab.problem", "3500")).length);
	}
}
