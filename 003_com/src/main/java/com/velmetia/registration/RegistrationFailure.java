/*
 * Concrete RegistrationException with only the implicit constructor, so no message or cause.
 */
package com.velmetia.registration;

public class RegistrationFailure extends RegistrationException {

}
