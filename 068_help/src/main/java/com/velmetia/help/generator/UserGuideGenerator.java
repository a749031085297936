/*
 * Builds the user guide pages into the userguide folder, adding previous, next and up links.
 * prepare downloads both templates, reads them back and loads the topic order from toc.xml.
 * generate then walks only the concepts, tasks and tutorials folders, and readParameters uses the
 * topic list to link each page to its neighbours. prepare must fill the topics list before
 * generate runs.
 */
package com.velmetia.help.generator;

import com.velmetia.obf.util.FileUtil;
import com.velmetia.obf.util.TopicEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserGuideGenerator extends PageGenerator {

	private static final String templateDeUrl = "http://www.product.example/?id=644";
	private static final String templateEnUrl = "http://www.product.example/?id=644";

	private static final String BODY = "$$$BODY$$$";
	private static final String NAVIGATE_UP = "$$$NAVIGATE_UP$$$";
	private static final String NAVIGATE_NEXT = "$$$NAVIGATE_NEXT$$$";
	private static final String NAVIGATE_PREVIOUS = "$$$NAVIGATE_PREVIOUS$$$";

	private final File userguideDir;
	private final String[] sections = { "concepts", "tasks", "tutorials" };
	/**
	 * Pairs of topic path and label, in toc.xml order; this order decides which pages are previous
	 * and next.
	 */
	private List<Entry<String, String>> topics;

	public UserGuideGenerator() {
		userguideDir = new File("userguide");
	}

	@Override
	public void prepare() throws IOException {
		File file = new File(userguideDir, "template.de.tpl");
		downloadFile(templateDeUrl, file);
		file = new File(userguideDir, "template.en.tpl");
		downloadFile(templateEnUrl, file);

		this.setDeTemplate(FileUtil.readFile(new File(userguideDir, "template.de.tpl")));
		this.setEnTemplate(FileUtil.readFile(new File(userguideDir, "template.en.tpl")));
		this.topics = loadTopics();
	}

	@Override
	protected void addParameters(Map<String, String> parameters) {
		super.addParameters(parameters);
		parameters.put("$$$campaign$$$", "");
	}

	/**
	 * Reads toc.xml from the working directory and keeps each topic path after "help/" that starts
	 * with a section name, paired with its label.
	 */
	private List<Entry<String, String>> loadTopics() throws FileNotFoundException {
		List<Entry<String, String>> topics = new ArrayList<Entry<String, String>>();
		String s = FileUtil.readFile(new File("toc.xml"));
		Matcher m = Pattern.compile("<topic href=\"help/(.*)\" label=\"(.*)\"").matcher(s);
		while (m.find()) {
			String file = m.group(1);
			if (!isInSection(file))
				continue;
			String title = m.group(2);
			topics.add(new TopicEntry(file, title));
		}
		return topics;
	}

	private boolean isInSection(String file) {
		for (String s : sections) {
			if (file.startsWith(s))
				return true;
		}
		return false;
	}

	@Override
	public void generate() throws IOException {
		for (String section : sections) {
			File dir = new File(contentDir, section);
			// Passing the section as the start name gives page names like "tasks/a.xhtml", which
			// are also the output paths.
			processTree(dir, section);
		}
	}

	@Override
	protected Map<String, String> readParameters(File file) {
		Map<String, String> parameters = super.readParameters(file);
		Entry<String, String> previousTopic = null;
		Entry<String, String> nextTopic = null;
		// The page is looked up as folder/file, the same form as the topic paths. With topics a, b
		// and c and this page at b (index 1), previous is a and next is c. A page that is not
		// listed (index -1) gets neither link.
		int index = indexOfTopic(file.getParentFile().getName() + "/" + file.getName());
		if (index >= 1)
			previousTopic = topics.get(index - 1);
		if (index >= 0 && index + 1 < topics.size())
			nextTopic = topics.get(index + 1);
		String linkPattern = "<a href=\"/fileadmin/userguide/%s\" title=\"%s\" onclick=\"return _gaq.push(['_link', this.href])!=0;\">%s</a>";
		String previous = previousTopic == null ? ""
				: String.format(linkPattern, previousTopic.getKey(), previousTopic.getValue(), "Previous Topic");
		String next = nextTopic == null ? ""
				: String.format(linkPattern, nextTopic.getKey(), nextTopic.getValue(), "Next Topic");
		String up = parameters.get(NAVIGATE_UP);
		// A page that defines no up target gets an empty string, so the placeholder is still
		// cleared from the template.
		up = up == null ? "" : String.format(linkPattern, up, "Up", "Up");
		parameters.put(NAVIGATE_UP, up);
		parameters.put(NAVIGATE_PREVIOUS, previous);
		parameters.put(NAVIGATE_NEXT, next);
		String body = parameters.get(BODY);
		// Internal links are made absolute to the page's folder: in tasks, href="x.html" becomes
		// href="fileadmin/userguide/tasks/x.html".
		if (body != null && body.contains("<a class=\"internal-link\" href=\"")) {
			String folder = file.getParentFile().getName();
			String url = "fileadmin/userguide/" + folder + "/";
			parameters.put(BODY, body.replaceAll("<a class=\"internal-link\" href=\"", "<a class=\"internal-link\" href=\"" + url));
		}
		return parameters;
	}

	/**
	 * Returns the last topic whose path equals the name, or -1 when none does.
	 */
	private int indexOfTopic(String name) {
		int index = -1;
		int i = 0;
		for (Entry<String, String> e : topics) {
			if (e.getKey().equals(name))
				index = i;
			i++;
		}
		return index;
	}
	
	@Override
	protected File getOutputDir() {
		return userguideDir;
	}
	
}
