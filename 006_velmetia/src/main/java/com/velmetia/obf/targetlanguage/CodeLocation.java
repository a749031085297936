/*
 * Records one spot in a workspace file where code of a given target language was found: the file,
 * a character offset, the source text at that offset, and optionally a parsed element attached
 * later through setElement. Equality and hashing use file, language, offset and source only, so
 * two locations with the same text at the same offset are equal even when their attached elements
 * differ. Offset and source can be changed after construction, which alters the hash code, so they
 * must not be changed while the instance is a key in a hash-based collection.
 */
package com.velmetia.obf.targetlanguage;

import com.velmetia.obf.elements.ParseDetails;

import org.eclipse.core.resources.IFile;

public class CodeLocation {

	private final TargetLanguage language;
	private final IFile file;
	private int offset;
	private String source;
	/**
	 * Not set by the constructor, so it stays null until setElement is called.
	 */
	private ParseDetails element;

	public CodeLocation(IFile file, TargetLanguage language, int offset, String source) {
		this.file = file;
		this.language = language;
		this.offset = offset;
		this.source = source;
	}

	public TargetLanguage getLanguage() {
		return language;
	}

	public IFile getFile() {
		return file;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setElement(ParseDetails element) {
		this.element = element;
	}

	public ParseDetails getElement() {
		return element;
	}

	@Override
	public int hashCode() {
		// Combines the four fields that equals compares, with 31 as multiplier; a null field
		// contributes 0, matching the null handling in equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((language == null) ? 0 : language.hashCode());
		result = prime * result + offset;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals a plain CodeLocation.
		if (getClass() != obj.getClass()) return false;
		CodeLocation other = (CodeLocation) obj;
		if (file == null) {
			if (other.file != null) return false;
		} else if (!file.equals(other.file)) return false;
		if (language == null) {
			if (other.language != null) return false;
		} else if (!language.equals(other.language)) return false;
		if (offset != other.offset) return false;
		if (source == null) {
			if (other.source != null) return false;
		} else if (!source.equals(other.source)) return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("in '");
		// Unlike equals and hashCode, toString needs a non-null file.
		sb.append(file.getName());
		sb.append("' @");
		sb.append(offset);
		sb.append(" (code: '");
		sb.append(source);
		sb.append("')");
		// The element's value is appended right after the closing parenthesis, with no separator.
		if (element != null)
			sb.append(element.getValue());

		return sb.toString();
	}
}
