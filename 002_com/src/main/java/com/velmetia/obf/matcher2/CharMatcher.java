/*
 * Matches one character by scanning the source from the tree node's depth with a BlockSet
 * searcher, honouring ignoreCase. A hit becomes a single RuleNode running from depth to the offset
 * found, and that node is handed to applyVariants. A miss invalidates the tree node. Custom
 * serialization writes either the language name, which readObject resolves back through
 * ReversePlugin, or the searcher object itself.
 */
package com.velmetia.obf.matcher2;

import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.matcher.AbstractMatcher;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.adapters.ReversePlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class CharMatcher extends AbstractMatcher implements Matcher2
{
  /**
   * ch and ignoreCase are final, non-transient fields, so defaultWriteObject and defaultReadObject
   * carry them; only the transient pair needs the custom code below.
   */
  private final char ch;
  private final boolean ignoreCase;

  /**
   * Both fields are transient and rebuilt in readObject from the language name. An instance built
   * with the BlockSet constructor has no language, so its searcher is written as it is.
   */
  private transient BlockSet              searcher;
  private transient TargetLanguage        language;



  private static final long serialVersionUID = 1L;


  public CharMatcher(BlockSet searcher, char ch, boolean ignoreCase)
  {
    this.searcher = searcher;
    this.ch = ch;
    this.ignoreCase = ignoreCase;
  }

  /**
   * language must be non-null. The searcher is taken from its all-blocks set, and the language is
   * kept so serialization can store it by name.
   */
  public CharMatcher(TargetLanguage language, char ch, boolean ignoreCase)
  {
    this.language = language;
    this.searcher = language.getAllBlockSet();
    this.ch = ch;
    this.ignoreCase = ignoreCase;
  }

  private void writeObject(final ObjectOutputStream out)
      throws IOException
  {
    out.defaultWriteObject();

    // A presence flag comes before the name so readObject knows whether a name or the searcher
    // follows. Both methods must keep this order.
    out.writeBoolean(language != null);
    if (language != null)
    {
      out.writeUTF(language.getName());
    }
    else
    {
      out.writeObject(searcher);
    }
  }

  private void readObject(final ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();

    boolean initialized = in.readBoolean();

    if (initialized)
    {
      String langName = in.readUTF();

      // The name is looked up in the plugin's value accessors. An unknown name fails with
      // IllegalStateException rather than leaving searcher null for match to use.
      language = ReversePlugin.getInstance().getValueAccessors().get(langName);

      if (language != null)
      {
        searcher = language.getAllBlockSet();
      }
      else
      {
        throw new IllegalStateException("Could not access TargetLanguage " + langName);
      }
    }
    else
    {
      searcher = (BlockSet) in.readObject();
    }
  }

  @Override
  public final boolean match(TerminalElement currentNode, TreeNode treeNode, WalkContext context)
  {
    char[] input =  context.getSource().getChars();

    int depth        = treeNode.getDepth();
    int offset       = depth;
    int inputSize    = input.length;

    // The search runs from depth up to the input length; -1 is the no-match result checked below.
    offset = searcher.find(input, ch, offset, inputSize, ignoreCase);
    if(offset == -1)
    {
      treeNode.invalidate();
    }
    else
    {
      com.velmetia.ast.TreeNode lastNode = currentNode.getSymbol().getDeepestLastNode();
      int end = offset;

      List<RuleNode> nodes = new ArrayList<>();
      // Only one candidate is built: it has no rule, and its tag is the terminal symbol's deepest
      // last node.
      nodes.add(new RuleNode(depth, end, null, lastNode));

      applyVariants(nodes, depth, treeNode, context, currentNode);
    }
    // Both paths return false; the outcome is carried by invalidation or by the variants applied
    // to treeNode.
    return false;
  }
}
