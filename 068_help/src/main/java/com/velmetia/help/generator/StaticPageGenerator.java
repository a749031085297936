/*
 * Builds the standalone help pages into the help folder. prepare downloads the two stylesheets
 * into help/css and loads both templates from resources beside this class, and every page gets a
 * campaign query string.
 */
package com.velmetia.help.generator;

import com.velmetia.obf.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class StaticPageGenerator extends PageGenerator {

	private final File helpDir = new File("help");
	
	public StaticPageGenerator() {
	}

	@Override
	public void prepare() throws IOException {
		File cssDir = new File(helpDir, "css");
		downloadFile(PageGenerator.mainCssUrl, new File(cssDir, "main.css"));
		downloadFile(PageGenerator.ieCssUrl, new File(cssDir, "ie.css"));

		this.setDeTemplate(readResource("template_de.xhtml"));
		this.setEnTemplate(readResource("template_en.xhtml"));
	}

	@Override
	protected void addParameters(Map<String, String> parameters) {
		super.addParameters(parameters);
		parameters.put("$$$campaign$$$", "?campaign=umllab");
	}
	
	@Override
	protected File getOutputDir() {
		return helpDir;
	}
	
	/**
	 * The name is resolved relative to this class's package, and read failures are rethrown
	 * unchecked.
	 */
	private String readResource(String name) {
		try {
			return FileUtil.readStream(this.getClass().getResource(name).openStream());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
