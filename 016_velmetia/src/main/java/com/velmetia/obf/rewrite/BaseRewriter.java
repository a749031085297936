package com.velmetia.obf.rewrite;

import com.velmetia.xpandpp.ast.GroupStatement;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;

/**
 * This is a base class for rewrite handlers with some common methods.
 * 
 */
public abstract class BaseRewriter implements RewriteHandler {

	/**
	 * Replaces a oldElement in a statement with newElement.
	 * <p>
	 * This is done by replacing the entry in the body of the containing
	 * statement, definition or group alternative.
	 * @param oldElement
	 *            old statement element
	 * @param newElement
	 *            new element to be replaced
	 * @param parent
	 *            containing context
	 */
	protected void replaceStatement(final Statement oldElement,
			final Statement newElement, final ISyntaxElement parent) {
		replaceStatements(new Statement[] { oldElement },
				new Statement[] { newElement }, parent);
	}

	/**
	 * Replaces multiple oldElements in a statement with newElements.
	 * <p>
	 * This is done by replacing the entries in the body of the containing
	 * statement, definition or group alternative.
	 * @param oldElements
	 *            old statement elements
	 * @param newElements
	 *            new elements to be replaced
	 * @param parent
	 *            containing context
	 */
	protected void replaceStatements(final Statement[] oldElements,
			final Statement[] newElements, final ISyntaxElement parent) {
		if (parent instanceof StatementWithBody
				|| parent instanceof AbstractDefinition) {
			// getDeclaredField does not search superclasses, so the field must be looked up on the
			// class that declares body rather than on the runtime subclass of parent.
			final Class<?> clazz = (parent instanceof StatementWithBody) ? StatementWithBody.class
					: AbstractDefinition.class;
			try {
				final Field mem = clazz.getDeclaredField("body");
				mem.setAccessible(true);
				// The body field gets a new array, and the old array is left as it was.
				mem.set(parent, spliceStatements((Statement[]) mem.get(parent),
						oldElements, newElements));
			} catch (final Exception e) {
				throw new RuntimeException("Cannot access element", e);
			}
		} else if (parent instanceof GroupStatement) {
			final Statement[][] alternatives = ((GroupStatement) parent)
					.getBranches();
			// With null oldElements no alternative is searched and the new elements go to the last alternative.
			int stmtIdx = alternatives.length - 1;
			if (oldElements != null) {
				stmtIdx = 0;
				// Only the first old element is searched for, and it is matched by identity; the
				// remaining old elements are expected to follow it in the same alternative.
				outer: for (final Statement[] search : alternatives) {
					for (final Statement stmt : search) {
						if (stmt == oldElements[0]) {
							break outer;
						}
					}
					stmtIdx++;
				}
				// stmtIdx reaches alternatives.length only when every alternative was scanned
				// without a match.
				if (stmtIdx == alternatives.length) {
					throw new IllegalArgumentException(
							"Elements to be removed not found in group alternatives");
				}

			}

			// splice elements into a statement at an index
			alternatives[stmtIdx] = spliceStatements(alternatives[stmtIdx],
					oldElements, newElements);

		} else {
			throw new IllegalArgumentException(
					"Cannot determine parent of replaced statement for "
							+ parent.getClass().getName());
		}
	}

	/**
	 * Removes the old elements and inserts the new ones at their position.
	 *
	 * @param statements containing elements
	 * @param oldElements old elements
	 * @param newElements new elements
	 * @return full length statement
	 */
	private Statement[] spliceStatements(final Statement[] statements,
			final Statement[] oldElements, final Statement[] newElements) {
		int idx = statements.length;
		// With oldElements null, idx stays at statements.length and the new elements are appended
		// after the last statement.
		if (oldElements != null) {
			// indexOf matches with equals, and oldCount entries are removed starting at the found
			// index, so the old elements must be contiguous in the body.
			idx = Arrays.asList(statements).indexOf(oldElements[0]);
		}
		if (idx < 0) {
			throw new IllegalArgumentException(
					"Elements to be removed not found in context body");
		}

		final int oldCount = (oldElements != null) ? oldElements.length : 0;
		final int newCount = (newElements != null) ? newElements.length : 0;

		// For example, 5 statements with 2 old elements at index 1 and 3 new ones give a copy of
		// length 6: [0], new0, new1, new2, [3], [4].
		final Statement[] copy = new Statement[statements.length - oldCount
				+ newCount];
		if (idx > 0) {
			System.arraycopy(statements, 0, copy, 0, idx);
		}
		if (newCount > 0) {
			System.arraycopy(newElements, 0, copy, idx, newCount);
		}
		if (idx + oldCount < statements.length) {
			System.arraycopy(statements, idx + oldCount, copy, idx + newCount,
					statements.length - idx - oldCount);
		}
		return copy;
	}

	/**
	 * Copies the file name and location information from the source to target
	 * object.
	 *
	 * @param target the new target object
	 * @param source the original source
	 */
	protected void copyPosition(final SyntaxElement target,
			final ISyntaxElement source) {
		// Start, end, file name and line are copied so the new element covers the same text span
		// as the element it replaces.
		target.setStart(source.getStart());
		target.setEnd(source.getEnd());
		target.setFileName(source.getFileName());
		target.setLine(source.getLine());
	}

}
