package com.velmetia.codegen.oaw.extensions;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.util.PatchWrapper;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;
import com.velmetia.codegen.util.LineEndings;
import com.velmetia.codegen.util.LineEndings.LineSeparator;
import com.velmetia.codegen.oaw.GeneratorMessage;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.codegen.observed.Range;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.codegen.observed.TypedElementRange;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.xpand.NullXpandHandler;
import com.velmetia.obf.xpand.XpandHandler;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import name.fraser.neil.plaintext.StandardBreakScorer;
import name.fraser.neil.plaintext.diff_match_patch;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.mwe.core.monitor.ProgressMonitor;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xpand2.output.OutputImpl;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.expression.VetoableCallback;

/**
 * An Xpand output that observes evaluation through pre and post. It reuses the layout of existing
 * text through the preserver and records which output region belongs to which model element in
 * each file.
 */
public class WhitespacePreservingOutput extends OutputImpl implements VetoableCallback {
	final private XpandHandler whitespacePreserver;
	final private ChangeTracker positionStore;
	final private LineEndings lineSeparatorUtility;
	final private Map<CharSequence, Integer> bufferMarks;
	private final ErrorReporter problemReporter;

	/**
	 * Constructor for the output
	 * @param xpandContext Context the Xpand component operates on.
	 */
	public WhitespacePreservingOutput(GenerationTarget xpandContext, ErrorReporter problemReporter) {
		lineSeparatorUtility = xpandContext.getOutputLayout();
		positionStore = xpandContext.getGeneratorContext();
		whitespacePreserver = resolvePreserver(xpandContext);
		this.problemReporter = problemReporter;
		Assert.isNotNull(whitespacePreserver, "WhitespacePreserver not initialized");
		Assert.isNotNull(lineSeparatorUtility, "LineEndings not initialized");
		bufferMarks = new LinkedHashMap<CharSequence, Integer>();
		setAutomaticHyphens(true);
		// resetStacks reads the preserver's target, so it must run after whitespacePreserver is
		// set.
		resetStacks();
	}
	
	private XpandHandler resolvePreserver(GenerationTarget xpandContext) {
		XpandHandler res;
		// Without layout preservation a NullXpandHandler is used, so callers never check for a
		// missing preserver.
		if (xpandContext.isExternal()) {
			final LayoutHandler<?> p = CodegenPlugin.getDefault()
					.getGeneratorFor(xpandContext.getElement());
			if (!(p instanceof XpandHandler)) {
				if (p == null)
					throw new IllegalStateException("No layout preserver is set in CodeGen2Plugin for element '" + xpandContext.getElement() + "'.");
				throw new IllegalStateException("Required layout preserver must be an instance of 'IOAWWhitespacePreserver' but '" + p + "' is used.");
			}
			res = (XpandHandler)p;
		}
		else
			res = new NullXpandHandler();
		return res;
	}

