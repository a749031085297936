/*
 * Wraps a file statement so that evaluating it records a later insertion instead of writing
 * output. It takes the output's current file and that file's buffer length, and stores a
 * DeferredInsertion for them in a map keyed by file handle, held as a global variable of the
 * output. Analysis goes straight to the wrapped statement.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xtend.expression.AnalysationIssue;

/**
 * @see DeferredInsertion
 */
public class DeferStoreStatement extends Statement {

	/**
	 * Name of the global variable that maps file handles to their
	 * {@link DeferredInsertion} lists
	 */
	public static final String POSITIONS_VAR = "__positions";

	private final FileStatement statement;

	public FileStatement getStatement() {
		return statement;
	}

	public DeferStoreStatement(final FileStatement statement) {
		this.statement = statement;
	}

	protected void analyzeInternal(final XpandExecutionContext ctx,
			final Set<AnalysationIssue> issues) {
		statement.analyzeInternal(ctx, issues);
	}

	protected void evaluateInternal(final XpandExecutionContext ctx) {
		final WhitespacePreservingOutput whiteSpaceOutput = (WhitespacePreservingOutput) ctx
				.getOutput();
		final FileHandle h = whiteSpaceOutput.current();
		// The buffer length is the later insertion offset: a buffer of 40 characters gives offset
		// 40.
		final int bufferLength = h.getBuffer().length();
		@SuppressWarnings("unchecked")
		Map<FileHandle, List<DeferredInsertion>> fh2pos = (Map<FileHandle, List<DeferredInsertion>>) whiteSpaceOutput
				.getGlobalVar(POSITIONS_VAR);
		// The map is created on the first deferral, and later calls reuse the stored map.
		if (fh2pos == null) {
			fh2pos = new LinkedHashMap<FileHandle, List<DeferredInsertion>>();
			whiteSpaceOutput.storeGlobalVar(POSITIONS_VAR, fh2pos);
		}
		List<DeferredInsertion> pos = fh2pos.get(h);
		if (pos == null) {
			pos = new ArrayList<DeferredInsertion>();
			fh2pos.put(h, pos);
		}
		// Adding at index 0 keeps each file's list newest first.
		pos.add(0, new DeferredInsertion(this, bufferLength, ctx));
	}

	@Override
	public String toString() {
		return "DEFER " + getStatement().getTargetFileName();
	}
}
