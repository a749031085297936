/*
 * Wraps a factory so that, while a file is parsed, objects whose class belongs to another package
 * can still be created. Classes of the wrapped factory's own package are created by that factory.
 * For any other class, the helper supplies the class's qualified name, and its prefix is resolved
 * to a namespace URI. The factory of the package with that URI does the work, searched first among
 * the helper's packages and then in the global registry. Every other call shown here is forwarded
 * to the wrapped factory.
 */
package com.velmetia.diagrams.xmi;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMLHelper;

public class DelegatingFactory extends EFactoryImpl {

	private EFactory delegate;
	private XMLHelper helper;

	public DelegatingFactory(EFactory delegate, XMLHelper helper) {
		super();
		this.delegate = delegate;
		this.helper = helper;
	}

	@Override
	public EObject create(EClass eClass) {
		// The packages are compared by identity, so only the exact package instance of the
		// delegate takes this shortcut.
		if (eClass.getEPackage() == delegate.getEPackage()) {
			return delegate.create(eClass);
		} else {
			String qName = helper.getQName(eClass);
			if (qName != null && qName.contains(":")) {
				// Only the text before the first colon is kept; for example, "a:Node" gives the
				// prefix "a".
				String prefix = qName.split(":")[0];
				String nsUri = helper.getNamespaceURI(prefix);
				if (nsUri != null) {
					for (EPackage ePackage: helper.packages()) {
						if (nsUri.equals(ePackage.getNsURI())) {
							return ePackage.getEFactoryInstance().create(eClass); 
						}
					}
					EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsUri);
					if (ePackage != null) {
						return ePackage.getEFactoryInstance().create(eClass);
					}
				}
			}
		}
		// The result is null when the name has no prefix, when the prefix is unbound, or when no
		// package has that URI.
		return null;
	}

	@Override
	public Object createFromString(EDataType eDataType, String value) {
		return delegate.createFromString(eDataType, value);
	}

	@Override
	public EPackage getEPackage() {
		return delegate.getEPackage();
	}

	@Override
	public EAnnotation getEAnnotation(String source) {
		return delegate.getEAnnotation(source);
	}

	@Override
	public EList<EAnnotation> getEAnnotations() {
		return delegate.getEAnnotations();
	}

}