	/**
	 * The core method that finally writes the string.
	 * 
	 * @param _string string to write
	 */
	@Override
	public void write(String _string) {
		FileHandle currentHandle = current();
		if (currentHandle == null || skipOutput)
			return;
		
		String string = _string;
		boolean doBufferMark = false;
		boolean fromSeparator = false;
		
		ISyntaxElement currentElement = elementStack.peek(); 
		// isPending marks text already taken from the preserved layout. This covers a statement
		// whose literal was replaced in recordLiteralValue, a parameter value, a deferred code
		// block or a rendered replacement. Pending writes reset pendingStatement and are recorded
		// as changes on change-tracking outlets.
		boolean isPending =  currentElement == pendingStatement;
		if (currentElement instanceof ExpressionStatement) {
			doBufferMark = true;
			/*
			 * If an expression statement evaluates to a parameter, we may need
			 * to use the parameter value to reconstruct the layout instead of
			 * the parameter name.
			 */
			if (!isPending) {
				ExpressionStatement stat = (ExpressionStatement) currentElement;
				Expression expr = stat.getExpression();
				if (expr instanceof FeatureCall) {
					FeatureCall fc = (FeatureCall) expr;
					final AbstractDefinition definition = stat.getContainingDefinition();
					if (definition != null) {
						Identifier name = fc.getName();
						int pos = 0;
						DeclaredParameter[] dps = definition.getParams();
						for (final DeclaredParameter dp : dps) {
							if (name.equals(dp.getName())) {
								// The replacement that recordLiteralValue stored for the literal
								// passed at this parameter's index of the innermost expand.
								String value = expandParamValues.peek().get(pos);
								if (value != null) {
									string = value;
									isPending = true;
								}
								break;
							}
							pos ++;
						}
					}
				}
			}
		}
		
		// Obtain the layout of the current string output. It might be a sub
		// layout of the current one, so its content can be reused.
		FileCodeResult dc = null;
		List<ElementRange> deferredPositions = null;
		int oldLength = string.length();
		/* 
		 * This section contains the layout reconstruction algorithm besides the
		 * differencing of changes.
		 */
		if (!expandResultStacks.isEmpty()) {
			/*
			 * The separator of ForEachStatements and ExpandStatements don't
			 * show up in the current expression statement.
			 */
			Expression separator = null;
			Stack<List<Object>> iterationObjects = expandResultStacks.peek();
			
			if (currentElement instanceof ExpressionStatement) {
				Expression expr = ((ExpressionStatement) currentElement).getExpression();
				OperationCall oc = null;
				// descend down to the last target
				while (expr instanceof OperationCall) {
					oc = (OperationCall) expr;
					expr = oc.getTarget();
				}
				// Only the innermost call of the chain is checked. A FileCodeResult stored under
				// that literal key supplies its regions below instead of a new region.
				if (oc != null && "getGlobalVar".equals(oc.getName().toString())) {
					Expression p = oc.getParams()[0];
					if (p instanceof StringLiteral) {
						Object dv = getGlobalVar(((StringLiteral)p).getValue());
						if (dv instanceof FileCodeResult) {
							dc = (FileCodeResult)dv;
							isPending = true;
						}
					}
				}
			} else if (currentElement instanceof ExpandStatement) {
				ExpandStatement es = (ExpandStatement) currentElement;
				separator = es.getSeparator();
				if (!nonInlinedExpands.isEmpty() && es == nonInlinedExpands.peek()) {
					/*
					 * Build a nested iterationObjects stack where the next enclosing 
					 * object is pushed on top of the stack before the contents of
					 * the inlined expansion. The top most is the ForeachStatement 
					 * of the outer definition, the next one is never used here, 
					 * then comes the ForeachStatement of the inlined definition 
					 * and the contents (possibly multiple ForeachStatements) which 
					 * is already in the stack.
					 */
					iterationObjects = new Stack<List<Object>> ();
					// The enclosing level (one below the top) goes first and the current level on
					// top. This relies on at least two entries being on expandResultStacks.
					iterationObjects.addAll(expandResultStacks.get(expandResultStacks.size() - 2));
					iterationObjects.addAll(expandResultStacks.peek());
				}
			} else if (currentElement instanceof ForEachStatement) {
				separator = ((ForEachStatement) currentElement).getSeparator();
			}
	
			// A literal separator is pushed as an element so the preserver renders it with its own
			// layout. It is popped after the write, or before the early return when it is skipped.
			if (separator instanceof StringLiteral) {
				pushElement(separator);
				fromSeparator = true;
				currentElement = separator;
			}
			
			final String replacement = whitespacePreserver.renderOutput(iterationObjects, currentLayout(), string, getCurrentFileContext());
			// If the replacement is null the layout could not be restored exactly
			if (replacement != null) {
				if (!string.equals(replacement)) {
					string = replacement;
				}
				isPending = true;
				doBufferMark = true;
			}
		}
		
		final StringBuilder buffer = (StringBuilder) currentHandle.getBuffer();
		// Trailing indentation after the last newline or mark is dropped before from is taken, so
		// the region recorded below starts at the real end of the buffer.
		removeWSAfterLastNewline(buffer);
		if (!isPending) {
			string = trimUntilNewline(string);
			
			if (!expandResultStacks.isEmpty()) {
				if (!(currentElement instanceof ExpressionStatement)) {
					Stack<List<Object>> osc = expandResultStacks.peek();
					final String replacement = lineSeparatorUtility.applyLineEndings(string);
					// Identity comparison: only a different String instance returned by the
					// converter counts as a change.
					if (string != replacement) {
						isPending = true;
						doBufferMark = true;
						string = replacement;
						whitespacePreserver.renderOutput(osc, currentLayout(), string, getCurrentFileContext());
					}
				}
			}
		}
		
		// A pending value means this iteration's object is missing from the tracked loop list. Its
		// first non-empty write is discarded and gets no region, and skipOutput blocks further
		// writes until recordCollectedValue collects the value.
		if (pendingValue != null && string.length() > 0) {
			skipOutput = true;
			string = "";
		}
		
		final int from = buffer.length();
		final int to = from + string.length();
		
		/*
		 * Record the empty iteration position for subsequent removal of the
		 * separator. The separator text obtained from an ExpandStatement or
		 * ForEachStatement is marked with fromSeparator.
		 */
		if (!omitSeparatorFlags.isEmpty() && omitSeparatorFlags.peek()) {
			if (fromSeparator) {
				// The buffer has not grown since this position was recorded, so the previous
				// iteration was empty and this separator is skipped.
				if (emptyIterationStarts.peek() == from) {
					popElement();
					return;
				}
				// Moves the recorded start past this separator and remembers its length, so
				// removeTrailingSeparator can cut it if nothing follows. Example: ", " written at
				// 40 records start 42 and length 2; a buffer still 42 long at loop end is cut back
				// to 40.
				emptyIterationStarts.pop();
				emptyIterationStarts.push(to);
				emptyIterationSeparatorLengths.pop();
				emptyIterationSeparatorLengths.push(string.length());
			}
		}
		
		/* 
		 * The point where we store how to construct the content between to and from.
		 */
		if (!expandResultStacks.isEmpty()) {
			final EObject currentObject = findCurrentElement();
			if (currentObject != null) {
				Stack<ElementRange> positions = positionsByHandle.get(currentHandle);
				if (positions == null) {
					positions = new Stack<ElementRange> ();
					positionsByHandle.put(currentHandle, positions);
				}
				if (dc != null && !skipOutput) {
					deferredPositions = dc.getFileChanges();
					// diff is how much shorter the rendered text is than its source. For example,
					// 10 chars rendered as 8 give diff 2, and every deferred region is moved by
					// from - 2.
					int diff = oldLength - string.length();
					if (diff != 0 && !deferredPositions.isEmpty())
						deferredPositions.get(0).move(diff, 0);
					for (ElementRange p : deferredPositions) {
						p.move(from - diff);
						positions.add(p);
					}
					// Drops the handle entry whose stack is this same list object, since its
					// regions now sit in this file's stack.
					removePositionsFor(deferredPositions);
				}
				else if (from != to) {
					positions.add(new TypedElementRange(from, to, currentObject, currentThisValue(), currentLayout()));
				}
			}
		}
		
		buffer.append(string);
		
		// Keyed by the StringBuilder itself. StringBuilder does not override equals or hashCode,
		// so each buffer is its own key.
		if (doBufferMark)
			bufferMarks.put(buffer, buffer.length());
		
		final Outlet outlet = currentHandle.getOutlet();
		if (!(outlet instanceof MergingOutlet) && string.length() > 0)
			lastWriteReplaced = isPending;
		
		if (isPending) {
			pendingStatement = null;
			if (outlet instanceof MergingOutlet) {
				final MergingOutlet ctl = (MergingOutlet) outlet;
				final List<Range> changes = ctl.getPendingEdits(currentHandle);
				boolean applied = false;
				// Only the first pending write adds a range. Later ones extend the last range's
				// end to the end of the new text, even over unchanged text in between.
				if (!changes.isEmpty()) {
					/*
					 * If an earlier write already marked a change adjust it
					 * if necessary.
					 */
					final Range lastChange = changes.get(changes.size() - 1);
					lastChange.setEnd(to);
					applied = true;
				}
				if (!applied) {
					changes.add(new Range(from, to));
				}
			}
		}
		
		if (fromSeparator) {
			/*
			 * Written a separator? Pop the element which was pushed above
			 * when the separator was encountered.
			 */
			popElement();
		}
	}
	
