/*
 * A usage event filled through chained setters, each of which returns this. Its eight fields
 * become payload pairs in a fixed order, and version also feeds the product label.
 */
package com.velmetia.obf.umllab;

import java.util.LinkedHashMap;
import java.util.Map;

public class UmlLabUsageEvent extends AbstractUsageEvent {

	private static final long serialVersionUID = 1L;

	private String version;

	private String arch;

	private String product;

	/**
	 * Boolean fields may be left unset and then appear as "null" in the payload.
	 */
	private Boolean firstTime;

	private Boolean firstTimeInWeek;

	private String eclipseVersion;

	private String edition;

	private Boolean trial;

	@Override
	public String eventId() {
		return "UMLLabUsage";
	}

	@Override
	public String productVersion() {
		// If setVersion was never called, this yields "UML Lab/null".
		return "UML Lab/" + this.version;
	}

	public UmlLabUsageEvent setVersion(String version) {
		this.version = version;
		return this;
	}

	public UmlLabUsageEvent setArch(String arch) {
		this.arch = arch;
		return this;
	}

	public UmlLabUsageEvent setProduct(String product) {
		this.product = product;
		return this;
	}

	public UmlLabUsageEvent setFirstTime(Boolean firstTime) {
		this.firstTime = firstTime;
		return this;
	}

	public UmlLabUsageEvent setFirstTimeInWeek(Boolean firstTimeInWeek) {
		this.firstTimeInWeek = firstTimeInWeek;
		return this;
	}

	public UmlLabUsageEvent setEclipseVersion(String eclipseVersion) {
		this.eclipseVersion = eclipseVersion;
		return this;
	}

	public UmlLabUsageEvent setEdition(String edition) {
		this.edition = edition;
		return this;
	}

	public UmlLabUsageEvent setTrial(Boolean trial) {
		this.trial = trial;
		return this;
	}

	@Override
	protected Map<String, String> properties() {
		// LinkedHashMap keeps insertion order, so the payload reads occuredAt, current, arch,
		// product, firsttime and so on. The version is sent under the key "current".
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("current", this.version);
		map.put("arch", this.arch);
		map.put("product", this.product);
		// String.valueOf on an unset Boolean gives "null". Unset String fields stay null here and
		// become "null" when payload encodes them.
		map.put("firsttime", String.valueOf(this.firstTime));
		map.put("firstTimeInWeek", String.valueOf(this.firstTimeInWeek));
		map.put("eclipseVersion", this.eclipseVersion);
		map.put("edition", this.edition);
		map.put("trial", String.valueOf(this.trial));
		return map;
	}

}
