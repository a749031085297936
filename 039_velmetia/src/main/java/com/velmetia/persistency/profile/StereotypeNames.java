/*
 * Constants for the Persistency profile. Stereotype names are built as the profile name, then
 * "::", then the stereotype name, for example Persistency::Table. The plain strings such as
 * "label" or "columns" carry no prefix and name attributes within those stereotypes.
 */
package com.velmetia.persistency.profile;

public interface StereotypeNames {

	public static final String PROFILE_NAME = "Persistency";

	/**
	 * The shown Utility looks up this stereotype on constraints to find primary keys and their
	 * supporting constraints.
	 */
	public static final String PRIMARYKEY = PROFILE_NAME + "::" + "PrimaryKey";

	public static final String UNIQUE_CONSTRAINT = PROFILE_NAME + "::" + "UniqueConstraint";

	public static final String TABLE = PROFILE_NAME + "::" + "Table";

	public static final String JPA1_STYLED_ELEMENT = PROFILE_NAME + "::" + "JPA1StyledElement";
	public static final String JPA2_STYLED_ELEMENT = PROFILE_NAME + "::" + "JPA2StyledElement";

	/**
	 * The "::" separator sits inside the literal here, giving the same qualified form as the other
	 * names.
	 */
	public static final String PRIMARY_KEY_JOIN_COLUMN = PROFILE_NAME
			+ "::PrimaryKeyJoinColumn";
	/**
	 * Several of these attribute names share a value across stereotypes, such as "label" for join
	 * columns, primary key join columns and columns.
	 */
	public static final String PRIMARY_KEY_JOIN_REFERENCED_PROPERTY = "referencedProperty";
	public static final String PRIMARY_KEY_JOIN_LABEL = "label";
	public static final String PRIMARY_KEY_JOIN_COLUMNS = PROFILE_NAME
			+ "::PrimaryKeyJoinColumns";
	public static final String PRIMARY_KEY_JOIN_COLUMNS_ATTRIBUTE = "columns";

	public static final String JOIN_COLUMN = PROFILE_NAME + "::JoinColumn";
	public static final String JOIN_REFERENCED_PROPERTY = "referencedProperty";
	public static final String JOIN_LABEL = "label";
	
	public static final String JOIN_COLUMNS = PROFILE_NAME + "::JoinColumns";
	public static final String JOIN_COLUMNS_ATTRIBUTE = "columns";
	
	public static final String OVERRIDES = PROFILE_NAME + "::" + "Overrides";
	public static final String OVERRIDES_ATTRIBUTE = "overrides";
	public static final String OVERRIDE = PROFILE_NAME + "::" + "Override";
	public static final String ANCHOR = "anchor";
	public static final String OVERRIDDEN = "overridden";
	
	/**
	 * Holds the same value as UNIQUE_CONSTRAINT, Persistency::UniqueConstraint, so either constant
	 * names that stereotype.
	 */
	public static final String UNIQUE_CONSTRAINT_STEREOTYPE = PROFILE_NAME + "::"+"UniqueConstraint";
	public static final String CONSTRAINS = "constrains";
	public static final String FALLBACK = "fallback";

	public static final String COLUMN = PROFILE_NAME + "::"+"Column";
	public static final String COLUMN_LABEL = "label";
	
	public static final String FIELD = PROFILE_NAME + "::Field";

}
