package com.velmetia.obf.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The model constraints of the validation job, run over every element of a model the way the
 * batch validator hands them their targets.
 */
class ValidationConstraintsTest {

	private static final List<AbstractModelConstraint> CONSTRAINTS = Arrays.asList(
			new JavaIdentifierConstraint(), new DuplicateAttributeConstraint(),
			new UpperCaseMemberConstraint(), new PrimitiveTypeFeatureConstraint(),
			new UnresolvedTypeConstraint(), new ConstructorConstraint(), new AssociationEndCountConstraint());

	/** The context the validation framework passes: the target, and statuses carrying the message arguments. */
	private static IValidationContext contextFor(EObject target) {
		return (IValidationContext) Proxy.newProxyInstance(ValidationConstraintsTest.class.getClassLoader(),
				new Class<?>[] { IValidationContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getTarget":
						return target;
					case "createSuccessStatus":
						return Status.OK_STATUS;
					case "createFailureStatus":
						return new Status(IStatus.ERROR, "test", Arrays.toString((Object[]) args[0]));
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static List<String> validate(Package model) {
		List<String> problems = new ArrayList<String>();
		List<EObject> targets = new ArrayList<EObject>();
		targets.add(model);
		for (Iterator<EObject> it = model.eAllContents(); it.hasNext();) {
			targets.add(it.next());
		}
		for (EObject target : targets) {
			for (AbstractModelConstraint constraint : CONSTRAINTS) {
				IStatus status = constraint.validate(contextFor(target));
				if (!status.isOK()) {
					problems.add(constraint.getClass().getSimpleName() + " " + status.getMessage());
				}
			}
		}
		return problems;
	}

	@Test
	void validatingAModelReportsOnlyItsBrokenElements() {
		Package model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		order.createOwnedAttribute("total", null);
		order.createOwnedAttribute("due-date", null);
		model.createOwnedClass("Customer", false).createOwnedAttribute("name", null);

		assertEquals(Arrays.asList("JavaIdentifierConstraint [due-date]"), validate(model));
	}

	@Test
	void javaIdentifierRules() {
		Package model = UMLFactory.eINSTANCE.createModel();
		model.setName("m");
		model.createOwnedClass("2Fast", false);
		model.createOwnedClass("class", false); // keywords are left to other checks
		model.createOwnedClass(null, false);
		Association association = UMLFactory.eINSTANCE.createAssociation();
		association.setName("not an identifier");
		model.getPackagedElements().add(association);

		// the association is not checked as an identifier, but it lacks its two ends
		assertEquals(Arrays.asList("JavaIdentifierConstraint [2Fast]",
				"AssociationEndCountConstraint [m::not an identifier]"), validate(model));
	}

	@Test
	void inheritedAttributeClashIsReportedOnTheSubclassOnly() {
		Package model = UMLFactory.eINSTANCE.createModel();
		org.eclipse.uml2.uml.Class base = model.createOwnedClass("Base", false);
		base.createOwnedAttribute("id", null);
		org.eclipse.uml2.uml.Class sub = model.createOwnedClass("Sub", false);
		sub.createGeneralization(base);
		sub.createOwnedAttribute("id", null);

		assertEquals(Arrays.asList("DuplicateAttributeConstraint [Sub, id]"), validate(model));
	}

	@Test
	void upperCaseMembersAreAllowedOnlyForConstructorsAndLeafProperties() {
		Package model = UMLFactory.eINSTANCE.createModel();
		org.eclipse.uml2.uml.Class account = model.createOwnedClass("Account", false);
		Operation constructor = account.createOwnedOperation("Account", null, null, account);
		constructor.addKeyword(ConstructorConstraint.CREATE_KEYWORD);
		account.createOwnedOperation("Close", null, null);
		Property constant = account.createOwnedAttribute("MAX", null);
		constant.setIsLeaf(true);
		account.createOwnedAttribute("Balance", null);

		List<String> problems = validate(model);
		assertEquals(Arrays.asList("UpperCaseMemberConstraint []", "UpperCaseMemberConstraint []"), problems);
	}

	@Test
	void constructorsNeedTheCreateKeywordAndTheirClassAsType() {
		Package model = UMLFactory.eINSTANCE.createModel();
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		Operation constructor = order.createOwnedOperation("Order", null, null, order);
		assertEquals(Arrays.asList("ConstructorConstraint [Order]"), names(validate(model)));

		constructor.addKeyword(ConstructorConstraint.CREATE_KEYWORD);
		assertEquals(0, validate(model).size());

		constructor.setType(model.createOwnedClass("Other", false));
		assertEquals(Arrays.asList("ConstructorConstraint [Order]"), names(validate(model)));
	}

	/** Failure messages carry the operation itself; this keeps the constraint and the operation name. */
	private static List<String> names(List<String> problems) {
		List<String> result = new ArrayList<String>();
		for (String problem : problems) {
			result.add(problem.replaceAll("\\[.*name: (\\w+).*\\]", "[$1]"));
		}
		return result;
	}

	@Test
	void primitiveTypesMayNotHaveFeatures() {
		Package model = UMLFactory.eINSTANCE.createModel();
		PrimitiveType money = model.createOwnedPrimitiveType("money");
		assertEquals(0, validate(model).size());

		money.createOwnedAttribute("cents", null);
		assertEquals(Arrays.asList("PrimitiveTypeFeatureConstraint [money]"), validate(model));
	}
}
