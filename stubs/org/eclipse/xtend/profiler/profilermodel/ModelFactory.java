// Stand-in for org.eclipse.xtend.profiler.profilermodel.ModelFactory (unserved library): creates
// the objects of the profiler model, a small dynamic EMF package "profilermodel".
package org.eclipse.xtend.profiler.profilermodel;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class ModelFactory {

	public static final ModelFactory eINSTANCE = new ModelFactory();

	private final EPackage ePackage;
	private final EClass resultClass;
	private final EClass itemClass;
	private final EReference items;

	private ModelFactory() {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		ePackage = f.createEPackage();
		ePackage.setName("profilermodel");
		ePackage.setNsPrefix("profilermodel");
		ePackage.setNsURI("http://www.eclipse.org/xtend/profiler/profilermodel");
		itemClass = f.createEClass();
		itemClass.setName("Item");
		itemClass.getEStructuralFeatures().add(attribute("name", EcorePackage.Literals.ESTRING));
		itemClass.getEStructuralFeatures().add(attribute("count", EcorePackage.Literals.EINT));
		itemClass.getEStructuralFeatures().add(attribute("time", EcorePackage.Literals.ELONG));
		resultClass = f.createEClass();
		resultClass.setName("ProfilingResult");
		items = f.createEReference();
		items.setName("items");
		items.setEType(itemClass);
		items.setContainment(true);
		items.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
		resultClass.getEStructuralFeatures().add(items);
		ePackage.getEClassifiers().add(itemClass);
		ePackage.getEClassifiers().add(resultClass);
	}

	private static EAttribute attribute(String name, org.eclipse.emf.ecore.EDataType type) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(type);
		return a;
	}

	public EPackage getModelPackage() {
		return ePackage;
	}

	public EObject createItem() {
		DynamicEObjectImpl item = new DynamicEObjectImpl();
		item.eSetClass(itemClass);
		return item;
	}

	public ProfilingResult createProfilingResult() {
		Result result = new Result();
		result.eSetClass(resultClass);
		return result;
	}

	private final class Result extends DynamicEObjectImpl implements ProfilingResult {
		@SuppressWarnings("unchecked")
		public List<EObject> getItems() {
			return (List<EObject>) eGet(items);
		}
	}
}
