package com.velmetia.obf.profile;

/**
 * Contains paths and identifiers to access code generation profiles.
 *
 */
public interface ProfileConstants {

	/*
	 * URI prefix for UML profiles
	 */
	String PROFILE_URI_PREFIX = "pathmap://UMLLAB_PROFILES/";

	/*
	 * Name of the UMLLab profile
	 */
	String PROFILE_NAME = "UMLLabProfile";

	/*
	 * Name of the file that contains the UMLLab profile
	 */
	String PROFILE_FILE = PROFILE_NAME + ".profile.uml";

	/*
	 * Identifiers of the UMLLabProfile::TypeParameterDeclaration stereotype
	 */
	String TYPE_PARAMETER_DECLARATION = PROFILE_NAME + "::TypeParameterDeclaration";

	/*
	 * Identifiers of the UMLLabProfile::Generics stereotype
	 */
	String GENERICS = PROFILE_NAME + "::Generics";

	/*
	 * Identifiers of the UMLLabProfile::Annotations stereotype
	 */
	String ANNOTATIONS_ELEMENT = PROFILE_NAME + "::Annotations";

	/**
	 * Identifiers of the UMLLabProfile::Annotations stereotype for Elements
	 *
	 * The annotations are stored in this property
	 */
	String ANNOTATIONS_KEY = "annotations";


	/*
	 * Identifiers of the UMLLabProfile::Annotation stereotype
	 */
	String ANNOTATION = PROFILE_NAME + "::Annotation";

	/*
	 * Identifiers of the UMLLabProfile::AnnotationParameter stereotype
	 */
	String ANNOTATION_PARAMETER = PROFILE_NAME + "::AnnotationParameter";

	/**
	 * Identifiers of the UMLLabProfile::MemberFragmentTuple stereotype
	 */
	String MEMBER_FRAGMENT_TUPLE = PROFILE_NAME + "::MemberFragmentTuple";

	/**
	 * Identifiers of the UMLLabProfile::Reference stereotype
	 */
	String REFERENCE = PROFILE_NAME + "::Reference";

	/**
	 * Identifiers of the UMLLabProfile::EmptyStatement stereotype.
	 */
	String EMPTY_STATEMENT = PROFILE_NAME + "::EmptyStatement";

	/**
	 * Identifiers of the UMLLabProfile::Patch stereotype.
	 */
	String PATCH = PROFILE_NAME + "::Patch";

	/**
	 * Identifiers of the UMLLabProfile::Import stereotype.
	 */
	String IMPORT = PROFILE_NAME + "::Import";

	/**
	 * Identifiers of the UMLLabProfile::MultiDeclaration stereotype.
	 */
	String MULTI_DECLARATION = PROFILE_NAME + "::MultiDeclaration";

	/**
	 * Identifiers of the UMLLabProfile::EnumExtension stereotype.
	 */
	String ENUM_EXTENSION = PROFILE_NAME + "::EnumExtension";

}
