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
 * Stands in for a FILE statement with the defer outlet: it records the current buffer position,
 * so that the deferred content can be inserted there later.
 */
public class DeferStoreStatement extends Statement {
	
	/**
	 * Output attribute holding a map from each FileHandle to its list of DeferredStatementEntry,
	 * with files kept in the order they were first seen.
	 */
	public static final String POSITIONS_KEY = "__positions";
	
	private final FileStatement fileStatement;

	public FileStatement getFileStatement() {
		return fileStatement;
	}

	public DeferStoreStatement(FileStatement toCopy) {
		fileStatement=toCopy;
	}

	protected void analyzeInternal(XpandExecutionContext ctx, Set<AnalysationIssue> issues) {
		fileStatement.analyzeInternal(ctx,issues);
		
	}

	protected void evaluateInternal(XpandExecutionContext ctx) {
		//need to write the content NOT to current buffer, but before the 
		//start postion of the current buffer
		WhitespacePreservingOutput out = (WhitespacePreservingOutput) ctx.getOutput();
		FileHandle fileHandle = out.current();
	    // The buffer length is the end of what has been written so far, which is where the
	    // deferred content belongs.
	    int start = fileHandle.getBuffer().length();
		
	    //register an entry for the current file at the current buffer end; it is written out later
		Map posMap = (Map) out.getAttribute(POSITIONS_KEY);
		if (posMap == null) {
			posMap = new LinkedHashMap();
			out.setAttribute(POSITIONS_KEY, posMap);
		}
		List bodyRanges = (List) posMap.get(fileHandle);
		if (bodyRanges == null) {
			bodyRanges = new ArrayList();
			posMap.put(fileHandle, bodyRanges);
		}
		
		//only store the end position, because it's an insert
		bodyRanges.add(0, new DeferredStatementEntry(this, start, ctx));
	}

	@Override
	public String toString() {
		return "DEFER " + getFileStatement().getTargetFileName();
	}
	
}
