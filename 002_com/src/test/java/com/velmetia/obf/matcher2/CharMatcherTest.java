package com.velmetia.obf.matcher2;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A matcher built on a block set searches with that set after it was serialized and read back.
 */
class CharMatcherTest {

	@Test
	void aMatcherOnABlockSetStillSearchesAfterSerialization() throws Exception {
		ReversePlugin reverse = new ReversePlugin();
		reverse.start(null);
		try {
			CharMatcher matcher = new CharMatcher(new BlockSet(new BlockDefinition[] {new BlockDefinition("<", ">", true)}), '>', false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(matcher);
			}
			CharMatcher copy;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				copy = (CharMatcher) in.readObject();
			}

			// no '>' outside a block in "a<b>c": the state is invalidated
			WalkContext context = WalkContext.create(new Template("t"), ErrorReporter.create());
			context.getOwner().setTemplate(new TextSource("a<b>c"));
			TreeNode node = new TreeNode();
			copy.match(null, node, context);

			assertFalse(node.isReadOnly());
		} finally {
			reverse.stop(null);
		}
	}
}
