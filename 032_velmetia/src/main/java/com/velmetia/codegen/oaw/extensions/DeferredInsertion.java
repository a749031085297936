/*
 * Holds a deferred file statement, its recorded buffer offset and its execution context, and later
 * splices the statement's code into the current output file. Evaluation runs the statement and
 * reads the code and its element regions from a global variable named by the target file. It then
 * splits the file's region list at the offset, shifts later regions and inserts the text.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.Iterator;
import java.util.List;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xtend.expression.EvaluationException;

import com.velmetia.codegen.observed.Range;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.TypedElementRange;

/**
 * Code of a deferred file statement that is inserted at a recorded buffer
 * position.
 */
public class DeferredInsertion {

	private final DeferStoreStatement statement;

	/**
	 * Character offset in the file buffer where the code goes.
	 */
	private final int index;

	private final XpandExecutionContext context;

	private boolean done;

	public DeferStoreStatement getDeferStatement() {
		return statement;
	}

	public DeferredInsertion(final DeferStoreStatement statement,
			final int index, final XpandExecutionContext ctx) {
		this.statement = statement;
		this.index = index;
		this.context = ctx;
	}

	/**
	 * Inserts the deferred code into the buffer of the current file and
	 * updates the output regions
	 */
	protected void evaluate() {
		final FileStatement fileStatement = statement.getStatement();
		final WhitespacePreservingOutput whiteSpaceOutput = (WhitespacePreservingOutput) context
				.getOutput();
		// The wrapped statement runs before its result is read back from the global variable
		// below.
		fileStatement.evaluateInternal(context);

		final Object key = fileStatement.getTargetFileName()
				.evaluate(context);
		if (key == null) {
			throw new EvaluationException("Nullevaluation",
					fileStatement.getTargetFileName(), context);
		}

		final FileCodeResult value = (FileCodeResult) whiteSpaceOutput
				.getGlobalVar(key.toString());
		final String code = value.getCode();
		final FileHandle fileHandle = whiteSpaceOutput.current();
		final List<ElementRange> positions = whiteSpaceOutput
				.getPositions(fileHandle);

		final List<ElementRange> deferredRegions = value.getFileChanges();
		// Regions are adjusted only for non-empty code; empty code skips straight to the buffer
		// insert.
		final int shift = code.length();
		if (shift > 0) {
			int i = 1;
			ElementRange insertPointRegion = null, prev = null, leftover = null;
			// find out which region should be split; the last region if none
			// reaches the insertion index.
			final Iterator<ElementRange> it = positions.iterator();
			// i ends one past the region reaching the offset: with regions ending at 10, 20, 30
			// and index 15, it stops on the second with i = 2.
			while (it.hasNext()
					&& (insertPointRegion = it.next()).getEnd() < index) {
				++i;
			}
			// split into two parts
			if ((insertPointRegion == null)
					|| (insertPointRegion.getEnd() < index)) {
				// Appending at the end also covers an empty region list.
				i = positions.size();
			} else if (insertPointRegion.getEnd() != index) {
				// A region ending past the offset is cut there: [5,20] with index 15 and 4
				// characters of code keeps [5,15] and leaves [19,24] as leftover.
				if (insertPointRegion instanceof TypedElementRange) {
					final TypedElementRange tr = (TypedElementRange) insertPointRegion;
					leftover = new TypedElementRange(index + shift,
							insertPointRegion.getEnd() + shift,
							insertPointRegion.getElement(),
							tr.getKey(), tr.getDescriptor());
				} else {
					leftover = new ElementRange(index + shift, insertPointRegion
							.getEnd()
							+ shift, insertPointRegion.getElement());
				}
				insertPointRegion.setEnd(index);
			}
			// shift the following regions
			while (it.hasNext()) {
				// The iterator already sits past the split region, so only regions after it move
				// by the code length.
				it.next().move(shift);
			}
			// insert the deferred regions; the first one is merged into the
			// split region if both belong to the same element
			boolean first = true;
			// Deferred regions are relative to the start of the deferred code, so each is moved by
			// index before it is inserted.
			for (final ElementRange r : deferredRegions) {
				if (first) {
					first = false;
					if ((insertPointRegion != null)
							&& (insertPointRegion.getElement() == r
									.getElement())) {
						prev = insertPointRegion;
						insertPointRegion.setEnd(r.getEnd() + index);
						continue;
					}
				}
				prev = r;
				r.move(index);
				positions.add(i++, r);
			}
			// The leftover goes after the inserted regions, or extends the last one when both
			// share the element.
			if (leftover != null) {
				if ((prev == null) || (leftover.getElement() != prev
						.getElement())) {
					positions.add(i, leftover);
				} else {
					prev.setEnd(leftover.getEnd());
				}
			}
			// update the change tracking outlet
			final Outlet outlet = fileHandle.getOutlet();
			if (outlet instanceof MergingOutlet) {
				final MergingOutlet ns = (MergingOutlet) outlet;
				final List<Range> changes = ns.getPendingEdits(fileHandle);
				if (!changes.isEmpty()) {
					changes.get(0).setEnd(
							changes.get(0).getEnd() + shift);
				}
			}
		}
		// remove positions and insert code into the buffer
		whiteSpaceOutput.removePositionsFor(deferredRegions);
		final StringBuilder buffer = (StringBuilder) fileHandle.getBuffer();
		buffer.insert(index, code);

		done = true;
	}

	public boolean isDone() {
		return done;
	}

	private String cachedFileName;

	/**
	 * The name is evaluated once and cached; a null result or a missing statement or expression is
	 * not cached, so those cases are retried on each call.
	 */
	public String getTargetFileName() {
		if (cachedFileName == null) {
			final DeferStoreStatement deferStoreStatement = getDeferStatement();
			if (deferStoreStatement == null) {
				return null;
			}
			final FileStatement fileStatement = deferStoreStatement
					.getStatement();
			if (fileStatement == null) {
				return null;
			}
			final Expression targetFileExpression = fileStatement
					.getTargetFileName();
			if (targetFileExpression == null) {
				return null;
			}
			cachedFileName = (String) targetFileExpression.evaluate(context);
		}
		return cachedFileName;
	}

}
