/*
 * Shared base for field and method handlers that describe members of a debuggee class through the
 * JDT debug model. It holds the member's IJavaModifiers, set by subclasses, and derives the
 * visibility and static flags from it lazily, turning DebugException into the unchecked
 * DebugWrapperException. It also converts values both ways: wrapValue and createJavaValue turn
 * Java objects and JDI values into JDT debug values on the owner's debug target, and unwrapValue
 * turns debug values back into strings, boxed primitives or the debug object itself. The owner
 * supplies the debug target and is cast to JdiClassHandler.
 */
package com.velmetia.debug.js;

import com.sun.jdi.IntegerValue;
import com.sun.jdi.StringReference;
import com.velmetia.features.AbstractFeatureHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;

import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jdt.internal.debug.core.model.JDIPrimitiveValue;
import org.eclipse.jdt.internal.debug.core.model.JDIValue;
import org.eclipse.jdt.internal.debug.core.model.JDIVoidValue;

public abstract class AbstractJavaMember extends AbstractFeatureHandler
{

   /**
    * Set by subclass constructors; every accessor here dereferences it, so it must be set before
    * they are called.
    */
   protected IJavaModifiers modifiers;

   /**
    * Cached visibility; stays null when none of the four checks matches, so the checks are
    * repeated on the next call.
    */
   private Visibility visibility;

   /**
    * Boxed so that null means the flag has not yet been read from modifiers.
    */
   private Boolean staticFlag;

   AbstractJavaMember(String name, ClassHandler owner)
   {
      super(owner, name);
   }

   /**
    * Checks private, public, protected, then package-private in that order and keeps the first
    * match.
    */
   public Visibility getVisibility()
   {
      try {
         if (visibility == null) {
            if (modifiers.isPrivate()) {
               visibility = Visibility.PRIVATE;
            }
            else if (modifiers.isPublic())
               visibility = Visibility.PUBLIC;
            else if (modifiers.isProtected())
               visibility = Visibility.PROTECTED;
            else if (modifiers.isPackagePrivate())
               visibility = Visibility.PACKAGE;
         }
         return visibility;
      }
      catch (DebugException e) {
         throw new DebugWrapperException(e);
      }
   }

   public boolean isStatic()
   {
      if (staticFlag == null) {
         try {
            staticFlag = new Boolean(
                     modifiers.isStatic());
         }
         catch (Exception e) {
            throw new DebugWrapperException(e);
         }
      }
      return staticFlag;
   }

   /**
    * Accepts a debug variable, a raw JDI value or a value already in the JDT model. A variable is
    * first replaced by its value, a JDI value is wrapped on this member's debug target, and
    * anything else is cast directly; a value that is not an IJavaObject fails the cast.
    */
   protected IJavaObject toJavaObject(Object target)
   {
      IJavaObject object = null;
      // A variable is replaced by its value. If reading the value fails, the error is passed on
      // wrapped.
      if (target instanceof IVariable) {
         try {
            target = ((IVariable) target).getValue();
         }
         catch (DebugException e) {
            throw new DebugWrapperException(e);
         }
      }

      if (target instanceof com.sun.jdi.Value)
         object = (IJavaObject) JDIValue.createValue((JDIDebugTarget)
                  getDebugTarget(),
                  (com.sun.jdi.Value) target);
      else
         object = (IJavaObject) target;
      return object;
   }

   /**
    * All values created by this class belong to the debuggee of the owning class handler.
    */
   protected IJavaDebugTarget getDebugTarget()
   {
      return getOwnerAccessModule().getDebugTarget();
   }

   public IJavaValue wrapValue(Object value)
   {
      return createJavaValue(getDebugTarget(), value);
   }

   /**
    * Tests in this order: null gives the target's null value, JDI values are wrapped, JDT values
    * pass through, then String and each boxed primitive are created on the target. For example
    * Integer 5 becomes target.newValue(5), an int in the debuggee; any other type falls through to
    * null.
    */
   protected static IJavaValue createJavaValue(IJavaDebugTarget target,
            Object value)
   {
      IJavaValue javaValue = null;
      if (value == null) {
         javaValue = target.nullValue();
      }
      else if (value instanceof com.sun.jdi.Value) {
         javaValue = JDIValue.createValue((JDIDebugTarget) target,
                  (com.sun.jdi.Value) value);
      }
      else if (value instanceof IJavaValue) {
         javaValue = (IJavaValue) value;
      }
      else if (value instanceof String) {
         javaValue = target.newValue((String) value);
      }
      else if (value instanceof Integer) {
         javaValue = target.newValue(((Integer) value).intValue());
      }
      else if (value instanceof Boolean) {
         javaValue = target.newValue(((Boolean) value).booleanValue());
      }
      else if (value instanceof Byte) {
         javaValue = target.newValue(((Byte) value).byteValue());
      }
      else if (value instanceof Character) {
         javaValue = target.newValue(((Character) value).charValue());
      }
      else if (value instanceof Double) {
         javaValue = target.newValue(((Double) value).doubleValue());
      }
      else if (value instanceof Float) {
         javaValue = target.newValue(((Float) value).floatValue());
      }
      else if (value instanceof Long) {
         javaValue = target.newValue(((Long) value).longValue());
      }
      else if (value instanceof Short) {
         javaValue = target.newValue(((Short) value).shortValue());
      }
      // Any other type has no matching debug value and yields null
      return javaValue;
   }

