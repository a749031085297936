package com.velmetia.obf.contributions;

/**
 * The contributions of a diagram plug-in to its editors. A diagram editor creates one through
 * createContributionRegistry and hands it out as an adapter; the class diagram plug-in keeps one for
 * its editors.
 */
public class ContributionRegistry {
}
