/*
 * Models one field of a debuggee class for the feature framework, using the Eclipse JDT debug
 * model over JDI. The constructor finds the field by name in the owner's JDI reference type and
 * keeps it as the modifiers object only when the owner itself declares it. Reads and writes either
 * use that stored variable for static fields or look the field up again on a concrete instance,
 * and writing ends in the subclass's writeField. The field type is computed once by the subclass's
 * computeType and cached; resolveHandlerType and resolveFieldType are two strategies that turn the
 * signature or generic signature into a ClassHandler through TypeNames.
 */
package com.velmetia.debug.js;

import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIFieldVariable;
import org.eclipse.jdt.internal.debug.core.model.JDIReferenceType;

public abstract class AbstractFieldHandler extends AbstractJavaMember
{

   /**
    * Cached result of computeType; stays null until getType is first called and computeType
    * returns a non-null handler.
    */
   private ClassHandler fieldType;

   AbstractFieldHandler(String name, JdiClassHandler ownerModule)
            throws NoSuchFieldException
   {
      super(name, ownerModule);
      IJavaModifiers modifiers = null;
      // The owner's JDI reference type is both the lookup scope for the field and the declaring
      // type it must match below.
      ReferenceType type = ownerModule.getReferenceType();
      /**
       * Look up the field by name in the owning type
       */
      Field field = type.fieldByName(name);
      // fieldByName also finds inherited fields, so a non-null field is not yet enough to accept
      // it.
      if (field != null) {
         // Re-create the modifiers for this field based on the raw JDI field
         JDIFieldVariable variable = new JDIFieldVariable(
                  (JDIDebugTarget) getDebugTarget(), field,
                  type);

         /**
          * Ensure that this is a non-inherited field reference
          */
         if (variable != null
                  && field.declaringType().equals(type))
            modifiers = variable;
      }
      // Modifiers are still null when the name is unknown or the field is inherited, so both cases
      // fail construction with NoSuchFieldException.
      if (modifiers != null)
         this.modifiers = modifiers;
      else
         throw new NoSuchFieldException(name);
   }

   /**
    * ref is the owning object and is not used for static fields; entry, o and pv are passed
    * unchanged as the ref, o and pv arguments of writeField, whose meaning each subclass defines.
    * Any failure, checked or unchecked, surfaces as InvocationException.
    */
   public final void alter(Object ref, Object entry, Object o, Object pv)
            throws UnsupportedOperationException, InvocationException
   {
      try {
         IJavaFieldVariable field;
         // A static field needs no instance, so the variable built in the constructor is used
         // directly.
         if (isStatic()) {
            field = getFieldVariable();
         }
         else {
            // For an instance field the variable is fetched from the object itself, with the
            // owner's type signature given as the declaring type.
            String signature = getOwnerAccessModule()
                     .getReferenceType().signature();
            IJavaObject jo = toJavaObject(ref);
            field = jo.getField(getName(), signature);
         }
         writeField(field, entry, o, pv);
      }
      catch (DebugException ex) {
         throw new InvocationException(ex);
      }
      catch (Exception ex) {
         throw new InvocationException(ex);
      }
   }

   /**
    * Subclass hook that performs the actual write on the already resolved field variable.
    */
   protected abstract void writeField(
            IJavaFieldVariable field, Object ref, Object o, Object pv)
            throws ClassNotFoundException, NoSuchMethodException,
            DebugException;

   /**
    * Same static/instance split as alter; toJavaObject first turns a JDI value or debug variable
    * into an IJavaObject.
    */
   protected IValue getFieldValue(Object ref) throws DebugException
   {
      // Get field value
      IJavaFieldVariable field = null;
      if (isStatic())
         field = getFieldVariable();
      else {
         String signature = getOwnerAccessModule()
                  .getReferenceType().signature();
         field = toJavaObject(ref).getField(this.getName(), signature);
      }
      return field.getValue();
   }

   /**
    * The constructor stores a JDIFieldVariable in modifiers, so this cast holds unless a subclass
    * replaces that field.
    */
   protected IJavaFieldVariable getFieldVariable()
   {
      return (IJavaFieldVariable) modifiers;
   }

   /**
    * Called by resolveHandlerType when the plain and generic signatures are equal; receives the
    * declared type name and returns the type name to look up.
    */
   protected abstract String resolveSimpleType(String fieldTypeName);

   /**
    * Called by resolveHandlerType when the generic signature differs from the plain one; returns
    * the type name to look up.
    */
   protected abstract String resolveGenericType(String genericType);

   /**
    * Produces the field type; getType calls it lazily and caches a non-null result.
    */
   protected abstract ClassHandler computeType();

