/*
 * Records one occurrence of code in a file for a target language at an offset, with an optional
 * ParseDetails description for display. Offset, code and description can change after
 * construction. Equality and hashing cover file, language, offset and code, but not the
 * description.
 */
package com.velmetia.language;

import com.velmetia.obf.elements.ParseDetails;

import org.eclipse.core.resources.IFile;

public class Usage {

    private final TargetLanguage language;
    private final IFile file;
    /**
     * offset and code are mutable yet take part in hashCode, so changing them while the object
     * sits in a hash-based collection leaves it under its old hash.
     */
    private int offset;
    private String code;

    /** An optional description to be used for user representation. */
    private ParseDetails description;

    public Usage(IFile file, TargetLanguage language, int offset, String code) {
        super();
        this.file = file;
        this.language = language;
        this.offset = offset;
        this.code = code;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(ParseDetails description) {
        this.description = description;
    }

    public ParseDetails getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        // TargetLanguage does not override equals or hashCode, so two usages are equal only when
        // they refer to the same language instance.
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + offset;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Usage other = (Usage) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (language == null) {
            if (other.language != null)
                return false;
        } else if (!language.equals(other.language))
            return false;
        if (offset != other.offset)
            return false;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Requires a non-null file, unlike equals and hashCode.
        result.append("in '").append(file.getName()).append("' @").append(offset).append(" (code: '").append(code).append("')");
        if (description != null) {
            // The cast picks append(Object), and the description text is appended directly after
            // the closing parenthesis with no separator.
            result.append((Object) description.getText());
        }
        return result.toString();
    }

}
