/*
 * Single-method interface for anything that exposes a list of policies.
 */
package com.velmetia.licensing.license;

import java.util.List;

import com.velmetia.licensing.policy.Policy;

public interface PolicyHolder {

    List<Policy> getPolicies();

}
