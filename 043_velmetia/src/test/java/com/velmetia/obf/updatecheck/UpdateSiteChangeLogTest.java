package com.velmetia.obf.updatecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

import com.velmetia.obf.changelog.VersionInfo;

/**
 * The update check (J28) reads the change log named by the change-log URL property, here a local
 * file, so no update site is asked.
 */
class UpdateSiteChangeLogTest {
	@TempDir
	Path dir;

	@AfterEach
	void clearProperty() {
		System.clearProperty(UpdateSiteChangeLog.CHANGE_LOG_URL_PROPERTY);
	}

	private List<VersionInfo> readChangeLog(String xml) throws IOException {
		Path changeLog = dir.resolve("changelog.xml");
		Files.write(changeLog, xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty(UpdateSiteChangeLog.CHANGE_LOG_URL_PROPERTY, changeLog.toUri().toString());
		return new UpdateSiteChangeLog(Version.parseVersion("2.0.0"), Version.emptyVersion, null, true, false)
				.getChangeLog();
	}

	@Test
	void readsReleasesAndChangesFromTheLocalChangeLog() throws IOException {
		List<VersionInfo> releases = readChangeLog("<changelog>"
				+ "<release version=\"v2.1.0\" link=\"notes/2.1.html\"><change>New wizard</change><change>Faster layout</change></release>"
				+ "<release version=\"2.0.0\"><change>First release</change></release>"
				+ "</changelog>");

		assertEquals(2, releases.size());
		assertEquals("v2.1.0", releases.get(0).getVersion());
		assertEquals("notes/2.1.html", releases.get(0).getLink());
		assertEquals(2, releases.get(0).getChanges().size());
		assertEquals("Faster layout", releases.get(0).getChanges().get(1).getDescription());
		assertEquals("2.0.0", releases.get(1).getVersion());
		assertNull(releases.get(1).getLink());
	}

	@Test
	void keepsTheReleasesBeforeAFaultInTheChangeLog() throws IOException {
		List<VersionInfo> releases = readChangeLog("<changelog>"
				+ "<release version=\"2.1.0\"><change>New wizard</change></release>"
				+ "<release><change>no version</change></release>"
				+ "<release version=\"1.0.0\"><change>Old</change></release>"
				+ "</changelog>");

		assertEquals(1, releases.size());
		assertEquals("2.1.0", releases.get(0).getVersion());
	}
}