	private boolean lastWriteReplaced = false;

	/**
	 * Whether the line being written in the current file starts with whitespace, that is whether it
	 * is already indented.
	 */
	public boolean isLineIndented() {
		final FileHandle handle = current();
		if (handle == null)
			return false;
		final CharSequence buffer = handle.getBuffer();
		int lineStart = buffer.length();
		while (lineStart > 0 && !isNewLine(buffer.charAt(lineStart - 1)))
			lineStart--;
		return lineStart < buffer.length() && Character.isWhitespace(buffer.charAt(lineStart));
	}
	
	public boolean getLastWriteReplaced() {
		return lastWriteReplaced;
	}

	private Stack<LayoutKey<ISyntaxElement>> fileContexts = new Stack<LayoutKey<ISyntaxElement>> ();

	public LayoutKey<ISyntaxElement> getCurrentFileContext() {
		return fileContexts.isEmpty() ? null : fileContexts.peek();
	}

	/**
	 * Opens a file and makes it the currently handled file. Any content written after that
	 * point goes into this file.
	 * @param filename Absolute or relative path to the file including the extension.
	 * @param outlet Symbolic name of the outlet under which the file is configured.
	 */
	@Override
	public void openFile(String filename, String outlet) {
		final EObject currentObject = findCurrentElement();
		Outlet setOutlet = null;
		IContainer restoreContainer = null;
		// The outlet's container points at the element's output path only while this file opens.
		// The finally block restores the previous container even if opening fails.
		try {
			if (currentObject instanceof Element) {
				final Outlet can = getOutlet(outlet);
				if (can instanceof ContainerOutlet) {
					final String op = CodeGenSettings.getCodegenDirectory((Element) currentObject, true);
					if (op != null) {
						final Path p = new Path(op);
						IContainer container;
						IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
						// a path with less than two segments below the workspace root denotes a project
						if (wr.getFullPath().append(p).segmentCount() < 2)
							container = wr.getProject(op);
						else
							container = wr.getFolder(p) ;
						setOutlet = can;
						final ContainerOutlet coutlet = (ContainerOutlet) setOutlet;
						restoreContainer = coutlet.getContainer();
						coutlet.setContainer(container);
					}
				}
			}
			
			super.openFile(filename, outlet);
		} finally {
			if (setOutlet != null)
				((ContainerOutlet) setOutlet).setContainer(restoreContainer);
		}
		
		FileHandle fh = current();
		if (fh != null) {
			final Outlet o = fh.getOutlet();
			if (!(o instanceof MergingOutlet)) {
				String fpath = null;
				if (fh instanceof ProjectFileHandle) {
					final IFile iFile = ((ProjectFileHandle)fh).getFile();
					if (iFile != null)
						fpath = iFile.getFullPath().toString();
				}
				// Each file without change tracking gets its own context, popped in closeFile.
				// Line separators follow the existing source if known, else the outlet container.
				final LayoutKey<ISyntaxElement> ctx = new LayoutKey<ISyntaxElement>(currentLayout(), findCurrentElement(), fpath);
				fileContexts.push(ctx);
				whitespacePreserver.resetTracking(ctx);
				LineSeparator loc = whitespacePreserver.getSourceLocation(ctx);
				if (loc != null)
					lineSeparatorUtility.setLineSeparator(loc);
				else {
					// Assumes a ContainerOutlet whenever the preserver gives no source location.
					final ContainerOutlet co = (ContainerOutlet)o;
					lineSeparatorUtility.updateFromContainer(co.getContainer());
				}
			} else
				((MergingOutlet)o).setWriter(this);
		}
	}
	
	/**
	 * Closes the current file and sets the standard buffer as being the current file.
	 */
	@Override
	public void closeFile() {
		// Deferred output must be in the buffer before names and patches are applied.
		runDeferredStatements(null);
		final FileHandle handle = current();
		if (!(handle.getOutlet() instanceof MergingOutlet)) {
		
			LayoutKey<ISyntaxElement> c = getCurrentFileContext();
	
			whitespacePreserver.markVisited(c);
			// Names are read before resetTracking clears the tracking state.
			Map<EObject, List<String>> namesForPosition = whitespacePreserver.collectNames(c);
			whitespacePreserver.resetTracking(c);
			if (!namesForPosition.isEmpty()) {
				final StringBuilder buffer = (StringBuilder) handle.getBuffer();
				int offset = 0;
				// Insert the missing names in the correct places of the buffer
				Stack<ElementRange> positions = positionsByHandle.get(handle);
				// Regions are taken in recording order, which must be ascending by start. offset
				// is the total length inserted so far and shifts every region from here on.
				// Example: names "a" and "bc" for a region at 10 go in at 10 and 11, and it and
				// all later regions move by 3.
				for (ElementRange loc : positions) {
					List<String> names = namesForPosition.remove(loc.getElement());
					if (names != null) {
						int start = loc.getStart();
						for (String n : names) {
							buffer.insert(start + offset, n);
							offset += n.length();
						}
					}
					loc.move(offset);
				}
			}
			applyPatches(handle);
		} // end if-ChangeTracking
		
		// The handle is closed only once its buffer has its final content.
		super.closeFile();
		
		if (!(handle.getOutlet() instanceof MergingOutlet)) {
			Stack<ElementRange> positions = positionsByHandle.get(handle);
			if (positionStore != null) {
				// Assumes handles of outlets without change tracking are EclipseFileHandles.
				final IFile iFile = ((ProjectFileHandle)handle).getFile();
				positionStore.track(iFile, positions);
			}
			positionsByHandle.remove(handle);
	
			fileContexts.pop();
		}
		bufferMarks.remove(handle.getBuffer());
	}

