package com.velmetia.codegen.oaw.extensions;

import java.util.Iterator;
import java.util.List;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xtend.expression.EvaluationException;

import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.codegen.observed.Range;
import com.velmetia.codegen.observed.TypedElementRange;

/**
 * Helper class for DeferStoreStatement to write out the result of evaluating the deferred content
 * at the position stored by the DeferStoreStatement.
 */
public class DeferredStatementEntry {
	private final DeferStoreStatement statement;
	private final int position;
	private final XpandExecutionContext context;
	private boolean written;
	private String targetFileName;

	public DeferStoreStatement getStatement() {
		return statement;
	}

	public DeferredStatementEntry(
			DeferStoreStatement deferInsertPropertyEvaluatorStatement,
			int position, XpandExecutionContext ctx) {
		super();
		this.statement = deferInsertPropertyEvaluatorStatement;
		this.position = position;
		this.context = ctx;
	}

	/**
	 * Evaluates the deferred FILE statement, then inserts its text at the stored position and
	 * moves the current buffer's ranges to match.
	 */
	protected void writeDeferred() {
		//write out the range to the right place in the right buffer
		FileStatement actualFileStmt = statement.getStatement();
		WhitespacePreservingOutput out=(WhitespacePreservingOutput)context.getOutput();
		
		// Must run first, since the FileCodeResult is read from the output attribute named after the
		// evaluated file name.
		actualFileStmt.evaluateInternal(context);
		final Object fileName = actualFileStmt.getTargetFileName().evaluate(context);
		if (fileName == null) {
			throw new EvaluationException("Null" + "evaluation", actualFileStmt.getTargetFileName(),
					context);
		}
		//from the context as in evaluateInternal of FileStatement
		
		FileCodeResult file = (FileCodeResult) out.getGlobalVar(
				fileName.toString());
		
		String content = file.getCode();
		FileHandle currentHandle=out.current();
		List positions=out.getPositions(currentHandle);
		List bodyRanges=file.getFileChanges();
		
		int contentSize = content.length();
		if (contentSize > 0) {
			int currentInsertedPosition = position;
			int positionToAddAt = 1;
			ElementRange lastAddedBodyRange = null;
			ElementRange prevBodyRange = null;
			ElementRange postRange = null;
			Iterator posIt = positions.iterator();
			// Finds the first range ending at or after the insertion point. With ends 5, 12 and 20
			// and position 10, it stops at the range ending at 12 with positionToAddAt 2.
			while (posIt.hasNext()) {
				//adapt any start locations after this position
				ElementRange current = (ElementRange) posIt
						.next();
				prevBodyRange = current;
				//the entries after (or at, depending on the order) this position need to know they must move
				if (current.getEnd() >= currentInsertedPosition) {
					break;
				}
				positionToAddAt++;
			}
			// The range list must not be empty here. A range spanning the insertion point is
			// split: [8,12) with position 10 and 4 characters becomes [8,10) and a post range
			// [14,16).
			if (prevBodyRange.getEnd() != currentInsertedPosition) {
				//need extra entry
				if (prevBodyRange instanceof TypedElementRange)
					postRange = new TypedElementRange(
							currentInsertedPosition + contentSize,
							prevBodyRange.getEnd()
									+ contentSize, prevBodyRange
									.getElement(),((TypedElementRange)prevBodyRange).getKey(),((TypedElementRange)prevBodyRange).getDescriptor());
				else
					postRange = new ElementRange(
						currentInsertedPosition + contentSize,
						prevBodyRange.getEnd()
								+ contentSize, prevBodyRange
								.getElement());
				prevBodyRange.setEnd(currentInsertedPosition);
			}
			// Every range after the split point moves by the inserted length.
			while (posIt.hasNext()) {
				ElementRange current = (ElementRange) posIt
						.next();
				//beyond the point of insertion, all subsequent edits must move
				current.move(contentSize);
			}
			
			boolean handled = true;
			for (Iterator it = bodyRanges.iterator(); it.hasNext();) {
				ElementRange mi = (ElementRange) it
						.next();
				
				// Only the first inserted range may merge into the split range, and only when both
				// have the same origin.
				if (handled) {
					handled = false;
					//if adjacent
					if (prevBodyRange != null && prevBodyRange.getElement() == mi.getElement()) {
						//merge insert
						lastAddedBodyRange  = prevBodyRange;
						prevBodyRange.setEnd(mi.getEnd() + currentInsertedPosition);
						continue;
					}
				}
				lastAddedBodyRange = mi;
				// The file's body ranges are relative to its content, and adding the insertion
				// position turns them into buffer positions.
				mi.move(currentInsertedPosition);
				positions.add(positionToAddAt++, mi);
			}
			if (postRange != null) {
				// The tail of the split range is merged into the last inserted range when both
				// have the same origin.
				if (lastAddedBodyRange != null && postRange.getElement() == lastAddedBodyRange.getElement()) {
					//merge postrange into the last added body range
					lastAddedBodyRange .setEnd(postRange.getEnd());
				}
				else
					positions.add(positionToAddAt, postRange);
			}
			
			
			Outlet outlet = currentHandle.getOutlet();
			if (outlet instanceof MergingOutlet) {
				MergingOutlet merger = (MergingOutlet) outlet;
				//PREPEND to merge edits
				List pendingEdits = merger.getPendingEdits(currentHandle);
				// Only the first pending edit is widened by the inserted length.
				if (!pendingEdits.isEmpty()) {
					Range mergeStartLoc=(Range) pendingEdits.get(0);
					mergeStartLoc.setEnd(mergeStartLoc.getEnd() + contentSize);
				}
			}
		}
		// The buffer text is inserted only after all ranges are adjusted. An empty content inserts
		// nothing and leaves the ranges as they were.
		out.removePositionsFor(bodyRanges);
		((StringBuilder) currentHandle.getBuffer()).insert(position, content);
		
		this.written = true;
		
	}

	public boolean isWritten() {
		return this.written;
	}

	public String getTargetFileName() {
		// The name is evaluated once and then kept. While any link is missing, null is answered
		// and evaluation is tried again on the next call.
		if (targetFileName == null) {
			DeferStoreStatement stmt = getStatement();
			if (stmt == null) return null;
			FileStatement fileStatement = stmt.getStatement();
			if (fileStatement == null) return null;
			Expression targetExpression = fileStatement.getTargetFileName();
			if (targetExpression == null) return null;
			Object filenameObj = targetExpression.evaluate(this.context);
			this.targetFileName = (String) filenameObj;
		}
		return targetFileName;
	}
	
}
