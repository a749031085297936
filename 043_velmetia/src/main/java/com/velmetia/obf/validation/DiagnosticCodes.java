/*
 * Integer codes from 3500 to 3509 that identify the kind of validation failure. Each constant has
 * its own value.
 */
package com.velmetia.obf.validation;

/**
 * Codes to identify validation failures.
 */
public interface DiagnosticCodes
{
	public static final int UPPER_CASE_MEMBER = 3500;

	public static final int CLASSIFIER_NAME = 3501;

	public static final int UNRESOLVED_TYPE = 3502;

	public static final int JAVA_IDENTIFIER = 3503;

	public static final int DUPLICATE_ATTRIBUTE = 3504;

	/**
	 * OCL Constraint failure
	 */
	public static final int OCL_CONSTRAINT = 3505;

	public static final int PRIMITIVE_TYPE_FEATURE = 3506;

	public static final int STEREOTYPE_ATTRIBUTE_CLASH = 3507;

	public static final int ASSOCIATION_END_COUNT = 3508;

	public static final int CONSTRUCTOR = 3509;

}
