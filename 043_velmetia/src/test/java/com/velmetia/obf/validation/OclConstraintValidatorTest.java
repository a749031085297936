package com.velmetia.obf.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.jupiter.api.Test;

/**
 * The OCL rules of a stereotype applied to an element, checked the way the batch validator hands
 * the element over: a broken rule is reported with the OCL constraint's code.
 */
class OclConstraintValidatorTest {

	private static <T> T proxy(java.lang.Class<T> type, Object answer) {
		return type.cast(Proxy.newProxyInstance(OclConstraintValidatorTest.class.getClassLoader(),
				new java.lang.Class<?>[] { type }, (p, method, args) -> answer));
	}

	@Test
	void aBrokenRuleIsReportedWithTheOclConstraintCode() {
		ResourceSet resourceSet = new ResourceSetImpl();
		UMLResourcesUtil.init(resourceSet);
		Class classMetaclass = (Class) ((org.eclipse.uml2.uml.Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true).getContents().get(0))
				.getOwnedType(UMLPackage.Literals.CLASS.getName());
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("rules");
		resourceSet.createResource(URI.createURI("mem:/rules.profile.uml")).getContents().add(profile);
		profile.createMetaclassReference(classMetaclass);
		Stereotype audited = profile.createOwnedStereotype("Audited", false);
		audited.createExtension(classMetaclass, false);
		OpaqueExpression rule = (OpaqueExpression) audited.createOwnedRule("never")
				.createSpecification(null, null, UMLPackage.Literals.OPAQUE_EXPRESSION);
		rule.getLanguages().add("OCL");
		rule.getBodies().add("false");
		profile.define();
		Model model = UMLFactory.eINSTANCE.createModel();
		resourceSet.createResource(URI.createURI("mem:/shop.uml")).getContents().add(model);
		model.applyProfile(profile);
		Class order = model.createOwnedClass("Order", false);
		order.applyStereotype(audited);

		IModelConstraint constraint = proxy(IModelConstraint.class, proxy(IConstraintDescriptor.class, "test"));
		IValidationContext context = (IValidationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new java.lang.Class<?>[] { IValidationContext.class }, (p, method, args) ->
						method.getName().equals("getTarget") ? order
								: new ConstraintStatus(constraint, order, IStatus.ERROR, 0, "", Collections.<EObject> emptySet()));

		assertEquals(DiagnosticCodes.OCL_CONSTRAINT, new OclConstraintValidator().validate(context).getCode());
	}
}
