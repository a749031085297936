package com.velmetia.obf.access;

/** kinds of artifacts that are part of an indirect access
 */
public enum AccessorKind
{
    /** this feature is no accessor or was not recognized as accessor */
    UNKNOWN,
    /**
     * Values of AccessDescriptor.accessFragment are kept in compiled annotations by constant name.
     * Renaming or removing a constant breaks reading annotations that use it. UNKNOWN is that
     * element's default.
     */
    FIELD_STORAGE,
    /** direct access on a field
     */
    FIELD_DIRECT,
    /** method returning the current value of indirectly accessed field */
    GETTER,
    /** method setting the current value of indirectly accessed field */
    SETTER,
    /** method adding an element to indirectly accessed field */
    ADDER,
    /** method removing an element from indirectly accessed field */
    REMOVER,
    /** method iterating through values of indirectly accessed field */
    ITERATOR,
    /** method retrieving size of collection stored in indirectly accessed field */
    SIZE,
    /** method checking if a field contains a value
     */
    CONTAINS_VALUE,
    /** method checking if a field contains an entry under given key
     */
    CONTAINS_ENTRY,
    /** method checking if a field maps a given key
     */
    CONTAINS_KEY,
    /** method removing keys and any associated value
     * from a field
     */
    REMOVE_KEY,
    /** method removing both key and value from a field
     */
    REMOVE_ENTRY,
    /** method iterating through keys of indirectly accessed field */
    ITERATOR_KEYS,
    /** method retrieving size of map stored in indirectly accessed field */
    SIZE_KEYS,
    /** method iterating through values of indirectly accessed field */
    ITERATOR_VALUES,
    /** method iterating through values associated with
     * a given key of indirectly accessed field */
    ITERATOR_PER_KEY,
    /** method retrieving size of values associated with
     * a given key of indirectly accessed field */
    SIZE_PER_KEY,
    /** some other kind of accessor, i.e. not complying with 
     * conventions */
    CUSTOM;
}
