/*
 * Wraps one method of a class in the debugged VM, found through JDI, so callers can read its
 * parameter and return types and invoke it through the Eclipse debug model. The constructor builds
 * a parameter descriptor from the given type names and matches it against the same-named methods
 * of the class's reference type. The match is stored as a MethodWrapper in the inherited modifiers
 * field, which getType, isAbstract and invoke later read back. invoke wraps the arguments, turns
 * off two JDI suspend preferences for the call, and dispatches a constructor, static or instance
 * call on a suspended thread before unwrapping the result.
 */
package com.velmetia.debug.js;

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
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * JDI-based implementation of <code>MethodHandler</code> interface.
 */
@SuppressWarnings("restriction")
public class JdiMethodHandler extends AbstractMethodHandler implements MethodHandler {
   /**
    * Constructs new method
    *
    * @param aName not empty method name
    * @param aClass suspended class, which constructs this method
    * @param aParamTypes names of the parameter types
    * @exception NoSuchMethodException if the method is not found
    */
   JdiMethodHandler(String aName, JdiClassHandler aClass, String... aParamTypes) throws NoSuchMethodException, ClassNotFoundException {
      super(aClass, aName, aParamTypes);
      // Just for sure, that method exists
      try {

         StringBuilder sig = new StringBuilder("(");
         for (String type : aParamTypes) {
            sig.append(Signature.createTypeSignature(type, true));
         }
         sig.append(")");

         String signature = sig.toString().replace('.', '/');

         // JDI signatures carry the return type after ")", so startsWith lets "(I)" match "(I)V";
         // only a method declared by this exact reference type counts, and the first such match
         // wins.
         for (Method m : aClass.getReferenceType().methodsByName(aName)) {
            ReferenceType classToFuncion = aClass.getReferenceType();
            if (m.signature().startsWith(signature) && m.declaringType().equals(
               classToFuncion)) {
               modifiers = new MethodWrapper((JDIDebugTarget) getDebugTarget(), m, classToFuncion);
               break;
            }
         }

         // modifiers is still null when no method matched the name, the parameter descriptor and
         // the declaring type.
         if (modifiers == null) {
            throw new NoSuchMethodException("Method "+aName+signature+" not found.");
         }

         // ll stays null when the class has no local variable information, and then parameter
         // names cannot be read.
         List<LocalVariable> ll = null;
         try {
            ll = ((MethodWrapper) modifiers).getJdiMethod().arguments();
         } catch (AbsentInformationException absentExp) {
            // OK - no info about method arguments
         }

         // With no parameters both lists are set to null, and the loops below add nothing because
         // both argument lists are then empty.
         if (aParamTypes.length == 0) {
            setParameterTypeHandlers(null);
            setParameterNames(null);
         } else {
            setParameterTypeHandlers(new Vector<ClassHandler>(aParamTypes.length));
            // The names vector is created only when argument information exists, because the
            // fallback loop cannot supply names.
            if (ll != null) {
               setParameterNames(new Vector<String>(aParamTypes.length));
            }
         }

         if (ll != null) {
            for (LocalVariable lv : ll) {
               getParameterTypeHandlers().add(
                  getOwnerAccessModule().getFeatureAccessModule().getClassHandler(lv.typeName()));

               getParameterNames().add(lv.name());
            }
         } else {
            // Fallback without debug info: parameter types come from argumentTypeNames and no
            // names are recorded.
            for (Iterator<String> i = ((MethodWrapper) modifiers).getJdiMethod().argumentTypeNames().iterator(); i.hasNext();) {
               getParameterTypeHandlers().add(
                  getOwnerAccessModule().getFeatureAccessModule().getClassHandler(i.next()));
            }
         }

      } catch (Exception e) {
         throw new NoSuchMethodException(e.getMessage());
      }
   }

   /**
    * Accessed fields are not determined for JDI methods.
    *
    * @return always <code>null</code>
    */
   public FieldHandler getAccessedField() {
      return null;
   }

