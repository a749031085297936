package com.velmetia.obf.resources;

public class ResourceEntry {

	private final String name;
	private final String language;
	private final String style;
	private final long checksum;
	private final ResourceIndex registry;

	public ResourceEntry(String name, String style, String language, long checksum, ResourceIndex registry) {
		this.name = name;
		this.language = language;
		this.style = style;
		this.checksum = checksum;
		this.registry = registry;
	}

	/**
	 * An empty language or style is left out together with its delimiter. For example, name
	 * "a.xml", style "" and language "java" give "java/a.xml".
	 */
	public String getPath() {
		final StringBuilder builder = new StringBuilder();
		builder.append(language);
		if (language.length() > 0) builder.append(ResourceIndex.DELIMITER);
		builder.append(style);
		if (style.length() > 0) builder.append(ResourceIndex.DELIMITER);
		builder.append(name);
		return builder.toString();
	}

	/**
	 * Returns the suffix of the resource (i.e., the sequence after the last
	 * period)
	 *
	 * @return the suffix - null if the name has no period
	 */
	public String getSuffix() {
		// Only the last period counts: "x.tar.gz" gives "gz", and "file." gives an empty string.
		int pos = name.lastIndexOf('.');
		if (pos != -1)
			return name.substring(pos + 1);
		return null;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @return the checksum
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * @return the index this entry belongs to
	 */
	public ResourceIndex getRegistry() {
		return registry;
	}
}
