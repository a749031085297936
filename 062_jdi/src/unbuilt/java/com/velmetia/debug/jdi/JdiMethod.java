/*
 * Wraps a method of a class in the debugged program so the feature-access layer can look up its
 * parameters, return type and modifiers and call it remotely. The constructor finds the matching
 * JDI method by name and parameter types and builds the parameter lists. `invoke` converts local
 * arguments to debug-target values and dispatches a constructor, static or instance call on the
 * owner's current thread context, then converts the result back. The full signature and the return
 * type are each computed once and cached; building the signature needs the return type first.
 */
package com.velmetia.debug.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

public class JdiMethod
		extends AbstractParameterizedHandler
		implements MethodHandler {
	private String signature;
	private ClassHandler returnType;
	private Object returnValue;
	
	JdiMethod(String methodName, DebugModuleContext ownerModule, String... parameterTypes) throws NoSuchMethodException, ClassNotFoundException {
		super(ownerModule, methodName, parameterTypes);
		try {
			// Builds only the parameter part of a JVM signature, e.g. {"java.lang.String", "int"}
			// gives "(Ljava/lang/String;I)" after the dot replacement below.
			StringBuilder paramTypeBuf = new StringBuilder("(");
			for (String className : parameterTypes) {
				paramTypeBuf.append(Signature.createTypeSignature(className, true));
			}
			paramTypeBuf.append(")");
			String paramTypeSignature = paramTypeBuf.toString().replace('.', '/');
			// JDI returns every visible method with this name, so overloads are told apart by the
			// signature prefix below.
			List<Method> methods = ownerModule.getReferenceType().methodsByName(methodName);
			for(Method method: methods) {
				ReferenceType type = ownerModule.getReferenceType();
				// A JVM signature is "(params)return", so matching the "(...)" prefix selects
				// exactly these parameter types, e.g. "(Ljava/lang/String;I)V". The declaring-type
				// check skips inherited methods.
				if (method.signature().startsWith(paramTypeSignature) && method.declaringType().equals(type)) {
					// in Java there is no override of method by parameter types.
					// only by inheritance
					
					modifiers = new RemoteMethod((JDIDebugTarget) getDebugTarget(), method, type);
					break;
				}
			}
			// Reached without a match when no method of this name and parameter list is declared
			// in the owner type.
			if (modifiers == null) {
				throw new NoSuchMethodException("Method " + methodName + paramTypeSignature + " not found.") ;
			}
			
			
			List<LocalVariable> params = null;
			try {
				// JDI throws AbsentInformationException when the class has no local-variable debug
				// info; `params` then stays null and names are not available.
				params = ((RemoteMethod) modifiers).getJdiMethod().arguments();
			} catch (AbsentInformationException e) {
			}
			
			
			// A method with no parameters gets null type and name lists, not empty ones.
			if(parameterTypes.length == 0) {
				setParamTypes(null);
				setParamNames(null);
			} else {
				setParamTypes(new Vector<ClassHandler>(parameterTypes.length));
				// The name list exists only when debug info supplied the arguments, matching the
				// loop below.
				if (params != null) {
					setParamNames(new Vector<String>(parameterTypes.length));
				}
			}
			
			if (params != null) {
				for (LocalVariable LocalVariable : params) {
						getParamTypes().add(getOwnerModule().getFeatureAccessModule().getClassHandler(LocalVariable.typeName()));
						getParamNames().add(LocalVariable.name());
				}
			} else {
				// Without debug info, types come from the declared argument type names and no
				// parameter names are recorded.
				for(java.util.Iterator<String> i = ((RemoteMethod) modifiers).getJdiMethod().argumentTypeNames().iterator(); i.hasNext();) {
					getParamTypes().add(getOwnerModule().getFeatureAccessModule().getClassHandler(i.next()));
				}
			}
		} catch (Exception e) {
			// Every failure, including the not-found case above, leaves as NoSuchMethodException
			// carrying only the message.
			throw new NoSuchMethodException(e.getMessage());
		}
	}

	public FieldHandler getAccessedField() {
		return null;
	}

	@Override
	public Object invoke(Object obj, Object... args)
			throws InvocationException {
		
		// Null `args` is passed on as a null array rather than an empty one.
		int numArgs = (args == null ? 0 : args.length);
		IJavaValue[] jdiArgs = (args == null ? null : new IJavaValue[numArgs]);
		getDebugTarget();
		int index=0;
		if (args != null) {
			for (Object arg : args) {
					jdiArgs[index++]= toJavaValue(arg);
			}
		}
		// do not suspend the target on exceptions or compilation errors while the call runs
		final IPreferenceStore preferenceStore = JDIDebugUIPlugin.getDefault().getPreferenceStore();
		// The current settings are saved here so the finally block can restore them whether the
		// call succeeds or fails.
		final boolean suspendOnUncaught = preferenceStore.getBoolean(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS);
		final boolean suspendOnCompilation = preferenceStore.getBoolean(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS);
		preferenceStore.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS, false);
		preferenceStore.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS, false);
		try {
			IJavaThread thread = getOwnerModule().getThreadContext().getThread();
			Object result;
			String sig = buildSignature();
			// A null receiver means either a constructor call or a static call on the owner class.
			if (obj == null) {
				IJavaClassType jdiType = (IJavaClassType) getOwnerModule().getClassType();
				// "<init>" is the JVM name for constructors, so this creates a new instance
				// instead of sending a message.
				if ("<init>".equals(getName())) {
					result = jdiType.newInstance(sig, jdiArgs, thread);
				} else {
					if (!isStatic()) {
						throw new NullPointerException("Try to call non-static method on null object.");
					}
					result = jdiType.sendMessage(getName(), sig, jdiArgs, thread); 
				}
			} else {
				IJavaObject jdiObj = toJavaObject(obj);
				returnValue = null;
				// The last argument false requests normal virtual dispatch rather than a super
				// send.
				returnValue = jdiObj.sendMessage(getName(), sig,  jdiArgs, thread, false);
				result = returnValue;
			}
			return unwrapValue(getOwnerModule().getFeatureAccessModule(), result);
		} catch (DebugException e) {
			throw new InvocationException(e);
		} finally {
			preferenceStore.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS, suspendOnUncaught);
			preferenceStore.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS, suspendOnCompilation);
		}
	}

	public ClassHandler getType() {
		// The return type is resolved lazily on first use and cached.
		if (returnType == null){
			try {
				returnType = getOwnerModule().getFeatureAccessModule().getClassHandler(((RemoteMethod) getWrappedMethod()).getJdiMethod().returnTypeName());
			} catch (Exception e) {
				throw new DebugRuntimeException(e);
			}
		}
		return returnType;
	}

	private TypedModifiers getWrappedMethod() {
		return (TypedModifiers) modifiers;
	}

	/**
	 * Cached full signature including return type, e.g. parameters (String, int) with return type
	 * void give "(Ljava/lang/String;I)V".
	 */
	private String buildSignature() {
		if (signature == null) {
			signature = "(";
			for (String p: getParameterTypes()) {
				signature += Signature.createTypeSignature(p, true).replace('.', '/');
			}
			
			signature += ")"+Signature.createTypeSignature(getType().getName(), true).replace('.', '/');
		}
		return signature;
	}

	protected MethodHandler findMatchingMethod(ClassHandler rhsClass,
			FeatureHandler reflectFeature) {
		MethodHandler rhsMmethod = (MethodHandler) reflectFeature;
 		
		try {
			// Looks up a method with the same name and parameter types in the other class; null
			// when it has none.
			return rhsClass.getMethod(rhsMmethod.getName(), rhsMmethod.getParameterTypes());
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	@Override
	protected FeatureHandler findOverriddenFeature(ClassHandler rhsClass,
			FeatureHandler reflectFeature) {
		return findMatchingMethod(rhsClass, reflectFeature);
	}
	
	@Override
	public Iterator<MethodHandler> iteratorOfOverriddenFeatures() {

		return super.iteratorOfOverriddenFeatures();
	}

	public Iterator<Annotation> iteratorOfAnnotations() {
		return null;
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		return null;
	}

	public boolean isAbstract() {
		try {
			// Debug errors are logged and the method is then reported as not abstract.
			return ((RemoteMethod)getWrappedMethod()).isAbstract();
		} catch (DebugException e) {
			JdtDebugPlugin.getInstance().getLog().log(e.getStatus());
		}
		return false;
	}
}
