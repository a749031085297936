/*
 * Answers property tests on UML packages. test maps the property name to a PackageTest constant,
 * runs its evaluate, and compares the result with the expected value. Each constant computes a
 * Boolean in check, and evaluate forwards to check through the PackageCheck interface that the
 * enum implements.
 */
package com.velmetia.umllab.property;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;

/**
 * Property tester that evaluates the {@link PackageTest} properties on UML packages.
 */
public class PackagePropertyTester extends PropertyTester 
{
	/**
	 * Properties that can be tested on a <code>Package</code>.
	 */
	public enum PackageTest implements PackageCheck
	{
		isRootPackage
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				// A package counts as a root when it has no container, or when it is contained but
				// is itself directly held by a resource.
				if ((element.eContainer() != null) && (((InternalEObject) element).eDirectResource() == null))  return false;
				
				return true;
			}

			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		},
		
		isModel
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return element instanceof Model;
			}

			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		},
		
		isProfile
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return element instanceof Profile;
			}

			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		},
		
		isWorkspaceResource
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				URI uri = null;
				// A loaded package uses its resource's URI; an unresolved proxy uses its proxy URI
				// without the fragment. Only platform resource URIs count as workspace resources.
				Resource res = element.eResource();
				if (res != null) uri = res.getURI();
				else if (element.eIsProxy())
				{
					uri = ((InternalEObject) element).eProxyURI().trimFragment();
				}
				if ((uri != null) && (uri.isPlatformResource())) return true;
				
				return false;
			}

			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		},
		
		isMetamodel
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				// Any one of the three qualified stereotype names is enough.
				if ((element.getAppliedStereotype("Standard::Metamodel") == null) &&
					(element.getAppliedStereotype("StandardProfile::Metamodel") == null) &&
					(element.getAppliedStereotype("StandardProfileL3::Metamodel") == null)) return false;
	            
				return true;
			}
			
			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		},
		
		isModelLibrary
		{
			public Boolean check(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				if ((element.getAppliedStereotype("Standard::ModelLibrary") == null) &&
					(element.getAppliedStereotype("StandardProfile::ModelLibrary") == null) &&
					(element.getAppliedStereotype("StandardProfileL2::ModelLibrary") == null)) return false;
	            
				return true;
			}

			public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms) 
			{
				return check(element, parms);
			}
		};

	}

	/**
	 * Interface used in the {@link PackageTest} enum.
	 */
	public static interface PackageCheck
	{
		public Object evaluate(org.eclipse.uml2.uml.Package element, Object ... parms);
	}
	
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) 
	{
		if (receiver instanceof org.eclipse.uml2.uml.Package)
		{
			org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) receiver;
			// An unknown property name makes valueOf throw, and this happens outside the retry
			// loop.
			PackageTest test = Enum.valueOf(PackageTest.class, property);
			
			// evaluation is retried up to three times if it throws a runtime exception
			int retryCounter = 0;	  
            // A RuntimeException yields the thread and retries, with at most three attempts; if
            // all three throw, the result is false.
            while (retryCounter < 3)
            {
                try
                {
        			Object result = test.evaluate(pkg, args);
        			// A null expected value matches only Boolean TRUE. For example, isModel on a
        			// non-model package with expected Boolean FALSE returns autoboxed FALSE, which
        			// is the same reference, so the test passes.
        			if ((expectedValue == result) || ((expectedValue == null) && (result instanceof Boolean) && ((Boolean) result))) return true;
        			else if (expectedValue != null && expectedValue.equals(result)) return true;
                	// A result that does not match returns false at once, with no retry.
                	break;
                }
                catch (java.lang.RuntimeException ex)
                {
                    Thread.yield();
                }
                retryCounter++;
            }
        }
        
		return false;
	}
}
