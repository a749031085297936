/*
 * Answers the usagePolicy property test from Eclipse expressions by asking the shared license
 * manager which license scopes are licensed. The expected value is one scope name, names joined by
 * '|' (any one licensed suffices) or names joined by '+' (all must be licensed). Other properties
 * and non-string values pass.
 */
package com.velmetia.umllab.ui.licensing;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseScope;

import org.eclipse.core.expressions.PropertyTester;

/**
 * PropertyTester which evaluates the UsagePolicy defined via eclipse expressions.
 */
public class UsagePolicyTester extends PropertyTester {
	
	private static final String AND = "+";

	private static final String OR = "|";
	
	/*
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if ("usagePolicy".equals(property) && (expectedValue instanceof String)) {
			String policyString = (String)expectedValue;
			
			boolean containsOr = policyString.contains(OR);
			boolean containsAnd = policyString.contains(AND);
			
			// Mixed operators have no precedence defined here, so such an expression fails with an
			// exception rather than being evaluated.
			if (containsOr && containsAnd) {
				throw new RuntimeException("Unsupported UsagePolicy: UsagePolicies must not contain '+' and '|' simultanously: " + policyString);
			}
			
			boolean allowed = false;
			if (containsOr) { 
				// split takes a regular expression in which '|' and '+' are operators, hence the
				// backslash. For 'A | B', each trimmed name is checked and one licensed scope is
				// enough.
				for (String policyName : policyString.split("\\" + OR)) {
					LicenseScope policy = LicenseScope.valueOf(policyName.trim());
					allowed |= UmlLabPlugin.getInstance().getSharedState().isLicensed(policy);
				}
			} else if (containsAnd) {
				// Starts true so any unlicensed scope clears it. For 'A+B' with only A licensed:
				// true, still true after A, false after B.
				allowed = true;
				for (String policyName : policyString.split("\\" + AND)) {
					LicenseScope policy = LicenseScope.valueOf(policyName.trim());
					allowed &= UmlLabPlugin.getInstance().getSharedState().isLicensed(policy);
				}
			} else {
				LicenseScope policy = LicenseScope.valueOf(policyString.trim());
				allowed = UmlLabPlugin.getInstance().getSharedState().isLicensed(policy);
			}
			return allowed;
		} else {
			return true;
		}
	}
}
