/*
 * Binds a named operation of an Ecore class, given its parameter type handlers, to its EOperation
 * and to a reflective Java method on the class's instance class. The constructor picks the
 * EOperation, maps each parameter to a Java class, looks the method up and derives the return-type
 * handler; invoke then calls that method. A failed Java lookup does not stop construction: the
 * exception is kept and raised from invoke. Annotations and parameter names come from the
 * EOperation and are cached on first use.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.features.AbstractMethodHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.resource.Resource;

public class EcoreOperationHandler extends AbstractMethodHandler implements ProxyResolver.ProxyHolder {
	private EOperation eOperation = null;
	private final Method method;
	private ClassHandler returnType;
	/**
	 * The NoSuchMethodException from getDeclaredMethod, kept when method is null and reported by
	 * invoke.
	 */
	private NoSuchMethodException lookupFailure;
	private List<Annotation> declaredAnnotations;
	private List<String> parameterNames;

	public EcoreOperationHandler(EClassHandler type, String name,
			List<ClassHandler> parameters) throws ClassNotFoundException, NoSuchMethodException {
		super(type, name, parameters);
		EClassHandler typeHandler = type;
		// Takes the first operation whose name, parameter count and parameter type names, compared
		// in order, all match; the labelled continue moves on at the first differing type.
		operations:for(Iterator<EOperation> it = typeHandler.getEClass().getEOperations().iterator(); it.hasNext();)	{
			EOperation eOp = it.next();
			if(eOp.getName().equals(name))	{
				EList<EParameter> eParameters = eOp.getEParameters();
				if(eParameters.size() != parameters.size())	{
					continue;
				}
				int i = 0;
				for(Iterator<EParameter> itParam = eParameters.iterator(); itParam.hasNext();)	{
					EParameter eparam = itParam.next();
					if(!parameters.get(i++).getName().equals(EClassHandler.getTypeName(eparam.getEType()))){
						continue operations;
					}
				}
				this.eOperation = eOp;
				break;
			}
		}
		// No matching EOperation fails construction outright, unlike a failed Java lookup below.
		if(eOperation==null) throw new NoSuchMethodException("Method not found "+name);
		Class<?>[] parameterClasses = new Class[parameters.size()];
		int i = 0;
		Iterator<ClassHandler> itParamHandler = parameters.iterator();
		// EParameters and handlers are walked in step; their counts are equal because the match
		// above required it.
		for(Iterator<EParameter> itEParam = eOperation.getEParameters().iterator(); itEParam.hasNext();){
			EParameter eParam = itEParam.next();
			ClassHandler paramHandler = itParamHandler.next();
			// Many-valued parameters are looked up as EList whatever their element type.
			if(eParam.isMany())	{
				parameterClasses[i++] = EList.class;
				continue;
			}
			if(paramHandler instanceof ReflectiveClassHandler) {
				parameterClasses[i++] = ((ReflectiveClassHandler)paramHandler).getOwnerClass();
			}else{
				// The parameter type's instance class, else the handler's name loaded with
				// Class.forName, which uses this class's loader.
				Class<?> instanceClass = eParam.getEType().getInstanceClass();
				parameterClasses[i++] = instanceClass != null ? instanceClass : Class.forName(paramHandler.getName());
			}
		}
		Method resolved;
		try{
			// getDeclaredMethod only sees methods declared on the instance class itself, not
			// inherited ones.
			resolved = typeHandler.getEClass().getInstanceClass().getDeclaredMethod(name, parameterClasses);
		}catch(NoSuchMethodException ex)	{
			resolved = null;
			lookupFailure = ex;
		}
		this.method = resolved;
		EClassifier eReturnType = eOperation.getEType();
		// An operation without an EType gets the handler named after the void type.
		if(eReturnType!=null)	{
			returnType = type.getFeatureAccessModule().getClassHandler(EClassHandler.getTypeName(eReturnType));
		}else{
			returnType = type.getFeatureAccessModule().getClassHandler(java.lang.Void.TYPE.getName());
		}
	}


	public EOperation getEOperation(){
	    resolve();
	    return eOperation;
	}


    @Override
    public EObject getProxyObject() {
        return eOperation;
    }
	
	public EClassHandler getOwnerClass() {
		return (EClassHandler) super.getClassHandler();
	}

	public Object invoke(Object instance, Object... args)
			throws InvocationException {
		// Every reflection failure, including an exception thrown by the target method, reaches
		// the caller as an InvocationException.
		if(method!=null)	{
			try {
				return method.invoke(instance, args);
			} catch (SecurityException e) {
				throw new InvocationException(e);
			} catch (IllegalArgumentException e) {
				throw new InvocationException(e);
			} catch (IllegalAccessException e) {
				throw new InvocationException(e);
			} catch (InvocationTargetException e) {
				throw new InvocationException(e);
			}
		}
		throw new InvocationException(lookupFailure);
	}

	public boolean isAbstract() {
		return false;
	}

	public ClassHandler getType() {
		return returnType;
	}

	public Visibility getVisibility() {
		return Visibility.PUBLIC;
	}

	public boolean isStatic() {
		return false;
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		if(declaredAnnotations==null)	{
			declaredAnnotations = ModelAnnotation.wrapAll(eOperation);
		}
		return declaredAnnotations.iterator();
	}

	public Iterator<String> iteratorOfParameterNames()
			throws UnsupportedOperationException {
		// Built once, in the EOperation's parameter order.
		if(parameterNames==null)	{
			EList<EParameter> eParameters = eOperation.getEParameters();
			parameterNames = new ArrayList<String>(eParameters.size());
			Iterator<EParameter> itParams = eParameters.iterator();
			while(itParams.hasNext())	{
				EParameter eParameter = itParams.next();
				parameterNames.add(eParameter.getName());
			}
		}
		return parameterNames.iterator();
	}

    @Override
    public void resolve() {
        loadResource(null);
    }


    @Override
    public void loadResource(Resource resource) {
        // Only eOperation is replaced; method and returnType keep what the constructor derived.
        if(eOperation.eIsProxy()){
            eOperation = ProxyResolver.ProxyUtil.resolveProxy(eOperation, getOwnerClass(), resource, getOwnerClass().getEcoreFactory().getResourceSet());
        }
    }


    @Override
    public ClassHandler getClassHandler() {
        return getOwnerClass();
    }

}
