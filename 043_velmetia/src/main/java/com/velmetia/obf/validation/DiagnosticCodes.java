package com.velmetia.obf.validation;

/**
 * Codes to identify validation failures.
 */
public interface DiagnosticCodes
{
	/**
	 * Codes run consecutively from 3500 to 3509 and 3505 is OCL_CONSTRAINT, so a new code needs an
	 * unused value.
	 */
	public static final int DIAGNOSTIC_CODE_3500 = 3500;

	public static final int DIAGNOSTIC_CODE_3501 = 3501;

	public static final int DIAGNOSTIC_CODE_3502 = 3502;

	public static final int DIAGNOSTIC_CODE_3503 = 3503;

	public static final int DIAGNOSTIC_CODE_3504 = 3504;

	/**
	 * OCL Constraint failure
	 */
	public static final int OCL_CONSTRAINT = 3505;

	public static final int DIAGNOSTIC_CODE_3506 = 3506;

	public static final int DIAGNOSTIC_CODE_3507 = 3507;

	public static final int DIAGNOSTIC_CODE_3508 = 3508;

	public static final int DIAGNOSTIC_CODE_3509 = 3509;

}
