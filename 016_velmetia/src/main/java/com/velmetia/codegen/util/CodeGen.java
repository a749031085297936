package com.velmetia.codegen.util;

/**
 * Settings shared by the code generation steps.
 */
public class CodeGen {

	/**
	 * Format options of a generation run. The separator is the line separator written between
	 * statements that a rewrite inserts.
	 */
	public static class CodeGenOptions {

		private final String separator;

		public CodeGenOptions(String separator) {
			this.separator = separator;
		}

		public String getSeparator() {
			return separator;
		}
	}
}
