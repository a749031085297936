/*
 * Immutable value that pins a declaration to a file and an offset. Equality and hashing use both
 * fields, so it can serve as the key of the usages map that UsagesProvider.collectUsages receives.
 */
package com.velmetia.language;

import org.eclipse.core.resources.IFile;

public class Declaration {

    private final IFile file;
    private final int offset;

    public Declaration(IFile file, int offset) {
        super();
        this.file = file;
        this.offset = offset;
    }

    /**
     * @return The file this declaration is in.
     */
    public IFile getFile() {
        return file;
    }

    /**
     * @return The offset within the file.
     */
    public int getOffset() {
        return offset;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null file hashes as 0, which matches equals treating two null files as equal.
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + offset;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain Declaration.
        if (getClass() != obj.getClass())
            return false;
        Declaration other = (Declaration) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (offset != other.offset)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Unlike equals and hashCode, this dereferences file, so it needs a non-null file.
        result.append("Declaration in ").append(file.getName()).append(" @").append(offset);
        return result.toString();
    }
}
