package com.velmetia.umllab.validation;

/**
 * Default concrete subclass of {@code UmlConstraintValidator}.
 */
public final class DefaultUmlConstraintValidator
	extends UmlConstraintValidator
{ }
