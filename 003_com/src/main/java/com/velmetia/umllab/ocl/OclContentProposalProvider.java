/*
 * Produces content-assist proposals for OCL expressions written against a UML classifier. Callers
 * set the context classifier, the constraint kind and optionally a content mapper before
 * getProposals runs. getProposals takes the text left of the cursor, asks a shared OCL helper for
 * syntax choices, and turns each choice into a proposal labelled with its name and kind. The
 * mapper can rewrite or drop each proposal's content, operations get a trailing pair of
 * parentheses, and an empty result is replaced by one placeholder proposal.
 */
package com.velmetia.umllab.ocl;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.logging.UmlLabLogger;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.ocl.helper.Choice;
import org.eclipse.ocl.helper.ChoiceKind;
import org.eclipse.ocl.helper.ConstraintKind;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.ocl.uml.UMLEnvironmentFactory;
import org.eclipse.uml2.uml.Classifier;

/**
 * OCL expression content proposal provider
 */
@SuppressWarnings({"rawtypes", "unchecked", "restriction"})
public class OclContentProposalProvider implements IContentProposalProvider {

    // Fields are filled directly by the enclosing provider; there are no setters, so outside code
    // can only read them.
    public static final class ContentProposal implements IContentProposal {

        private String label;

        private String description;

        private int cursorPosition;

        private String content;

        public String getLabel() {

            return this.label;
        }

        public String getDescription() {

            return this.description;
        }

        public int getCursorPosition() {

            return this.cursorPosition;
        }

        public String getContent() {

            return this.content;
        }

    }

    // Thrown by a ProposalContentMapper to drop the current proposal instead of showing it.
    public static class SkipProposalException extends RuntimeException {

        private static final long serialVersionUID = 5188353984665036819L;

    }

    // Computes the text to insert for a proposal. It sees label, description and default content
    // (the choice name) already set, but not yet the cursor position or operation parentheses.
    public static abstract class ProposalContentMapper {

        public abstract String map(IContentProposal proposal);

    }

    // The OCL instance and helper are static and shared by every provider, which is why
    // getProposals sets the helper's context again on every call.
    private static final OCL oclInstance = OCL.newInstance(new UMLEnvironmentFactory());

    private static final OCL.Helper oclHelper = oclInstance.createOCLHelper();

    private Classifier context;

    private ConstraintKind kind;

    private ProposalContentMapper contentMapper;

    /* (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(java.lang.String, int)
     */
    public IContentProposal[] getProposals(String contents, int position) {

        List proposals = new ArrayList();
        // With context or kind missing, the method logs a warning and falls through to the
        // placeholder proposal rather than failing.
        if ((null == this.context) || (null == this.kind)) {
            UmlLabLogger.getInstance()
                    .logWarning("Unable to provide OCL completion proposals - the necessary context information has not bean specified.",
                            new IllegalStateException());
        } else {
            // Only text before the cursor counts; for contents "self.name" with position 5 the
            // prefix is "self.". The position must lie within the string's length or substring
            // throws.
            String oclPrefix = contents.substring(0, position);
            oclHelper.setContext(this.context);
            List choices = oclHelper.getSyntaxHelp(this.kind, oclPrefix);

            for (Choice choice : (List<Choice>) choices) {
                ContentProposal proposal = new ContentProposal();
                ChoiceKind choiceKind = choice.getKind();
                // For a choice named size of kind OPERATION the label reads "size (operation)".
                proposal.label = String.format("%s (%s)", choice.getName(), choiceKind.toString().toLowerCase());
                proposal.description = choice.getDescription();

                // default value
                proposal.content = choice.getName();
                if (null != this.contentMapper) {
                    try {
                        // apply content mapper
                        proposal.content = this.contentMapper.map(proposal);
                    } catch (SkipProposalException ex) {
                        // drop the proposal
                        continue;
                    } catch (Exception e) {
                        // Any other mapper failure is logged, and the proposal is kept with the
                        // content it already had, the choice name.
                        UmlLabLogger.getInstance().log("Unexpected Error while creating completion proposal", e);
                    }
                }
                // A mapper may return null; turning it into an empty string keeps the length call
                // below from failing.
                if (proposal.content == null) {
                    proposal.content = "";
                }

                if (choiceKind == ChoiceKind.OPERATION) {
                    // For example, the content "size" becomes "size()".
                    proposal.content = String.format("%s()", proposal.content);
                }

                // default cursor position
                proposal.cursorPosition = proposal.content.length();

                proposals.add(proposal);
            }
        }
        // This also covers the missing-context case; the placeholder's empty content inserts
        // nothing.
        if (proposals.isEmpty()) {
            // no proposals available
            ContentProposal proposal = new ContentProposal();
            proposal.label = "No completion proposals";
            proposal.description = null;
            proposal.content = "";
            proposal.cursorPosition = 0;

            proposals.add(proposal);
        }
        return (IContentProposal[]) proposals.toArray(new IContentProposal[proposals.size()]);
    }

    /**
     * Sets the context classifier against which OCL should be evaluated.
     *
     * @param context the context classifier to set
     */
    public void setContext(Classifier context) {

        this.context = context;
    }

    /**
     * Sets the expected OCL {@link ConstraintKind constraint kind}.
     *
     * @param kind the OCL constraint kind to set
     */
    public void setKind(ConstraintKind kind) {

        this.kind = kind;
    }

    public void setContentMapper(ProposalContentMapper contentMapper) {

        this.contentMapper = contentMapper;
    }

}
