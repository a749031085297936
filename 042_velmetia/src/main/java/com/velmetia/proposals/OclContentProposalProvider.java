package com.velmetia.proposals;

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
 * A {@link IContentProposalProvider} that implements an OCL content assistant.
 * <p>
 * Call {@link #setContext(Classifier)} and {@link #setConstraintKind(ConstraintKind)} in order to
 * specify the OCL context in which the proposals should be generated.
 * </p>
 */
public class OclContentProposalProvider implements IContentProposalProvider
{
  /**
   * Value holder filled only by getProposals; the fields are set directly rather than through
   * setters.
   */
  public static final class Proposal implements IContentProposal
  {
    private String label;

    private String description;

    private int cursorPosition;

    private String content;

    @Override
    public String getLabel() {
      return label;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public int getCursorPosition() {
      return cursorPosition;
    }

    @Override
    public String getContent() {
      return content;
    }
  }

  public static class SkipProposalException extends RuntimeException
  {
    private static final long serialVersionUID = 5188353984665036819L;
  }

  public static abstract class ProposalTransformer
  {
    /**
     * Transforms the given content proposal into a proposal content type that can be used to
     * complete an OCL text expression.
     * <p>
     * A given implementation should be able to handle each proposal type (package, class, feature,
     * classifier, enumeration, etc), as defined by {@link ChoiceKind}. It is allowed to fail for
     * non-handled types. However, this method must not return <code>null</code>. If you want to
     * skip a proposal, then throw a {@link SkipProposalException}. Otherwise, if the proposal
     * cannot be transformed for any reason, then return {@code proposal.getContent()}, possibly
     * issuing a warning to the logs.
     * </p>
     *
     * @param proposal
     *            the proposal to transform; cannot be <code>null.</code>
     * @return the content type to use for completing the expression.
     */
    public abstract String transform(IContentProposal proposal);
  }

  /**
   * One OCL environment and helper is shared by every provider, so each getProposals call sets the
   * helper's context again before asking it for help.
   */
  private static final OCL oclInstance = OCL
      .newInstance(new UMLEnvironmentFactory());

  private static final OCL.Helper oclHelper = oclInstance.createOCLHelper();

  private Classifier context;

  private ConstraintKind constraintKind;

  private ProposalTransformer contentTransformer;

  /**
   * {@inheritDoc}
   */
  @Override
  public IContentProposal[] getProposals(String contents, int position) {
    List<IContentProposal> result = new ArrayList<>();
    // Both context and constraint kind are required; without either, a warning is logged and only
    // the placeholder entry is returned.
    if (context == null || constraintKind == null) {
      UmlLabLogger
          .getInstance()
          .logWarning(
          "Unable to provide OCL completion proposals - the necessary context information has not bean specified.",
            new IllegalStateException(),
            new Object[0]);
    } else {
      // Only the text before the cursor is parsed; position must lie in 0..contents.length() or
      // substring throws.
      String textBeforeCursor = contents.substring(0, position);
      oclHelper.setContext(context);
      List<Choice> choices = oclHelper.getSyntaxHelp(constraintKind, textBeforeCursor);
      for (Choice choice : choices) {
        Proposal proposal = new Proposal();
        ChoiceKind kind = choice.getKind();
        // The label is the name followed by the kind in lower case, in parentheses.
        proposal.label = String.format("%s (%s)", choice.getName(), kind.toString()
            .toLowerCase());
        proposal.description = choice.getDescription();
        proposal.content = choice.getName();
        if (contentTransformer != null) {
          try {
            proposal.content = contentTransformer.transform(proposal);
          } catch (@SuppressWarnings("unused") SkipProposalException e) {
            continue;
          } catch (Exception e) {
            UmlLabLogger
                .getInstance()
                .log("Unexpected Error while creating completion proposal", e, new Object[0]);
            // if any other exception escapes, then keep proposal.content as-is
            // but reassign it if it's null
          }
        }
        // A null content becomes empty so that appending and length() below cannot fail.
        if (proposal.content == null) {
          proposal.content = "";
        }
        // Operations get empty parentheses with the cursor after them: "size" becomes "size()"
        // with cursor 6.
        if (kind == ChoiceKind.OPERATION) {
          proposal.content += "()";
        }
        proposal.cursorPosition = proposal.content.length();
        result.add(proposal);
      }
    }
    // show a placeholder item when there is nothing to propose
    if (result.isEmpty()) {
      Proposal proposal = new Proposal();
      proposal.label = "No completion proposals";
      proposal.description = null;
      proposal.content = "";
      proposal.cursorPosition = 0;
      result.add(proposal);
    }
    return result.toArray(new IContentProposal[result.size()]);
  }

  public void setContext(Classifier context) {
    this.context = context;
  }

  public void setConstraintKind(ConstraintKind constraintKind) {
    this.constraintKind = constraintKind;
  }

  public void setContentTransformer(ProposalTransformer contentTransformer) {
    this.contentTransformer = contentTransformer;
  }
}