   /**
    * Invokes this method in the debugged VM. Suspending on uncaught exceptions
    * and compilation errors is switched off during the invocation.
    */
   @Override
   public Object invoke(Object anInstance, Object... anArguments) throws InvocationException {
      // convert parameters values in invokable format
      IJavaValue[] values = anArguments == null ? null : new IJavaValue[anArguments.length];
      getDebugTarget();
      int i = 0;
      // A null argument array leaves values null, and that null is passed on to the JDI call.
      if (anArguments != null) {
         for (Object val : anArguments) {
            values[i++] = wrapValue(val);
         }
      }
      // This preference page options are changed!
      IPreferenceStore store = JDIDebugUIPlugin.getDefault().getPreferenceStore();
      // The old values are saved so the finally block can put them back; setting both to false
      // keeps the target from suspending on an uncaught exception or a compilation error during
      // the call.
      boolean suspendOnUncaughtOld = store.getBoolean(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS);
      boolean suspendOnCompilationErrorOld = store.getBoolean(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS);
      store.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS, false);
      store.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS, false);
      // invoke method
      try {

         IJavaThread thread = getOwnerAccessModule().getFactory().getSuspendedThread();

         Object retVal;
         String sig = buildSignature();
         // Without an instance, the name "<init>" creates a new object, a static method is sent to
         // the class type, and any other method is refused.
         if (anInstance == null) {
            final IJavaClassType jType = (IJavaClassType) getOwnerAccessModule().getJavaType();
             if ("<init>".equals(getName())) {
                 retVal = jType.newInstance(sig, values, thread);
             } else if (isStatic()) {
                 retVal = jType.sendMessage(getName(), sig, values, thread);
             } else {
                 throw new NullPointerException("Try to call non-static method on null object.");
             }
         } else {
            // Clearing lastResult first keeps it from holding the previous call's result if
            // sendMessage throws; false requests normal virtual dispatch rather than a super call.
            lastResult = null;
            lastResult = toJavaObject(anInstance).sendMessage(getName(), sig, values, thread, false);
            retVal = lastResult;
         }

         // The returned JDI value is converted back to the object form this module works with.
         retVal = unwrapValue(getOwnerAccessModule().getFeatureAccessModule(), retVal);

         return retVal;
      } catch (DebugException e) {
         // Only DebugException is wrapped; other runtime exceptions pass through, and the finally
         // block restores the preferences in either case.
         throw new InvocationException(e);
      } finally {
         // Restore preference page options
         store.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_UNCAUGHT_EXCEPTIONS, suspendOnUncaughtOld);
         store.setValue(IJDIPreferencesConstants.PREF_SUSPEND_ON_COMPILATION_ERRORS, suspendOnCompilationErrorOld);
      }
   }

   private Object lastResult;

   /**
    * Gets the type of method's result.
    *
    * @return non-<code>null</code> type handler
    */
   public ClassHandler getType() {
      // The return type is resolved once and cached, and a failure surfaces as the unchecked
      // DebugWrapperException.
      if (returnType == null) {
         try {
            returnType = getOwnerAccessModule().getFeatureAccessModule().getClassHandler(
               ((MethodWrapper) getJdiMethod()).getJdiMethod().returnTypeName());
         } catch (Exception e) {
            throw new DebugWrapperException(e);
         }
      }
      return returnType;
   }

   private ClassHandler returnType;

   /**
    * Callers cast this result further to MethodWrapper to reach the JDI method.
    */
   private TypedModifiers getJdiMethod() {
      return (TypedModifiers) modifiers;
   }

   private String signature;

   /**
    * Builds signature of this method.
    *
    * @return signature of this method
    */
   private String buildSignature() {
      // The full signature is computed once and cached; e.g. one "int" parameter with a "void"
      // return gives "(I)V".
      if (signature == null) {
         // 1. Main part
         signature = "(";
         for (String type : getParameterTypes()) {
            signature += Signature.createTypeSignature(type, true).replace('.', '/');
         }
         signature += ")";

         // 2. Return value
         signature += Signature.createTypeSignature(getType().getName(), true).replace('.', '/');
      }
      return signature;
   }

   /**
    * Finds matching method handler.
    */
   protected MethodHandler findMatchingMethod(ClassHandler aClass, FeatureHandler aField) {
      // aField must be a MethodHandler, because it is cast to one, and the lookup is made by its
      // name and parameter types in aClass.
      try {
         return aClass.getMethod(
                                          ((MethodHandler) aField).getName(),
                                          ((MethodHandler) aField).getParameterTypes());
      } catch (NoSuchMethodException ex) {
         // Null means aClass has no method with that name and those parameter types.
         return null;
      }
   }

   /**
    * @see AbstractMethodHandler#iteratorOfOverriddenFeatures()
    */
   @Override
   public Iterator<MethodHandler> iteratorOfOverriddenFeatures() {
      return (Iterator<MethodHandler>) super.iteratorOfOverriddenFeatures();
   }

   /**
    * Gets all annotations, defined for this method.
    * 
    * @return always <code>null</code>
    */
   public Iterator<Annotation> iteratorOfAnnotations() {
      return null;
   }

   /**
    * Gets all annotations are explicitly defined for this method.
    * 
    * @return always <code>null</code>
    */
   public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
      return null;
   }

   /**
    * Checks, whether this method is abstract.
    */
   public boolean isAbstract() {
      try {
         // A DebugException is logged to the plugin log, and the method is then reported as not
         // abstract.
         return ((MethodWrapper) getJdiMethod()).isAbstract();
      } catch (DebugException e) {
         FeaturesPlugin.getInstance().getLog().log(e.getStatus());
         return false;
      }
   }

   /**
    * The overridden feature is looked up by the same name and parameter-type match as
    * findMatchingMethod.
    */
   protected FeatureHandler findOverridden(ClassHandler aOwner, FeatureHandler aPattern) {
      return findMatchingMethod(aOwner, aPattern);
   }

}
