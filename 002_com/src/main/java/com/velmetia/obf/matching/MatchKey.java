/*
 * Immutable key made of a class name, a package qualifier, a relative path and a resolved flag.
 * Equality and hashing cover all four fields and accept nulls, so keys that differ only in the
 * flag are distinct map entries.
 */
package com.velmetia.obf.matching;

class MatchKey{
	private final String name;
	private final String qualifier;
	private final String path;
	private final boolean resolved;
	
	public MatchKey(String className, String packageName, String relativePath, boolean resolved)
	{
		super();
		this.name = className;
		this.qualifier = packageName;
		this.path = relativePath;
		this.resolved = resolved;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getQualifier(){
		return this.qualifier;
	}
	
	public String getPath(){
		return this.path;
	}
	
	public boolean isResolved(){
		return this.resolved;
	}
	
	
	/**
	 * Combines the four fields with prime 31, with null fields contributing 0. The flag maps to
	 * 1231 or 1237, the same values Boolean.hashCode uses, so this stays consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((qualifier == null) ? 0 : qualifier.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (resolved ? 1231 : 1237);
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a plain MatchKey.
		if (getClass() != obj.getClass())
			return false;
		MatchKey other = (MatchKey) obj;
		if (qualifier == null)
		{
			if (other.qualifier != null)
				return false;
		} else if (!qualifier.equals(other.qualifier))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (resolved != other.resolved)
			return false;
		if (path == null)
		{
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}
	
	/**
	 * Prints qualifier, name and path separated by semicolons, and null fields as "null". The flag
	 * is left out, so two keys that differ only in it print the same.
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		builder.append(this.qualifier);
		builder.append(";");
		builder.append(this.name);
		builder.append(";");
		builder.append(this.path);
		
		return builder.toString();
	}
}
