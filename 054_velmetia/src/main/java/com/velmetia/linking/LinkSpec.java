/*
 * Holds both sides of a link as plain type, path and fragment values before any LinkTuple exists.
 * validate checks that each side is complete, and toString renders the pair as one specification
 * string.
 */
package com.velmetia.linking;

/**
 * User transferable tuple that represents a tuple before creating a LinkTuple.
 */
public class LinkSpec {
	
	/**
	 * Fragments are optional and may be null or empty; types and non-empty paths are required by
	 * validate.
	 */
	private String sourcePath;
	private String sourceFragment;
	private ElementType sourceType;
	private String targetPath;
	private String targetFragment;
	private ElementType targetType;

	/**
	 * Both sides are checked the same way, and a fragment is never required.
	 */
	public boolean validate() {
		if (sourceType == null || sourcePath == null || sourcePath.length() <= 0)
			return false;
		if (targetType == null || targetPath == null || targetPath.length() <= 0)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Renders "type#path[#fragment]§type#path[#fragment]", omitting empty fragments; for
		// example Source, "/p/A.java", "3,9" to Model, "/p/m.uml" gives
		// "Source#/p/A.java#3,9§Model#/p/m.uml". A null type throws NullPointerException, so call
		// this only after validate succeeds.
		StringBuilder builder = new StringBuilder();
		builder.append(sourceType.getValue());
		builder.append(LinkConstants.SEPARATOR);
		builder.append(sourcePath);
		if (sourceFragment != null && sourceFragment.length() > 0) {
			builder.append(LinkConstants.SEPARATOR);
			builder.append(sourceFragment);
		}
		builder.append(LinkConstants.SECTION_SIGN);
		builder.append(targetType.getValue());
		builder.append(LinkConstants.SEPARATOR);
		builder.append(targetPath);
		if (targetFragment != null && targetFragment.length() > 0) {
			builder.append(LinkConstants.SEPARATOR);
			builder.append(targetFragment);
		}
		return builder.toString();
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getSourceFragment() {
		return sourceFragment;
	}

	public void setSourceFragment(String sourceFragment) {
		this.sourceFragment = sourceFragment;
	}

	public ElementType getSourceType() {
		return sourceType;
	}

	public void setSourceType(ElementType sourceType) {
		this.sourceType = sourceType;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getTargetFragment() {
		return targetFragment;
	}

	public void setTargetFragment(String targetFragment) {
		this.targetFragment = targetFragment;
	}

	public ElementType getTargetType() {
		return targetType;
	}

	public void setTargetType(ElementType targetType) {
		this.targetType = targetType;
	}

}