   /**
    * Resolves the field type, first through
    * {@link #resolveHandlerType()} and otherwise from the field signature.
    * 
    * @return the determined type
    */
   protected ClassHandler resolveFieldType()
   {
      ClassHandler type = resolveHandlerType();
      if (type != null) {
         return type;
      }
      else {
         try {
            // Fall back to use of the field signature to derive a type
            String fieldSignature = getFieldVariable().getSignature();
            String fieldTypeName = JDIReferenceType
                     .getTypeName(fieldSignature);
            // Any exception from reading the signature or from this lookup sends control to the
            // generic-signature fallback below.
            ClassHandler loader = TypeNames.findClassHandler(
                     getOwnerAccessModule(),
                     fieldTypeName);
            return loader;
         }
         catch (Exception ex) {
            // If the signature and generic signature are the same the
            // original problem is thrown, otherwise the name resolution
            // is retried with the generic signature.
            String signature;
            String genericSignature;
            try {
               signature = getFieldVariable().getSignature();
               genericSignature = getFieldVariable()
                        .getGenericSignature();
            }
            catch (Exception iex) {
               // A failure to read either signature is reported in place of the original lookup
               // failure.
               throw new DebugWrapperException(iex);
            }
            if (signature.equals(genericSignature))
               throw new DebugWrapperException(ex);
            ClassHandler ldr = TypeNames.findClassHandler(
                     getOwnerAccessModule(),
                     JDIReferenceType.getTypeName(genericSignature));
            return ldr;
         }
      }
   }

   /**
    * Picks the subclass hook by comparing the plain and generic signatures, then looks up a
    * handler for the name it returns. If the hook throws, the exception is dropped and the name
    * comes from the plain signature instead; lookup failures are rethrown wrapped in
    * DebugWrapperException.
    */
   protected ClassHandler resolveHandlerType()
   {
      String typeName = null;
      ClassHandler type = null;
      try {
         String iterarorTypeName = null;
         if (getFieldVariable().getSignature().equals(
                  getFieldVariable().getGenericSignature())) {
            iterarorTypeName = resolveSimpleType(getFieldVariable()
                     .getReferenceTypeName());
         }
         else {
            iterarorTypeName = resolveGenericType(getFieldVariable()
                     .getReferenceTypeName());
         }

         typeName = iterarorTypeName;
      }
      catch (Exception ex) {
         // We'll try to use the signature to determine the type
      }
      // Reached both when a hook threw and when it returned null.
      if (typeName == null) {
         String fieldSignature;
         try {
            fieldSignature = getFieldVariable().getSignature();
            typeName = JDIReferenceType.getTypeName(fieldSignature);
         }
         catch (Exception ex) {
            throw new DebugWrapperException(ex);
         }
      }

      try {
         // Now that we have the java loader name, look up the framework loader
         // by name
         type = TypeNames.findClassHandler(getOwnerAccessModule(), typeName);
      }
      catch (Exception ex) {
         throw new DebugWrapperException(ex);
      }
      return type;
   }

   /**
    * computeType runs on the first call; a null result is not cached, so it is computed again on
    * the next call.
    */
   public ClassHandler getType()
   {
      if (fieldType == null)
         fieldType = computeType();
      return fieldType;
   }

   /**
    * Fields are always reported writable; alter is the write path.
    */
   public boolean isReadOnly()
   {
      return false;
   }

   /**
    * Fields have no access methods in this model, so the iterator is always empty.
    */
   public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods()
   {
      return Collections.<MethodHandler> emptySet().iterator();
   }

   /**
    * Reads the flag from the JDT variable; any failure becomes the unchecked
    * DebugWrapperException.
    */
   public Boolean isTransient()
   {
      try {
         return getFieldVariable().isTransient();
      }
      catch (Exception e) {
         throw new DebugWrapperException(e);
      }
   }

   /**
    * Searches type for a field with the same name; a missing field yields null rather than an
    * exception. field must be a FieldHandler or the cast fails.
    */
   protected FieldHandler findField(ClassHandler type, FeatureHandler field)
   {
      FieldHandler reference = (FieldHandler) field;
      try {
         return type.getField(reference.getName());
      }
      catch (NoSuchFieldException e) {
         // Ignore
      }
      return null;
   }

   @Override
   public JdiClassHandler getOwnerAccessModule()
   {
      return super.getOwnerAccessModule();
   }

   @Override
   public Iterator<FieldHandler> iteratorOfOverriddenFeatures()
   {
      return (Iterator<FieldHandler>) super.iteratorOfOverriddenFeatures();
   }

   /**
    * The transient flag comes from the debuggee and cannot be changed through this handler.
    */
   public void setTransient(boolean isTransient)
   {
      throw new UnsupportedOperationException();
   }
   
   /**
    * No annotations are exposed for debug-model fields, declared or inherited.
    */
   public Iterator<Annotation> iteratorOfAnnotations()
   {
      return Collections.<Annotation> emptyIterator();
   }
   
   public Iterator<Annotation> iteratorOfDeclaredAnnotations()
   {
      return Collections.<Annotation> emptyIterator();
   }
   
   /**
    * Overridden-feature lookup for fields is a by-name field search in type.
    */
   protected FeatureHandler findOverridden(ClassHandler type, FeatureHandler field)
   {
      return findField(type, field);
   }
   
   @Override
   public ClassHandler getClassHandler()
   {
      return getOwnerAccessModule();
   }
}
