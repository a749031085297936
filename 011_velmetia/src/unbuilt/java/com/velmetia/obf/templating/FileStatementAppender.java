/*
 * Holds a FileStatement, its root syntax node and a queue of statement blocks, and hands blocks
 * out on demand through takeBlock. addBlock appends blocks in order, and they are served from the
 * front.
 */
package com.velmetia.obf.templating;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.ElementNode;
import com.velmetia.obf.statements.StatementBlock;

public class FileStatementAppender extends Producer {

	private final FileStatement fileStatement;
	private final ElementNode<ISyntaxElement> rootElement;
	private final List<StatementBlock> blocks;

	public FileStatementAppender(FileStatement fs, Template fd,
			ElementNode<ISyntaxElement> rootElement) {
		super(fd);
		this.fileStatement = fs;
		this.rootElement = rootElement;
		this.blocks = new LinkedList<StatementBlock>();
	}

	/**
	 * Removes the head while more than one block remains, then keeps returning the last one
	 * without removing it: with [A, B], successive calls give A, B, B. An empty queue throws
	 * IndexOutOfBoundsException.
	 */
	public StatementBlock takeBlock() {
		StatementBlock result;
		if (blocks.size() > 1) {
			result = blocks.remove(0);
		} else {
			result = blocks.get(0);
		}
		return result;
	}

	public void addBlock(StatementBlock block) {
		blocks.add(block);
	}

	public FileStatement getFileStatement() {
		return fileStatement;
	}

	public void moveChildrenTo(ElementNode<ISyntaxElement> target) {
		List<ElementNode<ISyntaxElement>> children = rootElement.getChildren();
		for (ElementNode<ISyntaxElement> child : children) {
			target.softAddToChildren(child);
		}
	}

	@Override
	public Object produce() {
		return takeBlock();
	}

}
