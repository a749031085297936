/*
 * Describes a template project for project creation: its plugin.xml content, its template folders
 * and the nature it needs. getPluginXml fills the XML pattern with the lowercased language name,
 * registering the project root as a template folder and the language as a reverse-engineering
 * target. The one "templates" folder and a single fixed nature complete the description passed to
 * the base provider.
 */
package com.velmetia.templates;

import com.velmetia.obf.config.LanguageSettings;
import com.velmetia.obf.config.ProjectSettings;

import java.text.MessageFormat;

/**
 * Template project provider specification.
 */
@SuppressWarnings("restriction")
public class TemplateProjectProvider extends AbstractProjectProvider {
	/**
	 * A single "templates" folder; getTemplateFolders returns this shared array itself.
	 */
	protected static final String[] templateFolders = new String[] { "templates" };

	/**
	 * A MessageFormat pattern: '{' and '}' in the whitespace list are quoted so they come out as
	 * literal braces, and {0} is the only argument.
	 */
	private static final String PLUGIN_XML_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<?eclipse version=\"3.4\"?>\n" +
					"<plugin>\n" +
					"   <extension\n" +
					"         point=\"com.velmetia.codegen.oaw.templateProvider\">\n" +
					"      <templateFolder folder=\"/\"></templateFolder>\n" +
					"   </extension>\n" +
					"   <extension\n" +
					"         point=\"com.velmetia.codegen.reverse.targetLanguage\">\n" +
					"      <targetLanguage\n" +
					"            blocks=\"com.velmetia.codegen.reverse.javaBlockConfiguration\"\n" +
					"            whitespaceList=\"! &quot; &amp; ( ) = ? '{' [ ] '}' + - , . : ; &lt; &gt; | @ * / // /* */\"" +
					"            name=\"{0}\">\n" +
					"      </targetLanguage>\n" +
					"   </extension>\n" +
					"</plugin>\n";
	
	private final LanguageSettings config;

	public TemplateProjectProvider(ProjectSettings baseConfig, LanguageSettings config) {
		super(baseConfig);
		this.config = config;
	}

	@Override
	protected String getPluginXml() {
		// Language "Java" gives name="java"; lowercasing uses the default locale.
		return MessageFormat.format(PLUGIN_XML_TEMPLATE, config.getLanguageName().toLowerCase());
	}

	@Override
	protected String[] getTemplateFolders() {
		return TemplateProjectProvider.templateFolders;
	}

	@Override
	protected String[] getRequiredNatures() {
		return new String[] { "com.velmetia.umllab.templateworkbench.languageNature" };
	}
}
