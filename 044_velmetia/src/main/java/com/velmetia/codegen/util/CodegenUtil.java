package com.velmetia.codegen.util;

import java.util.regex.Matcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;

/**
 * Prepares template text for a project: line breaks follow the project's line delimiter.
 */
public class CodegenUtil {

	private String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Takes the line delimiter of the given project (its own setting, else the workspace's).
	 */
	public void initProject(IProject project) throws CoreException {
		lineSeparator = project.getDefaultLineSeparator();
	}

	/**
	 * Returns the text with every line break ("\r\n", "\r" or "\n") replaced by the project's line
	 * delimiter.
	 */
	public String processTemplate(String template) {
		return template.replaceAll("\r\n|\r|\n", Matcher.quoteReplacement(lineSeparator)); //$NON-NLS-1$
	}

	/**
	 * Options for rewriting a template of the given project: its line delimiter separates the
	 * statements that a rewrite inserts.
	 */
	public static CodeGenOptions createContext(IProject project) throws CoreException {
		CodegenUtil util = new CodegenUtil();
		util.initProject(project);
		return new CodeGenOptions(util.lineSeparator);
	}

	/**
	 * Returns the rewritten template with every line break replaced by the options' separator.
	 */
	public static String finish(String template, CodeGenOptions options) {
		return template.replaceAll("\r\n|\r|\n", Matcher.quoteReplacement(options.getSeparator())); //$NON-NLS-1$
	}
}
