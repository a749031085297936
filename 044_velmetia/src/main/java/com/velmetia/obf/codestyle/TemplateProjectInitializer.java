/*
 * Supplies the template-project specifics to AbstractCodeStyleOperation: a single source folder
 * "templates", one extra project nature and the plugin.xml text. The plugin.xml registers the
 * project root as a template folder and declares a target language named after the language
 * settings' name in lower case.
 */
package com.velmetia.obf.codestyle;

import com.velmetia.metadata.LanguageInfo;
import com.velmetia.metadata.ProjectInfo;

import java.text.MessageFormat;

/**
 * The class performs language-specific project initialization
 */
public class TemplateProjectInitializer extends AbstractCodeStyleOperation {
	/** Template folder names */
	protected static final String[] TEMPLATE_FOLDERS = {
		"templates"
	};

	/**
	 * Read only when the plugin.xml content is requested.
	 */
	private final LanguageInfo languageSettings;

	/**
	 * Construct a new operation
	 * @param projectSettings project settings
	 * @param languageSettings language settings
	 */
	public TemplateProjectInitializer(
			ProjectInfo projectSettings, LanguageInfo languageSettings) {
		super(projectSettings);
		this.languageSettings = languageSettings;
	}

	@Override
	protected String getPluginXmlContent() {
		// For example, language name "Java" yields name="java" in the target language entry.
		return MessageFormat.format(PLUGIN_XML_FORMAT, languageSettings.getLanguageName().toLowerCase());
	}

	@Override
	protected String[] getSourceFolders() {
		return TEMPLATE_FOLDERS;
	}

	@Override
	protected String[] getExtraNatures() {
		return new String[] {
			"com.velmetia.umllab.templateworkbench.languageNature"
		};
	}

	/**
	 * In MessageFormat the quoted '{' and '}' come out as literal braces without the quotes, and
	 * {0} is the only placeholder.
	 */
	private static final String PLUGIN_XML_FORMAT =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<?eclipse version=\"3.4\"?>\n" +
			"<plugin>\n" +
				   "   <extension\n" +
			        "         point=\"com.velmetia.codegen.oaw.templateProvider\">\n" +
			        "      <templateFolder folder=\"/\"></templateFolder>\n"+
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
}
