// Stand-in for org.eclipse.xtend.typesystem.uml2.UML2MetaModel (unserved library): the UML2
// metaclasses as Xtend types, named "uml::Class", "uml::Package" and so on; the primitive types of
// UML's Types package (the type of a name, a bound, a flag) are Xtend's built-in types.
package org.eclipse.xtend.typesystem.uml2;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.uml2.types.TypesPackage;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.xtend.typesystem.Type;
import org.eclipse.xtend.typesystem.emf.EmfMetaModel;

public class UML2MetaModel extends EmfMetaModel {

	public UML2MetaModel() {
		super(UMLPackage.eINSTANCE);
	}

	@Override
	public Type getTypeForEClassifier(EClassifier classifier) {
		if (classifier == TypesPackage.Literals.STRING)
			return getTypeSystem().getStringType();
		if (classifier == TypesPackage.Literals.INTEGER || classifier == TypesPackage.Literals.UNLIMITED_NATURAL)
			return getTypeSystem().getIntegerType();
		if (classifier == TypesPackage.Literals.BOOLEAN)
			return getTypeSystem().getBooleanType();
		if (classifier == TypesPackage.Literals.REAL)
			return getTypeSystem().getRealType();
		return super.getTypeForEClassifier(classifier);
	}
}
