/*
 * Replaces all keywords of a UML element with those parsed from comma-separated text. doExecute
 * splits the text with splitKeywords and passes the list to applyKeywords. Both helpers are public
 * and static, so they can be used without a command.
 */
package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;

import com.velmetia.uml.messages.UmlLabMessages;

public class SetKeywordsCommand extends UmlCommand<SetKeywordsCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetKeywordsCommand, Arguments> {
		@Override
		public SetKeywordsCommand create(Arguments arguments) {
			return new SetKeywordsCommand(arguments);
		}
	}

	protected SetKeywordsCommand(Arguments arguments) {
		super(UmlLabMessages.SetKeywordsOperation_0, arguments);
	}

	public static class Arguments extends UmlCommandArguments {

		public final Element element;
		public final String newText;

		public Arguments(Element element, String newText) {
			this.newText = newText;
			this.element = element;
		}
	}

	/**
	 * Null or empty text yields an empty list. All space characters are removed, then the text is
	 * cut at each comma. For example, "a, b" gives [a, b], and "a,,b" gives [a, , b] with an empty
	 * entry. A trailing comma adds nothing, because the loop ends once the remaining text is
	 * empty.
	 */
	public static List<String> splitKeywords(String keywords) {
		List<String> output = new ArrayList<String>();
		if (keywords == null || keywords.length() == 0) {
			return output;
		}
		keywords = keywords.replace(" ", "");
		while (keywords.length() > 0) {
			if (!keywords.contains(",")) {
				output.add(keywords);
				break;
			}
			output.add(keywords.substring(0, keywords.indexOf(",")));
			keywords = keywords.substring(keywords.indexOf(",") + 1);
		}
		return output;
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final SetKeywordsCommand.Arguments oper = getData();
		applyKeywords(oper.element, splitKeywords(oper.newText));
		return Status.OK_STATUS;
	}

	public static Element applyKeywords(Element element, List<String> keywords) {
		// The loop iterates over a copy because removeKeyword changes the element's keyword list.
		// All old keywords are removed before the new ones are added, in list order.
		for (String oldKeyword : new ArrayList<String>(element.getKeywords())) {
			element.removeKeyword(oldKeyword);
		}
		for (String newKeyword : keywords) {
			element.addKeyword(newKeyword);
		}
		return element;
	}
}
