package com.velmetia.umllab.validation;

/**
 * Keys for constraint details stored under constraintDetailsNamespace; javaLanguageKey and
 * javaLanguageAlias hold the same text.
 */
public interface ConstraintConstants
{
	/**
	 * The namespace for storing details about a constraint.
	 */
	public static final String constraintDetailsNamespace = "http://ns.ixveza.de/umllab/constraintDetails"; //$NON-NLS-1$

	/**
	 * The serialized constraint severity key.
	 */
	public static final String severityKey = "severity"; //$NON-NLS-1$

	/**
	 * The serialized constraint implementation language for Java.
	 */
	public static final String javaLanguageKey = "java"; //$NON-NLS-1$
	/**
	 * The constraint implementation language alias for Java.
	 */
	public static final String javaLanguageAlias = "java"; //$NON-NLS-1$
	/**
	 * The serialized constraint implementation language for C#.
	 */
	public static final String csharpLanguageKey = "csharp"; //$NON-NLS-1$
	/**
	 * The serialized JDTDisassembled constraint key.
	 */
	public static final String jdtDisassembledKey = "JDTDisassembled"; //$NON-NLS-1$
	/**
	 * The serialized description key storing the textual description of the constraint.
	 */
	public static final String descriptionKey = "Description"; //$NON-NLS-1$
	/**
	 * The serialized ocl key storing the ocl-text of the constraint.
	 */
	public static final String oclKey = "OCL"; //$NON-NLS-1$

	/**
	 * visualPropertiesPackage and severityPackage are derived from this value, so changing it
	 * changes both.
	 */
	@Deprecated
	public static final String constraintsPackage = "com.velmetia.diagrams.constraints"; //$NON-NLS-1$

	@Deprecated
	public static final String visualPropertiesPackage = constraintsPackage + ".visualProperties"; //$NON-NLS-1$

	@Deprecated
	public static final String severityPackage = constraintsPackage + ".severity"; //$NON-NLS-1$

}
