package com.velmetia.debug.jdi;

import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.sun.jdi.VoidValue;
import com.velmetia.features.AbstractFeatureHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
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

/**
 * Provides common functionality shared by all JDI-based feature
 * handlers.
 *
 */
public abstract class AbstractJdiFeature
    extends AbstractFeatureHandler {

    /** The modifiers for this feature. */
    protected IJavaModifiers modifiers;

    /** This features visibility level. */
    private Visibility visibility;

    /** Set to <code>true</code> if feature is static. */
    private Boolean staticFlag;

    /**
     * Constructor.
     *
     * @param name the name of this feature
     * @param ownerModule the owner of this feature
     */
    AbstractJdiFeature (String name, ClassHandler ownerModule) {
        // The superclass takes the owner first, then the name.
        super ( ownerModule, name);
    }

    /**
     * Retrieves the visibility level of this feature.
     *
     * @return the visibility level of this feature
     */
    public Visibility getVisibility() {
        // Computed once from the modifiers and cached. If none of the four checks holds, the
        // result stays null and is recomputed on each call. The subclass constructor must have set
        // modifiers.
        try {
            if (this.visibility == null) {
                if (this.modifiers.isPrivate())
                    this.visibility = Visibility.PRIVATE;
                else if (this.modifiers.isPublic())
                    this.visibility = Visibility.PUBLIC;
                else if (this.modifiers.isProtected())
                    this.visibility = Visibility.PROTECTED;
                else if (this.modifiers.isPackagePrivate())
                    this.visibility = Visibility.PACKAGE;
            }
            return this.visibility;
        } catch (DebugException ex) {
            throw new DebugRuntimeException(ex);
        }
    }

    /**
     * Signals whether this feature is static.
     *
     * @return <code>true</code> if this feature is static,
     *         otherwise <code>false</code>
     */
    public boolean isStatic() {
        // A null Boolean marks the flag as not yet read. A failed read is rethrown as
        // DebugRuntimeException and tried again on the next call.
        if (this.staticFlag == null) {
            try {
                this.staticFlag = new Boolean(this.modifiers.isStatic());
            } catch (Exception e) {
                throw new DebugRuntimeException(e);
            }
        }
        return this.staticFlag;
    }

    /**
     * Converts an arbitrary, display-capable JDI object into a corresponding Java
     * object instance. Variables are replaced by their value; other objects
     * that are not JDI values are returned unchanged.
     *
     *
     * @param obj arbitrary Java object instance
     *
     * @return a Java object instance
     */
    protected IJavaObject toJavaObject (Object obj) {
        // If reading the variable's value fails, the failure is rethrown as
        // DebugRuntimeException.
        if (obj instanceof IVariable) {
            try {
                obj = ((IVariable)obj).getValue();
            } catch (DebugException ex) {
                throw new DebugRuntimeException(ex);
            }
        }
        // Raw JDI mirrors are wrapped against this feature's target, which must be a
        // JDIDebugTarget.
        if (obj instanceof Value) {
            return (IJavaObject)JDIValue.createValue(
                    (JDIDebugTarget)getDebugTarget(), (Value)obj);
        } else {
            return (IJavaObject) obj;
        }
    }

    /**
     * Retrieves the JDI debug target with which this handler is associated
     *
     *
     * @return the debug target to which this handler is hooked
     *
     */
    protected IJavaDebugTarget getDebugTarget() {
        return getOwnerModule().getDebugTarget();
    }

    /**
     * Creates a new JDI wrapper for the specified JDI value in the
     * context of this feature's debug target. Note that if the object
     * is already a JDI value, it is simply returned unchanged.
     * @param value native value to be wrapped
     *
     *
     * @return a JDI wrapper for the specified native JDI value
     */
    public IJavaValue toJavaValue(Object value) {
        return createJavaValue (getDebugTarget(), value);
    }

    /**
     * Creates a new JDI wrapper for the specified JDI value in the
     * context of the given debug target. Note that if the object
     * is already a JDI value, it is simply returned unchanged.
     * @param target the debug target in which the value is created
     * @param value native value to be wrapped
     *
     *
     * @return a JDI wrapper for the specified native JDI value
     */
    protected static IJavaValue createJavaValue (IJavaDebugTarget target, Object value) {
        // Order matters: null maps to the target's null value, and raw JDI Values are wrapped
        // before the IJavaValue check. Strings become new strings in the target VM, and boxed
        // primitives become target primitives, e.g. Integer 5 becomes an int value of 5. Any other
        // type yields null.
        if (value == null) {
            return target.nullValue();
        } else if (value instanceof Value) {
            return JDIValue.createValue((JDIDebugTarget)target, (Value)value);
        } else if (value instanceof IJavaValue) {
            return (IJavaValue)value;
        } else if (value instanceof String) {
            return target.newValue((String)value);
        } else if (value instanceof Integer) {
            return target.newValue(((Integer)value).intValue());
        } else if (value instanceof Boolean) {
            return target.newValue(((Boolean)value).booleanValue());
        } else if (value instanceof Byte) {
            return target.newValue(((Byte)value).byteValue());
        } else if (value instanceof Character) {
            return target.newValue(((Character)value).charValue());
        } else if (value instanceof Double) {
            return target.newValue(((Double)value).doubleValue());
        } else if (value instanceof Float) {
            return target.newValue(((Float)value).floatValue());
        } else if (value instanceof Long) {
            return target.newValue(((Long)value).longValue());
        } else if (value instanceof Short) {
            return target.newValue(((Short)value).shortValue());
        } else {
            return null;
        }
    }


    /**
     * Unwraps an instance of <code>IJavaValue</code> to it's corresponding
     * object instance or primitive (data type) value
     *
     *
     * @param module the access module used to read the underlying value
     * @param javaObj the value to be unwrapped
     *
     * @return the object instance wrapped by <code>javaObj</code>
     */
    public static Object unwrapValue(FeatureAccessModule module, Object javaObj) {
        Object result = null;
        if (javaObj == null) {
            result = null;
        } else if (javaObj instanceof JDINullValue) {
            result = null;
        } else if (javaObj instanceof JDIVoidValue) {
            result = null;
        } else if (javaObj instanceof JDIObjectValue) {
            ObjectReference objRef = ((JDIObjectValue)javaObj).getUnderlyingObject();
            // Only strings are copied into the local VM; other objects are returned as their
            // wrapper.
            if (objRef instanceof StringReference) {
                result = ((StringReference)objRef).value();
            } else {
                result = javaObj;
            }
        } else if (javaObj instanceof JDIValue) {
            try {
                JDIValue jdiJavaObj = (JDIValue) javaObj;
                // The raw JDI value is fetched through the module's class handler and
                // getUnderlyingValue. For example, an IntegerValue of 7 becomes Integer 7 after
                // boxing.
                Object value = module.getClassHandler(jdiJavaObj)
                    .getMethod("getUnderlyingValue", new String[0]).invoke(jdiJavaObj, new Object[0]);
                if (value instanceof VoidValue) {
                    result = null;
                } else if (javaObj instanceof JDIPrimitiveValue) {
                    if (value instanceof IntegerValue) {
                        result = ((IntegerValue)value).intValue();
                    } else if (value instanceof BooleanValue) {
                        result = ((BooleanValue)value).booleanValue();
                    } else if (value instanceof ByteValue) {
                        result = ((ByteValue)value).byteValue();
                    } else if (value instanceof CharValue) {
                        result = ((CharValue)value).charValue();
                    } else if (value instanceof DoubleValue) {
                        result = ((DoubleValue)value).doubleValue();
                    } else if (value instanceof FloatValue) {
                        result = ((FloatValue)value).floatValue();
                    } else if (value instanceof LongValue) {
                        result = ((LongValue)value).longValue();
                    } else if (value instanceof ShortValue) {
                        result = ((ShortValue)value).shortValue();
                    } else {
                        result = javaObj;
                    }

                } else {
                    result = javaObj;
                }
            } catch (Exception e) {
                // A failed read is logged under this plugin's ID, and the wrapper is returned
                // unchanged instead of throwing.
                Status status = new Status (Status.ERROR, JdtDebugPlugin.PLUGIN_ID,
                        "Internal Error: " + e.getMessage(), e);
                JdtDebugPlugin.getInstance().getLog().log(status);
                result = javaObj;
            }
        } else {
            result = javaObj;
        }
        return result;
    }

    /**
     * The owner passed to the constructor must be a DebugModuleContext, otherwise this cast fails.
     */
    public DebugModuleContext getOwnerModule() {
        return (DebugModuleContext) super.getClassHandler();
    }

    @Override
    public ClassHandler getClassHandler() {
        // Routed through getOwnerModule so callers see the same DebugModuleContext.
        return getOwnerModule();
    }
}
