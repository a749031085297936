package com.velmetia.obf.inlining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.inlining.probe.OptimizerProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program and, through OptimizerProbe, checks the optimizers that the oAW
 * reverse provider joins to the parser's template builder and the list alias optimizer's rules.
 */
class TemplateOptimizersIT {

	@TempDir
	Path tmp;

	@Test
	void theProviderJoinsItsOptimizersAndALimitedLoopTakesTheLimit() throws Exception {
		Path workspace = Files.createDirectories(tmp.resolve("workspace"));
		String probeResult = ProbeBundle.run(tmp, workspace, OptimizerProbe.class, "com.velmetia.obf.inlining.probe")[0];
		// a strategy with a handled type goes right after the optimizer of that type
		assertTrue(probeResult.contains("ListAliasOptimizer, ThisReferenceInliner"), probeResult);
		// in 'IF items.isEmpty' the loop over items runs no time: it stays in its place, followed (where
		// the walk goes on after it) by a statement with that limit
		assertTrue(probeResult.contains("loop over items Loop then ExpressionStatement "), probeResult);
		assertTrue(probeResult.contains(", over others Loop then null"), probeResult);
		// a part switch with two parts: the optimizer records two fragments of the template in the
		// program's fragment count provider, which the code generation reads
		assertTrue(probeResult.contains("fragments of fields FragmentCountStore 2"), probeResult);
		// 'IF flag ELSEIF other X' with nothing for flag: an undecided flag keeps the if as it is, as
		// promoting the else-if would write X where flag holds
		assertTrue(probeResult.contains("if flag else if other: term flag, else-ifs 1"), probeResult);
	}
}
