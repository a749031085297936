/*
 * Collects string constants shared by the persistency code: profile-qualified stereotype names,
 * the profile's namespace URI and a UI package name.
 */
package com.velmetia.obf.persistency;

public final class PersistencyConstants {

	public static final String UI_PACKAGE_NAME = "com.velmetia.umllab.persistency.ui";
	public static final String PRIMARY_KEY_STEREOTYPE = "Persistency::PrimaryKey";
	public static final String UNIQUE_CONSTRAINT_STEREOTYPE = "Persistency::UniqueConstraint";
	public static final String TABLE_STEREOTYPE = "Persistency::Table";
	/**
	 * ReferenceLookup accepts a feature only if its package has exactly this nsURI.
	 */
	public static final String NS_URI = "http:///schemas/Persistency/NS/0";
	public static final String JOIN_COLUMNS_STEREOTYPE = "Persistency::JoinColumns";
	public static final String COLUMN_STEREOTYPE = "Persistency::Column";

}