	private void applyPatches(final FileHandle handle) {
		final EObject currentObject = findCurrentElement();
		if (!(currentObject instanceof Element))
			return;
		final PatchWrapper patchHolder = CodegenPlugin.getDefault().getResourceHelper()
				.getAppliedPatch((Element) currentObject);
		if (patchHolder == null)
			return;
		final String patchesText = patchHolder.getPatchValue();
		if (patchesText == null)
			return;
		// First apply the patches to the current buffer
		diff_match_patch diff = new diff_match_patch(new StandardBreakScorer());
		@SuppressWarnings("unchecked")
		final List<diff_match_patch.Patch> patches = (LinkedList<diff_match_patch.Patch>) diff
				.patch_fromText(patchesText);

		final StringBuilder buffer = (StringBuilder) handle.getBuffer();
		final String text = buffer.toString();
		// patch_apply returns the patched text and one success flag per patch. While the holder is
		// not yet conflicting, each failed patch is reported and schedules a job that marks the
		// holder.
		final Object[] r = diff.patch_apply((LinkedList<diff_match_patch.Patch>) patches, text);
		final String resultText = (String) r[0];
		// Replacing the content keeps the same StringBuilder instance, which bufferMarks and the
		// handle still refer to.
		buffer.replace(0, buffer.length(), resultText);
		final boolean[] applyResults = (boolean[]) r[1];
		for (boolean res : applyResults) {
			if (!res && !patchHolder.isConflicting()) {
				problemReporter
						.report(GeneratorMessage.PATCH_CONFLICT, MessageFormat
								.format("Conflicts occurred while applying patches"
										+ " to file ''{0}''.", handle.getAbsolutePath()));

				final String jn = "Set Patch conflicting.";
				// The conflicting flag is set in a transaction on the owner's editing domain, or
				// on the default domain if the owner has none.
				new BundleJob(OawPlugin.getInstance(), jn) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						EObject resource = patchHolder.getElement();
						if (resource == null)
							return Status.OK_STATUS;
						TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(resource);
						if (domain == null)
							domain = (TransactionalEditingDomain) TransactionUtils.getEditingDomain();
						TransactionUtils.executeRunnable(domain,  new Runnable() {
							
							public void run() {
								patchHolder.setConflicting(true);
							}
						}, jn);
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		}
		
		// Move all holders based on how the patches changed the current content
		LinkedList<diff_match_patch.Diff> diffs = diff.diff_main(text, resultText);
		// Walks the recorded regions and the diff of old and patched text side by side, both in
		// ascending text order. currentDelta is the total length change so far and is added to
		// each region as the iterator reaches it.
		ListIterator<ElementRange> positionIt = positionsByHandle.get(handle).listIterator();
		Iterator<diff_match_patch.Diff> dIt = diffs.iterator();
		if (positionIt.hasNext() && dIt.hasNext()) {
			ElementRange current = positionIt.next();
			// ListIterator.remove is allowed only after next() and not after add(). This flag is
			// true only right after next(), so a region is never removed twice or right after an
			// insert.
			boolean currentItAdvanced = true;
			diff_match_patch.Diff d = dIt.next();
			// The length of text right before d's position in the text and result 
			int textPosition = 0, resultPosition = d.text.length();
			// The adjustment of the start and end positions.
			int currentDelta = 0;
			// Worked example: an EQUAL of 10 chars followed by an INSERT of "ab" gives
			// textPosition 10 and resultPosition 12 for the insert. A region 10..12 owned by the
			// patch owner is added, and later regions shift by 2.
			while (current != null && d != null) {
				if (d.operation == diff_match_patch.Operation.EQUAL) {
					// Just advance the regions if the patch doesn't affect them
					while (current != null && current.getEnd() <= resultPosition) {
						if (positionIt.hasNext()) {
							current = positionIt.next();
							currentItAdvanced = true;
						}
						else
							current = null;
						if (current != null)
							current.move(currentDelta);
					}
				} else if (d.operation == diff_match_patch.Operation.INSERT) {
					// Insert a new region for the patched text
					positionIt.add(new TypedElementRange(textPosition, resultPosition, patchHolder.getElement(),
							currentThisValue(), currentLayout()));
					currentItAdvanced = false;
					int changedSize = d.text.length();
					// A region that starts before the insert point is cut at that point. If its
					// old end reaches past the insert, the tail is kept as a copy that starts
					// after the inserted text and is lengthened by the inserted size.
					if (current.getStart() < textPosition) {
						if (current.getEnd() + changedSize > resultPosition) {
							// Split the region for the shifted elements
							ElementRange n = current.copyElementRange();
							n.setStart(resultPosition);
							// extend to get the original and changed content
							n.setEnd(current.getEnd() + changedSize);
							positionIt.add(n);
							currentItAdvanced = false;
						}
						// If content was inserted in the middle only the old content belongs to the area
						// and the inserted range was covered by the new area added above 
						current.setEnd(textPosition);
						if (positionIt.hasNext()) {
							current = positionIt.next();
							currentItAdvanced = true;
						}
						else
							current = null;
						if (current != null)
							current.move(currentDelta);
						// continue below with adjusted current
					}
					currentDelta += changedSize;
					if (current != null) {
						current.move(d.text.length());
							if (current.getStart() < resultPosition)
								current.setStart(resultPosition);
					}
				}
				else { // Delete can affect current positions by extending their span or removing them
					// We might be still in the first element so it has to be adjusted 
					if (current.getStart() < textPosition) {
						current.setEnd(textPosition);
						if (positionIt.hasNext()) {
							current = positionIt.next();
							currentItAdvanced = true;
						}
						else
							current = null;
						if (current != null)
							current.move(currentDelta);
					}
					// Remove the removed positions
					while (current != null && current.getEnd() <= resultPosition) {
						if (currentItAdvanced) {// is false after remove
							positionIt.remove();
							currentItAdvanced = false;
						}
						if (positionIt.hasNext()) {
							current = positionIt.next();
							currentItAdvanced = true;
						}
						else
							current = null;
						if (current != null)
							current.move(currentDelta);
					}
					currentDelta -= d.text.length(); 
				}
				
				// After an INSERT or EQUAL, the next diff starts where this one ended in the
				// result. After a DELETE, textPosition is pulled back by the deleted length,
				// because resultPosition was advanced by that length when the DELETE was read.
				if (dIt.hasNext()) {
					if (d.operation != diff_match_patch.Operation.DELETE)
						textPosition = resultPosition;
					else
						textPosition -= d.text.length();
					d = dIt.next();
					resultPosition += d.text.length();
				}
				else
					d = null;
			}
		}
	}

	public void runDeferredStatements(String fileName) {
		final FileHandle handle = current();
		@SuppressWarnings("unchecked")
		final Map<FileHandle, List<DeferredInsertion>> globalPositions = (Map<FileHandle, List<DeferredInsertion>>) getGlobalVar("__positions");
		if (globalPositions == null)
			return;
		
		final List<DeferredInsertion> di = globalPositions.get(handle);
		if (di == null)
			return;
		
		for (final DeferredInsertion i : di) {
			final String currentFile = i.getTargetFileName();
			// A null fileName runs every pending insertion for this handle; done ones are skipped.
			if (i.isDone() || fileName != null && !fileName.equals(currentFile))
				continue;
			// Restore the element stacks as it was when the store statement was evaluated.
			// Also remove the stacks as the defered statement is executable only once
			final Stack<ISyntaxElement> es = deferredElementStacks.remove(i.getDeferStatement());
			final Stack<LayoutNode<ISyntaxElement>> ls = deferredLayoutStacks.remove(i.getDeferStatement());
			if (es != null) {
				Stack<ISyntaxElement> ces = elementStack;
				elementStack = es;
				Stack<LayoutNode<ISyntaxElement>> cls = layoutStack;
				layoutStack = ls;
				i.evaluate();
				elementStack = ces;
				layoutStack = cls;
			} else
				problemReporter.reportMessage(GeneratorMessage.DEFERRED_STACKS_MISSING);
		}
		
		// The whole list is dropped, including insertions skipped for another file name.
		globalPositions.remove(handle);
	}
	
	private void print(String string) {
		if (current() != null) {
			final String sbf = convertString(current().getBuffer().toString());
			final int l = sbf.length();
			final String buffer = l > 20 ? "..." + sbf.substring(l - 20, l) : sbf;
			System.out.println(convertString(string) + " [" + current().getTargetFile().getName() + " : "
					+ buffer + "]");
		}
	}

	private String convertString(String string) {
		// Example: a b followed by a newline becomes "a_b\n" in quotes, with a literal backslash
		// and n.
		final String repl = string.replaceAll("\n", "\\\\n")
				.replaceAll("\t", "\\\\t").replaceAll("\r", "\\\\r").replaceAll(" ", "_");
		return "\"" + repl + "\"";
	}

	// fix-up newlines and indentation -------------------------------------------------------------------------
	/**
	 * Removes all whitespace chars after the last newline or after the last
	 * buffer mark.
	 * @param sequence buffer to trim
	 */
	public void removeWSAfterLastNewline(final CharSequence sequence) {
		// Examples: "ab\n  " becomes "ab\n". "x \t" with a mark at 2 becomes "x ", keeping
		// whitespace written before the mark. Whitespace with no newline or mark is cleared
		// entirely, and a buffer ending in a non-whitespace char is left alone.
		int currentIndex = sequence.length();

		// check if before has been something else written than the current string
		Integer markIndex = bufferMarks.get(sequence);
		// -1 never equals an index, so an unmarked buffer is trimmed back only to a newline.
		if (markIndex == null)
			markIndex = -1;
		if (currentIndex == markIndex)
			return; // nothing written

		// go backward until a newline, a non-whitespace char, or the marker is reached.
		final StringBuilder builder = (StringBuilder) sequence;
		int bufferLength = builder.length();
		boolean whitespaceOnly = true;
		while (currentIndex > 0 && whitespaceOnly) {
			final char c = builder.charAt(currentIndex - 1);

			whitespaceOnly = Character.isWhitespace(c);

			// The mark counts only where the char before it is whitespace. Deleting from
			// currentIndex keeps the newline itself.
			if (whitespaceOnly && (isNewLine(c) || currentIndex == markIndex)) {
				builder.delete(currentIndex, bufferLength);
				return;
			}
			currentIndex--;
		}
		// the buffer holds whitespace only, clear it
		if (whitespaceOnly && currentIndex == 0 && bufferLength > 0) {
			builder.delete(0, bufferLength);
		}
	}

	// handle expand/foreach --------------------------------------------------------------------------------

	/**
	 * Output regions recorded per file handle.
	 */
	private Map<FileHandle, Stack<ElementRange>> positionsByHandle = new LinkedHashMap<FileHandle, Stack<ElementRange>>();
	private Stack<ISyntaxElement> elementStack = new Stack<ISyntaxElement>();
	private final Stack<String> variableNames = new Stack<String>();
	private final Stack<Statement> foreachBodies = new Stack<Statement>();
	private final Stack<ExpandStatement> inlinedExpands = new Stack<ExpandStatement> ();
	private final Stack<ExpandStatement> nonInlinedExpands = new Stack<ExpandStatement> (); 
	/**
	 * Stacks of the MetaObjects being expanded
	 */
	private final Stack<Stack<List<Object>>> expandResultStacks = new Stack<Stack<List<Object>>> ();
	private final Stack<Map<Integer, String>> expandParamValues = new Stack<Map<Integer, String>> ();
	/*
	 * Stack containing the lists of the loop objects. If a loop variable is
	 * not contained in the last loop iteration all further iterations are not
	 * active.
	 */
	private final Stack<List<Object>> loopLists = new Stack<List<Object>> ();
	private Object pendingValue;
	private final Map<List<Object>, Set<Object>> collectedValues = new LinkedHashMap<List<Object>, Set<Object>> ();
	private boolean skipOutput;

	/**
	 * Call-back which is called after a Xpand "expand"/"foreach" statement has completed its operation.
	 * @param n Xpand statement being executed
	 * @param ctx Context the statement operates on
	 * @param result Result of the observed statement
	 */
	public void post(SyntaxElement n, ExecutionContext ctx, Object result) {
		// Every pre pushes an element and an execution context, and post pops both. A cancelled
		// monitor returns before any pop.
		final ProgressMonitor monitor = ctx.getMonitor();
		if (monitor != null && monitor.isCanceled())
			return;

		final ISyntaxElement currentElement = popElement();
		
		if (currentElement instanceof ForEachStatement) {
			popLoopBody();
		}
		else if (currentElement instanceof ExpandStatement) {
			expandParamValues.pop();
			// pre sets this flag for each expand and clears it when the called definition starts a
			// loop body. Loop bodies are therefore popped only for expands that pushed one.
			if (suppressNextPost)
				suppressNextPost = false;
			else {
				final ExpandStatement statement = (ExpandStatement) currentElement;
				if (!nonInlinedExpands.isEmpty() && nonInlinedExpands.peek() == statement) {
					nonInlinedExpands.pop();
					popLoopBody();
					expandResultStacks.pop();
				}
				else if (!inlinedExpands.isEmpty() && inlinedExpands.peek() == statement) {
					inlinedExpands.pop();
					popLoopBody();
				}
			}
		}
		else if (currentElement instanceof StringLiteral) {
			StringLiteral sl = (StringLiteral)currentElement;
			// Puts back the literal text replaced in recordLiteralValue.
			String v = literalOriginals.remove(sl);
			if (v != null)
				stringLiteralTable.setValue(sl.getLiteralValue(), v);
		}
		executionContexts.pop();
	}

	private boolean suppressNextPost = false;

	private Stack<ExecutionContext> executionContexts = new Stack<ExecutionContext> ();

	private ExecutionContext currentExecutionContext() {
		return executionContexts.peek();
	}

	/**
	 * Callback before a syntax element is evaluated.
	 * @param n current syntax element
	 * @param ctx current execution context
	 * @return true if processing continues, false to stop the evaluation
	 */
	public boolean pre(SyntaxElement n, ExecutionContext ctx) {
		executionContexts.push(ctx);

		// The parent element, read before n is pushed.
		final ISyntaxElement current = elementStack.isEmpty() ? null : elementStack.peek();
		
		pushElement(n);

		if (n instanceof ForEachStatement) {
			ForEachStatement fes = (ForEachStatement) n;
			// Only the first body statement is tracked; reaching it again in pre marks the start
			// of each iteration.
			pushLoopBody(fes.getBody()[0], fes.getVariable().toString(), ctx, false);
		} else if (n instanceof Definition) {
			if (current instanceof ExpandStatement) {
				final ExpandStatement ex = (ExpandStatement) current;
				final LayoutNode<ISyntaxElement> l = currentLayout();
				// The called definition starts a loop when the expand iterates or its layout is
				// not inlined. A non-inlined one gets its own level on expandResultStacks.
				final boolean inlined = l == null ? false : l.isInlined();
				if (ex.isForeach() || !inlined) {
					suppressNextPost = false;
					final Statement body = ((Definition) n).getBody()[0];
					// A foreach expand's next value that calls another definition (a class after an
					// interface) goes on in the expand's loop with the new body: a loop of its own
					// would outlive the expand's one pop and lengthen every later value's trace.
					if (ex.isForeach() && !foreachBodies.isEmpty() && body != foreachBodies.peek()
							&& !elementStack.contains(foreachBodies.peek().getContainingDefinition()))
						foreachBodies.set(foreachBodies.size() - 1, body);
					else if (foreachBodies.isEmpty() || body != foreachBodies.peek()) {
						if (!inlined) {
							nonInlinedExpands.push(ex);
							expandResultStacks.push(new Stack<List<Object>> ());
						}
						else
							inlinedExpands.push(ex);
						pushLoopBody(body, "this", ctx, true);
					}
				}
			} else if (current == null){
				// A definition with no enclosing element starts a new top-level evaluation with a
				// fresh expand stack.
				expandResultStacks.clear();
				expandResultStacks.push(new Stack<List<Object>> ());
				pushLoopBody(((Definition) n).getBody()[0], "this", ctx, true);
				// For top-level expand insert a single "loop" object as the main object
				expandResultStacks.peek().peek().add(ctx.getVariable("this").getValue());
			}
		} else if (!foreachBodies.isEmpty() && n == foreachBodies.peek()) {
			// The last value in each list is what findCurrentElement reports. A value neither in
			// nor equivalent to the tracked list becomes pendingValue, and its output is
			// suppressed.
			final Variable variable = ctx.getVariable(variableNames.peek());
			if (variable != null) {
				Object value = variable.getValue();
				expandResultStacks.peek().peek().add(value);
				final List<Object> lst = loopLists.peek();
				recordCollectedValue(lst);
				final MemberFragmentTupleAccessor iter = CodegenPlugin.getDefault().getGenerationHelper();
				if (lst != null && !lst.contains(value) && !iter.containsTuple(lst, value))
					pendingValue = value;
			}
		} else if (n instanceof ExpandStatement) {
			// Filled by recordLiteralValue with replacements for literal parameters, keyed by
			// parameter index, and popped in post.
			expandParamValues.push(new LinkedHashMap<Integer, String> ());
			suppressNextPost = true;
		}
		if (n instanceof DeferStoreStatement) {	
			final DeferStoreStatement dss = (DeferStoreStatement) n;
			// store a copy of the current stacks so they can be restored for the deferred evaluation
			deferredElementStacks.put(dss, (Stack<ISyntaxElement>) elementStack.clone());
			deferredLayoutStacks.put(dss, (Stack<LayoutNode<ISyntaxElement>>) layoutStack.clone());
		}
		if (n instanceof StringLiteral)
			recordLiteralValue(n, current);

		return true;
	}

	private void recordLiteralValue(SyntaxElement n, final ISyntaxElement current) {
		final StringLiteral sl = (StringLiteral) n;
		final String literal = sl.getValue();
		final Stack<List<Object>> osc = expandResultStacks.peek();
		if (!osc.isEmpty() && !osc.peek().isEmpty()) {
			final String replacement = whitespacePreserver.renderOutput(osc, currentLayout(), literal, getCurrentFileContext());
			// If the replacement is null the layout could not be restored exactly
			if (replacement != null) {
				// The literal itself is on top of elementStack, so the search for the nearest
				// enclosing expression statement starts below it.
				int i = elementStack.size() - 2;  // discard current el.
				ExpressionStatement stmt = null;
				while (i >= 0) {
					final ISyntaxElement n1 = elementStack.get(i);
					if (n1 instanceof ExpressionStatement) {
						stmt = (ExpressionStatement) n1;
						break;
					}
					i--;
				}
				if (stmt != null) {
					/*
					 * If the literal is part of an expression statement the
					 * literal's text is replaced by the preserved layout and
					 * the original text is restored in post().
					 * pendingStatement stores the statement for which the
					 * string replacement is active; it is reset in write().
					 */
					pendingStatement = stmt;
					if (!literal.equals(replacement)) {
						// Stored wrapped in double quotes. The previous text is kept in
						// literalOriginals and restored in post or reset.
						String ns = "\"" + replacement + "\"";
						final Identifier li = sl.getLiteralValue();
						final String originalText = stringLiteralTable.getValue(li);
						literalOriginals.put(sl, originalText);
						stringLiteralTable.setValue(li, ns);
					}
					return;
				}
				if (current instanceof ExpandStatement) {
					int k = 0;
					ExpandStatement ex = (ExpandStatement)current;
					for (Expression p : ex.getParameters()) {
						if (p == n) {
							expandParamValues.peek().put(k, replacement);
							break;
						}
						k++;
					}
				}
			}
		}
	}

	private void recordCollectedValue(final List<Object> lst) {
		// A pending value is collected only if its output was actually suppressed. pendingValue is
		// cleared either way.
		if (pendingValue != null && lst != null) {
			if (skipOutput) {
				Set<Object> vs = collectedValues.get(lst);
				if (vs == null) {
					vs = new LinkedHashSet<Object> ();
					collectedValues.put(lst, vs);
				}
				vs.add(pendingValue);
				skipOutput = false;
			}
			pendingValue = null;
		}
	}

	private ExpressionStatement pendingStatement = null;
	private Map<StringLiteral, String> literalOriginals = new LinkedHashMap<StringLiteral, String> ();
	private final static IdentifierAccessor stringLiteralTable = IdentifierAccessor.detect();
	// Clone of the statement stack of the executionContext as it were when the
	// storeDefferedEvaluation statement was evaluated so it can be restored in
	// the reevaluation
	private Map<DeferStoreStatement, Stack<ISyntaxElement>> deferredElementStacks = new LinkedHashMap<DeferStoreStatement, Stack<ISyntaxElement>>();
	// See above
	private Map<DeferStoreStatement, Stack<LayoutNode<ISyntaxElement>>> deferredLayoutStacks = new LinkedHashMap<DeferStoreStatement, Stack<LayoutNode<ISyntaxElement>>>();

	// override output necessary elements
	/**
	 * Statements are not tracked by this output.
	 * @param syntaxElement statement to be executed soon on
	 */
	public void pushStatement(SyntaxElement syntaxElement, XpandExecutionContext executionContext) {
		// do nothing
	}
	/**
	 * Statements are not tracked by this output.
	 * @return always null
	 */
	public SyntaxElement popStatement() {
		return null;
	}

	// Helper ------------------------------------------------------------------------------------------------

	private void popLoopBody() {
		// Pops in step with pushLoopBody: body, name, object list, omit flag and loop list.
		// Collected values are handed to the preserver when the loop ends.
		foreachBodies.pop();
		variableNames.pop();
		if (!expandResultStacks.peek().isEmpty())
			expandResultStacks.peek().pop();
		removeTrailingSeparator();
		final List<Object> lst = loopLists.pop();
		recordCollectedValue(lst);
		final Set<Object> values = collectedValues.remove(lst);
		if (values != null)
			whitespacePreserver.trackObject(findCurrentElement(), values, lst, problemReporter);
	}
	
	private void pushLoopBody(final Statement body, final String name, final ExecutionContext ctx, final boolean pushLayout) {
		foreachBodies.push(body);
		variableNames.push(name);
		expandResultStacks.peek().push(new LinkedList<Object> ());
		
		// Pushed for every loop so removeTrailingSeparator can always pop one.
		pushOmitFlag(ctx);
		
		if (!whitespacePreserver.isTracking()) {
			// null keeps loopLists in step with foreachBodies when nothing is tracked.
			loopLists.push(null);
			return;
		}

		// layoutStack holds one more entry than elementStack, the base target. size() - 2 is
		// therefore the layout of the element below the definition just pushed, that is, the
		// expand.
		final LayoutNode<ISyntaxElement> layout = pushLayout ? layoutStack.get(layoutStack.size() - 2) : currentLayout();
		List<Object> lst = null;
		if (layout != null) {
			lst = whitespacePreserver.collectValues(
					getCurrentFileContext(),
					findCurrentElement(), layout);
		} else if (whitespacePreserver.isTracking())
			problemReporter.reportMessage(GeneratorMessage.LAYOUT_NOT_FOUND);
		// Inside a suppressed iteration, nested loops track no list.
		if (lst != null && pendingValue == null)
			loopLists.push(lst);
		else
			loopLists.push(null);
	}

	public void reset() {
		// Literal texts are restored before literalOriginals is cleared.
		for (Map.Entry<StringLiteral, String> e : literalOriginals.entrySet())
			stringLiteralTable.setValue(e.getKey().getLiteralValue(), e.getValue());
		literalOriginals.clear();
		pendingStatement = null;
		inlinedExpands.clear();
		nonInlinedExpands.clear();
		foreachBodies.clear();
		variableNames.clear();
		expandResultStacks.clear();
		bufferMarks.clear();
		deferredElementStacks.clear();
		deferredLayoutStacks.clear();
		clearEmptyIterationStacks();
		globalVars.clear();
		positionsByHandle.clear();
		expandParamValues.clear();
		resetStacks();
		loopLists.clear();
		pendingValue = null;
		collectedValues.clear();
		skipOutput = false;
		executionContexts.clear();
	}
	
	// Empty iteration separator removal ----------------------------------------------------------------------

	/**
	 * Contains the start of the last written string, that is, where an empty
	 * iteration would start.
	 */
	private Stack<Integer> emptyIterationStarts = new Stack<Integer>();
	
	/**
	 * Contains the length of the separator written at the process corresponding
	 * to the position of the same index of emptyIterationStarts. 
	 */
	private Stack<Integer> emptyIterationSeparatorLengths = new Stack<Integer>();
	
	/**
	 * Tells per loop whether the separator of an empty iteration has to be
	 * removed.
	 */
	private Stack<Boolean> omitSeparatorFlags = new Stack<Boolean>();
	
	private void clearEmptyIterationStacks() {
		emptyIterationStarts.clear();
		emptyIterationSeparatorLengths.clear();
		omitSeparatorFlags.clear();
	}
	
	/*
	 * Reads the omitSeperatorOnEmptyIteration variable and pushes whether the
	 * separator of an empty iteration is to be omitted. If so, the current
	 * buffer length is recorded as the iteration start.
	 */
	private void pushOmitFlag(final ExecutionContext ctx) {
		boolean omitOnEmptyIteration = false;
		final FileHandle handle = current();
		if (handle != null) {
			// Only a Boolean true, with a file open, turns removal on.
			Variable v = ctx.getVariable("omitSeperatorOnEmptyIteration");
			if (v != null) {
				Object value = v.getValue();
				if (value instanceof Boolean) {
					Boolean b = (Boolean)value;
					if (b) {
						final StringBuilder sb = (StringBuilder) handle.getBuffer();
						emptyIterationStarts.push(sb.length());
						emptyIterationSeparatorLengths.push(0);
						omitOnEmptyIteration = true;
					}
				}
			}
		}
		omitSeparatorFlags.push(omitOnEmptyIteration);
	}
	
	private void removeTrailingSeparator() {
		if (omitSeparatorFlags.pop()) {
			int emptyIterationStart = emptyIterationStarts.pop();
			int separatorLength = emptyIterationSeparatorLengths.pop();
			if (separatorLength > 0) {
				final StringBuilder sb = (StringBuilder) current().getBuffer();
				// The separator is removed only when nothing was written after it.
				if (sb.length() == emptyIterationStart)
					sb.delete(emptyIterationStart - separatorLength,
							emptyIterationStart);
			}
		}
	}
	
	// global vars --------------------------------------------------

	private Map<String, Object> globalVars = new LinkedHashMap<String, Object>();

	public Object getGlobalVar(String key) {
		return globalVars.get(key);
	}

	public void storeGlobalVar(String key, Object obj) {
		// A null value removes the key, so a stored null is never returned.
		if (obj != null)
			globalVars.put(key, obj);
		else
			globalVars.remove(key);
	}
	
	/**
	 * @param key
	 * @return the element removed, or <code>null</code> if the map did not contain a value associated with the key
	 */
	public Object removeGlobalVar(String key) {
		return globalVars.remove(key);
	}
	
	// additional functionality -----------------------------------------------------------------------------

	public List<ElementRange> getPositions(FileHandle target) {
		return positionsByHandle.get(target);
	}

	/**
	 * Removes the file handle whose position stack is the given list.
	 * @param positions
	 */
	public void removePositionsFor(List<ElementRange> positions) {
		for (Map.Entry<FileHandle, Stack<ElementRange>> e : positionsByHandle.entrySet()) {
			if (e.getValue() == positions) {
				positionsByHandle.remove(e.getKey());
				break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FileHandle current() {
		return super.current();
	}

	private EObject findCurrentElement() {
		final MemberFragmentTupleAccessor iter = CodegenPlugin.getDefault().getGenerationHelper();
		// Searches outward from the innermost level and loop, using the last object of each
		// non-empty list. A resolver match wins over the raw object, and null is returned when no
		// list yields an EObject.
		int i = expandResultStacks.size();
		while (i-- > 0) {
			final Stack<List<Object>> osc = expandResultStacks.get(i);
			int j = osc.size();
			while (j-- > 0) {
				final List<Object> lst = osc.get(j);
				if (!lst.isEmpty()) {
					final Object el = lst.get(lst.size() - 1);
					final MemberFragmentTupleWrapper res = iter.asTuple(el);
					if (res != null)
						return res.getElement();
					if (el instanceof EObject)
						return (EObject) el;
				}
			}
		}
		return null;
	}

	// Element stack handling --------------------------------------------------------------------------------
	
	private Stack<LayoutNode<ISyntaxElement>> layoutStack = new Stack<LayoutNode<ISyntaxElement>>();

	private void pushElement(ISyntaxElement element) {
		if (element == null)
			throw new IllegalArgumentException("Null parameter not allowed");
		elementStack.push(element);
		// resetStacks leaves the base target under all elements. A null parent layout gives null
		// for all children.
		final LayoutNode<ISyntaxElement> current = layoutStack.peek();
		LayoutNode<ISyntaxElement> layout = null;
		if (current != null) {
			layout = whitespacePreserver.resolveTarget(element, current);
		}
		layoutStack.push(layout);
	}

	private ISyntaxElement popElement() {
		layoutStack.pop();
		return elementStack.pop();
	}
	
	private void resetStacks() {
		elementStack.clear();
		layoutStack.clear();
		final LayoutNode<ISyntaxElement> target = whitespacePreserver.getTarget();
		layoutStack.push(target);
	}

	/**
	 * @return the layout on top of the layout stack, or null
	 */
	public LayoutNode<ISyntaxElement> currentLayout() {
		return layoutStack.peek();
	}
	private Object currentThisValue() {
		Variable v = currentExecutionContext().getVariable("this");
		if (v == null)
			return null;
		return v.getValue();
	}
	public String evaluateToString(ExpandStatement statement) {
		final XpandExecutionContext ec = (XpandExecutionContext) currentExecutionContext();
		XpandExecutionContext exCtx = (XpandExecutionContext) ec.cloneWithResource(ec.currentResource());
		// Relies on the cloned context's output being this object: the statement writes into a
		// temporary buffer that is read through current() and then closed.
		exCtx.getOutput().openFile("temp", "buffer");
		statement.evaluate(exCtx);
		String result = current().getBuffer().toString();
		ec.getOutput().closeFile();
		return result;
	}
}
