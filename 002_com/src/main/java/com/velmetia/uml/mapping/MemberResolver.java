package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.ClassHandlerImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

/**
 * Resolver for a member of some name and some meta type within a namespace; the member
 * need not represent a type.
 */
public abstract class MemberResolver extends MetaclassResolver
{

  /**
   * Handler that is tied to the specific binding (which is shared with other handlers).
   */
  private final class MemberHandler extends ElementBinding
  {
    private MemberHandler(ClassHandler handler)
    { super(handler); }

    @Override
    protected Object compute(InfoNode node, LoadState loadState, ResolverContext context)
    { 
      Object obj = null;
      // A namespace whose container is null (all that the template tells of the model) is the
      // root of the template's "this"; one whose container is only known not to be null waits.
      if (getValues().get(CONTAINER_FEATURE) instanceof NullValue) {
        for (InfoNode scope = node; scope != null && ((NullValue)getValues().get(CONTAINER_FEATURE)).isNull(); scope = scope.getParent())
          if (scope.getValues().get("${this}") instanceof EObject)
            return EcoreUtil.getRootContainer((EObject)scope.getValues().get("${this}"));
        return null;
      }
      // Resolves only when exactly the two handled features, name and container, are present.
      if (getValues().size() == 2) {
        ObjectValue cntrValue = (ObjectValue)getValues().get(CONTAINER_FEATURE);
        Object cntrObj = cntrValue.getValue();
        if (cntrObj instanceof Namespace) {
          Value nameObj = (Value)getValues().get(NAME_FEATURE);
          String name = nameObj.asString();
          Namespace cntr = (Namespace)cntrObj;
          // The search is case-sensitive and restricted to the handler's metaclass.
          NamedElement member = 
              cntr.getMember(name, false, ((ClassHandlerImpl)getHandler()).getEClass());
          if (member != null)
            obj = member;
          else
            obj = lookupMember(cntr, name);
        }
      }

      return obj;
    }
    
    @Override
    public boolean accepts(String name)
    {
      return NAME_FEATURE.equals(name) ||
         CONTAINER_FEATURE.equals(name);
    }
  }
  
  public MemberResolver(EClass eClass)
  {
    super(eClass);
  }
  
  @Override
  public Object createHandler(ClassHandler handler, Variable variabel, InfoNode node)
  { return new MemberHandler(handler); }

  /**
   * Looks up a member that wasn't found among the members of the namespace
   * @param ns
   * @param name
   * @see MemberHandler#resolveValue(InfoNode, LoadState, ResolverContext)
   * @return the found member or <code>null</code>
   */
  protected abstract NamedElement lookupMember(Namespace ns, String name);
}