   /**
    * Reverses createJavaValue as far as it can. Null, JDI null and void values give null; an
    * object value gives the string content when it refers to a string, otherwise the value itself.
    * Other JDIValues reach their underlying JDI value through the feature module's method
    * handlers, and primitives are boxed. Anything else is returned as given.
    */
   public static Object unwrapValue(FeatureAccessModule featureAccessModule, Object value)
   {
      Object rawValue = null;
      if (value == null) {
         //Skip it
      }
      else if (value instanceof JDINullValue) {
         // Skip it
      } else if (value instanceof JDIVoidValue) {
         // Skip it
      }
      else if (value instanceof JDIObjectValue) {
         JDIObjectValue ov = (JDIObjectValue) value;
         com.sun.jdi.ObjectReference or = ov.getUnderlyingObject();
         if (or instanceof StringReference)
            rawValue = ((StringReference) or).value();
         else
            rawValue = value;

      }
      else if (value instanceof JDIValue) {
         try {
            JDIValue mjv = (JDIValue) value;
            // getUnderlyingValue is called through the feature framework, with the handler found
            // for the value's own class.
            ClassHandler ch = featureAccessModule.getClassHandler(mjv);
            MethodHandler gjv = ch.getMethod("getUnderlyingValue", new String[] {});

            // Get rid of mirror wrapper for value...returns a com.sun.jdi.Value
            Object internalValue = gjv.invoke(mjv, new Object[] {});

            // A void underlying value leaves the result null, non-primitive JDT values are
            // returned as they are, and each JDI primitive kind is boxed to its Java wrapper, so
            // an IntegerValue holding 7 becomes Integer 7.
            if (internalValue instanceof com.sun.jdi.VoidValue) {
               // Skip it
            }
            else if (!(value instanceof JDIPrimitiveValue))
               rawValue = value;
            else if (internalValue instanceof IntegerValue) {
               rawValue = new Integer(((IntegerValue) internalValue).intValue());
            }
            else if (internalValue instanceof com.sun.jdi.BooleanValue) {
               rawValue = new Boolean(
                        ((com.sun.jdi.BooleanValue) internalValue).booleanValue());
            }
            else if (internalValue instanceof com.sun.jdi.ByteValue) {
               rawValue = new Byte(
                        ((com.sun.jdi.ByteValue) internalValue).byteValue());
            }
            else if (internalValue instanceof com.sun.jdi.CharValue) {
               rawValue = new Character(
                        ((com.sun.jdi.CharValue) internalValue).charValue());
            }
            else if (internalValue instanceof com.sun.jdi.DoubleValue) {
               rawValue = new Double(
                        ((com.sun.jdi.DoubleValue) internalValue).doubleValue());
            }
            else if (internalValue instanceof com.sun.jdi.FloatValue) {
               rawValue = new Float(
                        ((com.sun.jdi.FloatValue) internalValue).floatValue());
            }
            else if (internalValue instanceof com.sun.jdi.LongValue) {
               rawValue = new Long(
                        ((com.sun.jdi.LongValue) internalValue).longValue());
            }
            else if (internalValue instanceof com.sun.jdi.ShortValue) {
               rawValue = new Short(
                        ((com.sun.jdi.ShortValue) internalValue).shortValue());
            }
            else
               rawValue = mjv;

         }
         catch (Exception e) {
            // A failure anywhere in this path is logged to the plugin log and the original value
            // is returned, so the exception does not reach the caller.
            Status status = new Status(Status.ERROR, FeaturesPlugin.PLUGIN_ID,
                     "Internal Error: " + e.getMessage(), e);
            FeaturesPlugin.getInstance().getLog().log(status);
            rawValue = value;
         }
      }
      else
         rawValue = value;

      return rawValue;
   }

   /**
    * The owner passed at construction is expected to be a JdiClassHandler; the cast fails
    * otherwise.
    */
   public JdiClassHandler getOwnerAccessModule()
   {
      return (JdiClassHandler) super.getClassHandler();
   }

   /**
    * Returns the same object as getOwnerAccessModule, typed as the general interface.
    */
   @Override
   public ClassHandler getClassHandler()
   {
      return getOwnerAccessModule();
   }

}
