package com.velmetia.umllab.validation;

/**
 * Keys and values used to describe constraints.
 */
public interface ConstraintConstants {
	/** 
	 * Legacy prefix of constraint keys.
	 */
	@Deprecated
	String prefix = "com.velmetia.diagrams.constraints";
	
	/**
	 * Legacy key of the visual properties of a constraint.
	 */
	@Deprecated
	String visualPropertiesName = prefix + ".visualProperties";

	/**
	 * Legacy key of the severity of a constraint.
	 */
	@Deprecated
	String severityName = prefix + ".severity";
	
	/**
	 * The source of the annotation used to identify the details of a constraint.
	 */
	String ANNOTATION = "http://ns.ixveza.de/umllab/constraintDetails";
	/**
	 * The key in the details of the annotation containing the severity.
	 */
	String severityKey = "severity";
	
	// Supported languages of constraints
	String javaLanguage = "java";
	/**
	 * The language Java.
	 */
	String javaLanguageAlt = "java";
	/**
	 * The language C#.
	 */
	String csharpLanguage = "csharp";
	/**
	 * The language of disassembled Java bytecode.
	 */
	String jdtDisassembledLanguage = "JDTDisassembled";
	/**
	 * The key that contains the descriptive information about a constraint.
	 */
	String DESCRIPTION = "Description";
	
	/**
	 * The language OCL.
	 */
	String oclLanguage = "OCL";
}
