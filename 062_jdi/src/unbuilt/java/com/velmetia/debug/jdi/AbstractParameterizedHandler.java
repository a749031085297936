package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ParameterizedFeatureHandler;
import com.velmetia.features.util.Signatures;
import com.velmetia.obf.util.EmptyIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Provides a common base class for application features that can be described
 * through a signature (i.e. a set of parameters and return type).
 *
 */
public abstract class AbstractParameterizedHandler
    extends AbstractJdiFeature
    implements ParameterizedFeatureHandler {

    /** The method signature. */
    private String signature;

    /** The list of method parameter types. */
    private List<ClassHandler> parameterTypes;

    /** The list of parameter names (untyped). */
    private List<String> parameterNames;

    /**
     * Constructor.
     *
     * @param name the name of this feature
     * @param ownerModule the owner of this feature
     */
    AbstractParameterizedHandler(ClassHandler ownerModule,
                                 String name,
                                 String... paramTypes) {
        super (name, ownerModule);
    }

    /**
     * Retrieves an iterator of the parameters supported by the
     * feature represented by this handler.
     *
     *
     * @return an iterator of a collection of class handlers that
     *     describe the parameter types to which this handler
     *     refers
     */
    public Iterator<ClassHandler> iteratorOfParameterTypes() {
        // Null means no parameter types have been set and is treated as an empty list, matching
        // the 0 from sizeOfParameterTypes.
        return this.parameterTypes != null?
                     this.parameterTypes.iterator():
                     EmptyIterator.empty();
    }

    /**
     * Retrieves the number of  parameters for this feature
     *
     *
     * @return the number of parameters supported by the
     *     feature represented by this handler
     */
    public int sizeOfParameterTypes() {
        return this.parameterTypes != null? this.parameterTypes.size(): 0;
    }

    /**
     * Retrieves this feature's parameter types.
     *
     *
     * @return an array of parameter type names
     */
    public String[] getParameterTypes() {
        // The array length comes from sizeOfParameterTypes and must match the iterator's element
        // count; both read the same list.
        String[] result = new String[sizeOfParameterTypes()];
        int pos = 0;
        for (Iterator i=iteratorOfParameterTypes(); i.hasNext();) {
            result[pos++] = ((ClassHandler) i.next()).getName();
        }
        return result;
    }


    /**
     * Retrieves the unique text description of this feature,
     * built from its name and parameter types.
     *
     *
     * @return this feature's signature
     */
    public String getSignature() {
        if (this.signature == null) {
            // Cached on first call. Parameter types set afterwards do not change the signature, so
            // setParamTypes must run before the first getSignature.
            this.signature =
                    Signatures.create(getName(), getParameterTypes());
        }
        return this.signature;
    }

    /**
     * Retrieves an iterator of this feature's parameter names if these are
     * available.
     *
     *
     * @return an iterator on one {@link String} per method
     *         parameter, in the order in which they appear in the
     *         method signature
     *
     * @throws UnsupportedOperationException if parameter names were not set
     */
    public Iterator<String> iteratorOfParameterNames()
        throws UnsupportedOperationException {
        // Unlike parameter types, unset names are an error rather than an empty result.
        if (this.parameterNames != null) {
            return this.parameterNames.iterator();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Retrieves the stored JDI parameter names.
     *
     * @return list of parameter names
     */
    protected List<String> getParamNames() {
        return this.parameterNames;
    }

    /**
     * Initializes the parameter name list.
     *
     * @param parameterNames JDI parameter names
     */
    protected void setParamNames(List<String> parameterNames) {
        // The list is kept as given, so later changes by the caller show through
        // iteratorOfParameterNames.
        this.parameterNames = parameterNames;
    }

    /**
     * Retrieves the stored JDI parameter types.
     *
     * @return list of parameter types
     */
    protected List<ClassHandler> getParamTypes() {
        return this.parameterTypes;
    }

    /**
     * Initializes the parameter type list.
     *
     * @param parameterTypes JDI parameter types
     */
    protected void setParamTypes(List<ClassHandler> parameterTypes) {
        // Kept as given; replacing it after getSignature has run leaves the cached signature
        // unchanged.
        this.parameterTypes = parameterTypes;
    }

}
