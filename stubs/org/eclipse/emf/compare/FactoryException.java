// Stand-in for EMF Compare 1.x org.eclipse.emf.compare.FactoryException (the library is not served):
// the checked exception that the similarity computations throw when a value cannot be read.
package org.eclipse.emf.compare;

public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}

	public FactoryException(Throwable cause) {
		super(cause);
	}
}
