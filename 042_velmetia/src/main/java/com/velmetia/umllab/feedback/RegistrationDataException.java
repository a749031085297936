/*
 * Concrete registration exception with only the implicit no-argument constructor.
 */
package com.velmetia.umllab.feedback;

public class RegistrationDataException extends RegistrationException {

}
