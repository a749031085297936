/*
 * Command-line entry point that builds the standalone help pages by running a
 * StaticPageGenerator's prepare step and then its generate step.
 */
package com.velmetia.help.main;

import com.velmetia.help.generator.PageGenerator;
import com.velmetia.help.generator.StaticPageGenerator;

public class HelpGeneratorMain {
	
	public static void main(String[] args) throws Exception {
		HelpGeneratorMain main = new HelpGeneratorMain();
		
		StaticPageGenerator generator = new StaticPageGenerator();
		main.run(generator);
	}

	private void run(PageGenerator generator) throws Exception {
		generator.prepare();
		generator.generate();
	}

}
