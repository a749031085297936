/*
 * Edits a UML comment in one of two modes, picked by the params constructor used: replace the
 * elements it annotates, or set its body text. The factory wraps params in a command, and
 * doExecute reads them back through getData().
 */
package com.velmetia.obf.commands;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class CommentEditCommand extends UmlCommand<CommentEditCommand.CommentEditParams> {

	public static class CommentEditParams extends UmlCommand.UmlCommandArguments {
		public final Comment comment;

		public final String body;

		public final Element[] annotatedElements;

		/**
		 * Text mode: annotatedElements stays null, which is what makes doExecute set the body.
		 */
		public CommentEditParams(Comment comment, String newText) {

			this.comment = comment;
			this.body = newText;
			this.annotatedElements = null;
		}

		/**
		 * Element mode: called with no elements, varargs gives an empty array, not null, so
		 * doExecute clears every annotated element.
		 */
		public CommentEditParams(Comment comment, Element... annotatedElements) {

			this.comment = comment;
			this.body = null;
			this.annotatedElements = annotatedElements;
		}

	}

	public static class CommentEditCommandFactory extends UmlCommand.UmlCommandFactory<CommentEditCommand, CommentEditParams> {

		@Override
		public CommentEditCommand create(CommentEditParams params) {

			return new CommentEditCommand(params);
		}
	}

	public CommentEditCommand(CommentEditParams params) {

		super("Edit Comment", params);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor progressMonitor, IAdaptable info) {

		Comment comment = getData().comment;

		// A null comment makes the command do nothing, yet it still reports OK.
		if (comment != null) {

			Element[] annotatedElements = getData().annotatedElements;

			if (annotatedElements != null) {
				// Clearing before adding leaves exactly the given elements, in the given order.
				comment.getAnnotatedElements().clear();
				for (Element annotatedElement : annotatedElements) {
					comment.getAnnotatedElements().add(annotatedElement);
				}

			} else {
				String body = getData().body;

				// A null body is stored as "" rather than null.
				comment.setBody(body == null ? "" : body);
			}
		}

		return Status.OK_STATUS;
	}

}
