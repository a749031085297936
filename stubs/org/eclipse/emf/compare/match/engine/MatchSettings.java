// Stand-in for EMF Compare 1.x org.eclipse.emf.compare.match.engine.MatchSettings (the library is not
// served): the options a match engine reads, set from the option map by GenericMatchEngine.updateSettings.
package org.eclipse.emf.compare.match.engine;

public class MatchSettings {

	private boolean distinctMetamodels;

	private boolean ignoreId;

	private boolean ignoreXmiId;

	public boolean isDistinctMetamodels() {
		return distinctMetamodels;
	}

	public void setDistinctMetamodels(boolean distinctMetamodels) {
		this.distinctMetamodels = distinctMetamodels;
	}

	public boolean isIgnoreId() {
		return ignoreId;
	}

	public void setIgnoreId(boolean ignoreId) {
		this.ignoreId = ignoreId;
	}

	public boolean isIgnoreXmiId() {
		return ignoreXmiId;
	}

	public void setIgnoreXmiId(boolean ignoreXmiId) {
		this.ignoreXmiId = ignoreXmiId;
	}
}
