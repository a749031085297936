/*
 * Turns .xhtml parameter files under the content folder into finished pages by filling a German or
 * English template with each file's parameters. A caller runs prepare, where subclasses fetch or
 * load the two templates, and then generate, which walks the tree. For each page, readParameters
 * parses the source, addParameters adds extras, fillTemplate substitutes them and writeFile saves
 * the result below the subclass's output folder. The template fields are the shared state and must
 * be set before generate runs.
 */
package com.velmetia.help.generator;

import com.velmetia.obf.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class PageGenerator {

	// The settings com.velmetia.help.generator.PageGenerator.mainCssUrl and .ieCssUrl point the
	// download elsewhere (a local file or server); the web site's stylesheets are the defaults.
	protected static final String mainCssUrl = System.getProperty("com.velmetia.help.generator.PageGenerator.mainCssUrl",
			"http://www.vendor.example/fileadmin/templates/css/main.css");
	protected static final String ieCssUrl = System.getProperty("com.velmetia.help.generator.PageGenerator.ieCssUrl",
			"http://www.vendor.example/fileadmin/templates/css/ie.css");
	/**
	 * Relative path, resolved against the working directory the generator runs in.
	 */
	protected final File contentDir = new File("src/com/velmetia/umllab/userguide/content");
	private String deTemplate;
	private String enTemplate;

	public void prepare() throws IOException {}

	public void generate() throws IOException {
		processTree(contentDir, "");
	}

	/**
	 * The name grows by "/" plus each child's name, so a page reached from generate is named like
	 * "/tasks/a.xhtml", which is also its path below the output folder. Folders ending in .svn and
	 * files not ending in .xhtml are skipped.
	 */
	protected void processTree(File base, String name) throws IOException {
		if (base.isDirectory() && !base.getName().endsWith(".svn")) {
			for (File f : base.listFiles())
				processTree(f, name + "/" + f.getName());
		} else if (name.endsWith(".xhtml")) {
			Map<String, String> parameters = readParameters(base);
			addParameters(parameters);
			writePage(base, name, parameters);
		}
	}

	protected void addParameters(Map<String, String> parameters) {}

	private void writePage(File base, String name, Map<String, String> parameters) throws IOException {
		writeFile(name, fillTemplate(name, parameters));
	}

	/**
	 * Entries are applied in map order, and each key is replaced until the text stops changing. A
	 * placeholder inside an earlier value is therefore still filled by a later entry, such as the
	 * $$$campaign$$$ key that subclasses add last.
	 */
	protected String fillTemplate(String name, Map<String, String> parameters) {
		String template = selectTemplate(name);
		for (Entry<String, String> e : parameters.entrySet()) {
			boolean replaced;
			do {
				String newTemplate = template.replace(e.getKey(), e.getValue());
				replaced = !newTemplate.equals(template);
				template = newTemplate;
			} while (replaced);
		}
		return template;
	}

	private void writeFile(String name, String page) throws IOException {
		File outputFile = new File(getOutputDir(), name);
		File outputFolder = outputFile.getParentFile();
		if (!outputFolder.exists()) {
			System.out.println("Creating folder " + outputFolder);
			outputFolder.mkdirs();
		}
		System.out.println("Writing " + outputFile);
		// FileWriter encodes with the platform's default charset.
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		out.write(page);
		out.close();
	}

	protected abstract File getOutputDir();

	/**
	 * Names ending in _de.xhtml get the German template and every other page gets the English one;
	 * either is null until it is set.
	 */
	private String selectTemplate(String name) {
		if (name.endsWith("_de.xhtml"))
			return deTemplate;
		else
			return enTemplate;
	}

	/**
	 * A line starting with $$$ opens a new key: the key is the trimmed text before "=", and any
	 * text after "=" starts its value. Each later line is appended with a newline until the next
	 * $$$ line, and values are trimmed when stored. For example, "$$$title$$$=Intro" gives key
	 * "$$$title$$$" and value "Intro". A repeated key, or more than one "=" on a key line, throws.
	 */
	protected Map<String, String> readParameters(File file) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		try {
			String s = FileUtil.readFile(file);
			int lineNumber = 0;
			String lastKey = null;
			StringBuilder lastValue = new StringBuilder();
			for (String line : s.split("\n")) {
				lineNumber++;
				if (line.startsWith("$$$")) {
					if (lastKey != null) {
						if (parameters.put(lastKey, lastValue.toString().trim()) != null)
							throw new RuntimeException("duplicate value for key " + lastKey);
						lastValue = new StringBuilder();
					}
					String[] split = line.split("=");
					switch (split.length) {
					case 1:
						break;
					case 2:
						lastValue.append(split[1]);
						break;
					default:
						throw new RuntimeException("Syntax error in " + file + " line " + lineNumber);
					}
					lastKey = split[0].trim();
				} else {
					lastValue.append(line);
					lastValue.append("\n");
				}
			}
			// Stores the last block, which no following $$$ line closes.
			if (lastKey != null) {
				if (parameters.put(lastKey, lastValue.toString().trim()) != null)
					throw new RuntimeException("duplicate value for key " + lastKey);
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		return parameters;
	}
	
	protected void downloadFile(String url, File file) throws IOException {
		FileOutputStream os = null;
		ReadableByteChannel rbc = null;
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			URL website = new URL(url);
			System.out.println("Downloading " + website + " - writing to " + file);
			rbc = Channels.newChannel(website.openStream());
			os = new FileOutputStream(file);
			// Copies at most 1 << 24 bytes (16 MiB), starting at offset 0.
			os.getChannel().transferFrom(rbc, 0, 1 << 24);
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown in the try
			// block.
			try {
				if (os != null)
					os.close();
			} catch (IOException ignored) {}
			try {
				if (rbc != null)
					rbc.close();
			} catch (IOException ignored) {}
		}
	}
	
	public void setDeTemplate(String deTemplate) {
		this.deTemplate = deTemplate;
	}
	
	public void setEnTemplate(String enTemplate) {
		this.enTemplate = enTemplate;
	}

}
