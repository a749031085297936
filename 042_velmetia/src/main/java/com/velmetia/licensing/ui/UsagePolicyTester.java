/*
 * Decides the "usagePolicy" property in Eclipse core expressions by checking license scopes
 * against the shared LicenseManager. The expected value is one scope name, an OR list joined by
 * "|", or an AND list joined by "+". A value that mixes both operators throws. Any other property,
 * or a non-String expected value, passes.
 */
package com.velmetia.licensing.ui;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import org.eclipse.core.expressions.PropertyTester;

public class UsagePolicyTester extends PropertyTester {
	
	private static final String OR_OPERATOR = "|";
	private static final String AND_OPERATOR = "+";
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if("usagePolicy".equals(property) && expectedValue instanceof String) {
			String policySettings = (String) expectedValue;
			boolean is_or =  policySettings.contains(OR_OPERATOR);
			boolean is_and = policySettings.contains(AND_OPERATOR);
			if (is_or && is_and) {
				throw new RuntimeException("Unsupported UsagePolicy: UsagePolicies must not contain '+' and '|' simultanously: "+policySettings);
			} else if (is_or) {
				boolean result = false;
				// String.split takes a regex, so the operator is escaped with a backslash; "A | B"
				// splits into "A " and " B", which trim() turns into scope names.
				for (String feature : policySettings.split("\\"+OR_OPERATOR)) {
					// The non-short-circuit |= checks every listed scope even after one has
					// already matched.
					result |= isAllowed(feature.trim());
				}
				return result; 
			} else if (is_and) {
				boolean result = true;
				for (String feature : policySettings.split("\\"+AND_OPERATOR)) {
					result &= isAllowed(feature.trim());
				}
				return result;
				} 
				else {
				return isAllowed(policySettings.trim());
			}
		}
		// Properties other than usagePolicy are not restricted by this tester.
		return true;
	}
	private boolean isAllowed(String feature) {
		LicenseManager registry =  UmlLabPlugin.getInstance().getSharedState();
		// Enum valueOf throws IllegalArgumentException for any name that is not a LicenseScope
		// constant, including the empty piece produced by "A||B".
		return registry.isLicensed(LicenseScope.valueOf(feature));
	}

}
