package com.velmetia.obf.reverseui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;

import org.junit.jupiter.api.Test;

/**
 * The group nodes of the round-trip file dialog show how many files each group holds, and file
 * nodes keep their own label.
 */
class ReverseLabelProviderTest {

	@Test
	void groupNodesCountTheirFiles() {
		ResourceChangeSet<String> changes = new ResourceChangeSet<String>(true);
		changes.applyChange("A.java", ChangeKind.ADDED_RESOURCES, true);
		changes.applyChange("B.java", ChangeKind.ADDED_RESOURCES, true);
		changes.applyChange("C.java", ChangeKind.REMOVED_RESOURCES, true);
		ReverseLabelProvider labels = new ReverseLabelProvider(changes);

		assertEquals("2 " + ChangeKind.ADDED_RESOURCES, labels.getText(ChangeKind.ADDED_RESOURCES));
		assertEquals("1 " + ChangeKind.REMOVED_RESOURCES, labels.getText(ChangeKind.REMOVED_RESOURCES));
		assertEquals("0 " + ChangeKind.CHANGED_RESOURCES, labels.getText(ChangeKind.CHANGED_RESOURCES));
		assertEquals("A.java", labels.getText("A.java"));
	}
}
