/*
 * Holds a policy list for subclasses. A null list becomes an empty list, and any other list is
 * wrapped as a read-only view, so later changes to the caller's list still show through.
 */
package com.velmetia.licensing.license;

import java.util.Collections;
import java.util.List;

import com.velmetia.licensing.policy.Policy;

abstract class AbstractLicense implements PolicyHolder {
    private final List<Policy> policies;

    protected AbstractLicense(List<Policy> policies) {
        if (policies == null) {
            this.policies = Collections.emptyList();
        } else {
            this.policies = Collections.unmodifiableList(policies);
        }
    }

    @Override
    public List<Policy> getPolicies() {
        return policies;
    }
}
