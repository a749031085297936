/*
 * Supplies JFace field-assist proposals listing package qualified names. getProposals cuts the
 * typed text at the caret and normalizes it. It then finds the one model that owns every element
 * from the ElementSource. Next it walks that model's ownership tree, collecting packages whose
 * qualified name contains the query, and turns each match into an ElementProposal. The query and
 * the match list are instance fields shared by these three steps and reset after each call, so
 * calls must not overlap on one instance.
 */
package com.velmetia.obf.proposal;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.NameUtils;
import com.velmetia.obf.text.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;

public
class PackageNameProposalProvider
  implements IContentProposalProvider
{

  /**
   * Gives the provider the elements whose model is searched; it is asked again on every
   * getProposals call, so the set can change between keystrokes.
   */
  public static
  interface ElementSource
  {
    Collection<? extends Element> getElements();
  }


  private final ElementSource elementSource;

  public
  PackageNameProposalProvider(ElementSource elementSource)
  {
    this.elementSource = elementSource;
  }



  /**
   * Packages found in the current call, in tree-walk order; emptied at the start and at the end of
   * getProposals.
   */
  private final List<Package> matchingPackages = new ArrayList<Package>();

  /**
   * Normalized text left of the caret, set by getProposals and read by collectMatchingPackages;
   * null between calls.
   */
  private
  String query;



  public
  IContentProposal[] getProposals(String fullString,
                                  int position)
  {
    matchingPackages.clear();

    // Only the text before the caret counts: for "core.ut" with position 4 the query starts as
    // "core".
    query = fullString.substring(0, position);
    query = StringUtil.normalize(query);
    query = NameUtils.normalizeUmlName(query);

    Package model = null;

    for (Element elem : this.elementSource.getElements())
    {
      Package elementModel;

      // A stereotype's model is the root container of its containment tree, cast to Package; every
      // other element goes through ClassifierUtil.getModel.
      if (elem instanceof Stereotype)
      {
        elementModel = (Package) EcoreUtil.getRootContainer((Stereotype) elem);
      }
      else
      {
        elementModel = ClassifierUtil.getModel(elem);
      }

      // One element without a model ends the whole call with no proposals; the fresh exception is
      // logged for its stack trace.
      if (elementModel == null)
      {
        UmlLabLogger.getInstance().log("Element has no model: %s",
                new RuntimeException(),
                elem);

        return new IContentProposal[0];
      }

      // The first element fixes the model; each later one is only compared to it by identity.
      if (model == null)
      {
        model = elementModel;
        continue;
      }

      if (elementModel != model)
      {
        UmlLabLogger.getInstance().log("Setting the package for multiple elements works only if all selected elements belong to the same model.",
                new RuntimeException());

        return new IContentProposal[0];
      }
    }

    // Reached only when the source yields no elements, since every element either returns early or
    // leaves model set.
    if (model == null)
    {
      throw new RuntimeException("No Model available to search for package name completion proposals");
    }

    collectMatchingPackages(model);
    IContentProposal[] result = createProposals();

    // Emptied so the packages are not held between calls.
    matchingPackages.clear();
    query = null;

    return result;
  }



  /**
   * Depth-first walk over getOwnedElements from elem down. A package matches when the query
   * appears anywhere in its qualified name, by case-sensitive String.contains, so "util" matches
   * both "m::util" and "m::utility::x". The contains check on the list keeps a package reached
   * twice from being added twice.
   */
  private
  void collectMatchingPackages(Element elem)
  {
    if (elem instanceof Package)
    {
      Package mPkg = (Package) elem;
      String qName = mPkg.getQualifiedName();

      if (qName != null &&
          qName.contains(this.query) &&
          !matchingPackages.contains(mPkg))
      {
        matchingPackages.add(mPkg);
      }
    }
    
    for (Element child : elem.getOwnedElements())
    {
      collectMatchingPackages(child);
    }
  }



  private
  IContentProposal[] createProposals()
  {
    List<IContentProposal> result = new ArrayList<IContentProposal>();

    for (Package mPkg : matchingPackages)
    {
      String qName = mPkg.getQualifiedName();
      if (qName != null)
      {
        result.add(new ElementProposal(mPkg, qName, qName.length(), null, qName));
      }
    }

    IContentProposal[] proposals = new IContentProposal[matchingPackages.size()];
    proposals = result.toArray(proposals);
    return proposals;
  }
}
