/*
 * Parses one entry from a token stream into a small ParseNode tree: an attribute, an operation
 * with parameter children, a chain of package nodes, a class name, a stereotype or a nested class
 * name. parse picks one of two grammars by its flag. Each grammar method picks its branch with a
 * bounded lookahead (a match helper wrapping a scan helper) and only then takes tokens with
 * consumeToken. Lookahead and consumption walk the same linked list of tokens, which is extended
 * from the lexer on demand. Every lookahead is logged in lookaheadCalls against the generation
 * counter. When a consume fails, generateParseError replays the logged scans that reached past the
 * failure point to list the token sequences that would have been accepted.
 */
package com.velmetia.lexer;

import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ParserConstants, which supplies the tokenImage table passed to ParseException. Its
 * fields hold the read position and the lookahead log, so a second call to parse continues from
 * where the first one stopped unless a ReInit method or reInitLexer resets them.
 */
public class Parser implements ParserConstants {

  /**
   * Source of every token linked into the list; reInitLexer replaces it.
   */
  public  Lexer lexer;
  /**
   * Character source built by the stream constructors; the ReInit methods reinitialise this same
   * object instead of building a new one.
   */
  CharStream charStream;

  /**
   * true selects the grammar of parseTypedEntry and false that of parseDeclaration. Both require a
   * kind-0 token after the entry and either return the built node or throw ParseException at the
   * first token that fits no branch.
   */
  public ParseNode parse(boolean typed) throws ParseException {
    return typed ? parseTypedEntry() : parseDeclaration();
  }

  /**
   * Tries the five branches in order, each with a three-token lookahead, and commits to the first
   * whose scan succeeds. Because the scans are bounded, an earlier branch wins whenever its first
   * three tokens match, even if the rest of the input would fit a later one.
   */
  final protected ParseNode parseDeclaration() throws ParseException {
    ParseNode request;
    if (matchTypeHeader(3)) {
      request = parseFieldDecl();
    } else if (matchAnnotationBody(3)) {
      request = parseMethodDecl();
    } else if (matchNameList(3)) {
      request = parseNameChain();
    } else if (matchTypeOnly(3)) {
      // Reached for a lone kind-34 token. For example, with 34 followed by 0: the type-header scan
      // finds no tail, the annotation scan finds no 14, the name-list scan finds neither 7 nor 5
      // 5, and only this test matches.
      request = parseSimpleName();
    } else if (matchSignature(3)) {
      request = parseImportDecl();
    } else {
      // Passing -1 as the expected kind raises the ParseException from generateParseError unless
      // the next token's kind is -1. Because expectedKind is negative, no single kind is added, so
      // the expected list comes only from the replayed lookaheads. The explicit throw after the
      // call covers the case where the call returns.
      consumeToken(-1);
      throw new ParseException();
    }
    // Demands a kind-0 token right after the entry; a following token of any other kind ends the
    // parse with ParseException.
    consumeToken(0);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Accepts exactly one token of kind 31, 30, 26, 27, 28, 19, 20 or 21, tested in that order, and
   * returns it so that callers can store its image as a value. scanModifierRun recognises the same
   * set in the same order during lookahead.
   */
  final public Token parseTypeKeyword() throws ParseException {Token value = null;
    if (matchMethodStart(3)) {
      value = consumeToken(31);
    } else if (matchStaticKw(3)) {
      value = consumeToken(30);
    } else if (matchFinalKw(3)) {
      value = consumeToken(26);
    } else if (matchSynchronizedKw(3)) {
      value = consumeToken(27);
    } else if (matchInterfaceKw(3)) {
      value = consumeToken(28);
    } else if (matchClassKw(3)) {
      value = consumeToken(19);
    } else if (matchEnumKw(3)) {
      value = consumeToken(20);
    } else if (matchAbstractKw(3)) {
      value = consumeToken(21);
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
    {if (true) return value;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Turns one kind-34 token into a CLASSNAME node named by its image. It takes no lookahead of its
   * own because both callers have already checked that the token is kind 34.
   */
  final protected ParseNode parseSimpleName() throws ParseException {Token value = null;ParseNode request;
    value = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.CLASSNAME);
    request.setName(value.image);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds an ATTRIBUTE node from an optional visibility token, a kind-34 name and one of three
   * tails. The first tail is kind 13 plus a keyword value. The second is kind 5, a type of kind 35
   * or 34, an optional kind-41 suffix, then kind 13 plus a keyword value. The third is the same
   * type part without a value.
   */
  final protected ParseNode parseFieldDecl() throws ParseException {Token nameToken = null, typeToken = null, valueToken = null, suffixToken = null, visibilityToken = null;ParseNode request;
    // The visibility test is separate from the name, so the name is read with consumeToken(34)
    // whether or not a visibility token came first.
    if (matchOptionalPrefix(3)) {
      visibilityToken = parseVisibility();
    }
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.ATTRIBUTE);
    request.setName(nameToken.image);
    // The value-only tail is tested first because it alone starts with kind 13, so it cannot be
    // confused with the two tails that start with kind 5.
    if (matchSeparator(3)) {
      consumeToken(13);
      valueToken = parseTypeKeyword();
    } else if (matchBlockHead(20)) {
      consumeToken(5);
      if (matchSemicolonOpt(3)) {
        typeToken = consumeToken(35);
      } else if (matchIdentifier(3)) {
        typeToken = consumeToken(34);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      if (matchTrailingName(3)) {
        suffixToken = consumeToken(41);
      }
      consumeToken(13);
      valueToken = parseTypeKeyword();
    } else if (matchFieldHead(3)) {
      consumeToken(5);
      if (matchValueType(3)) {
        typeToken = consumeToken(35);
      } else if (matchIdentifierOnly(3)) {
        typeToken = consumeToken(34);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      if (matchDefaultTerm(3)) {
        suffixToken = consumeToken(41);
      }
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
    // Only the parts the chosen tail actually read are set. For example, the kind-13 tail leaves
    // typeToken and suffixToken null, so the node gets only a name, a value and perhaps a
    // visibility.
    if (typeToken != null) {
      request.setTypeName(typeToken.image);
    }
    if (valueToken != null) {
      request.setValue(valueToken.image);
    }
    if (suffixToken != null) {
      request.setSuffix(suffixToken.image);
    }
    if (visibilityToken != null) {
      request.setVisibility(visibilityToken.image);
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds an OPERATION node: optional visibility, a kind-34 name, kind 14, a parameter list that
   * may be empty, kind 15, then an optional kind-5 part whose kind-34 or kind-35 token becomes the
   * type name, with an optional kind-41 suffix. Each parameter becomes a PARAMETER child from
   * parseParamDecl, in input order.
   */
  final protected ParseNode parseMethodDecl() throws ParseException {Token nameToken = null, typeToken = null, suffixToken = null, visibilityToken = null;ParseNode request;
    if (matchPrefixNonEmpty(3)) {
      visibilityToken = parseVisibility();
    }
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.OPERATION);
    request.setName(nameToken.image);
    if (visibilityToken != null) {
      request.setVisibility(visibilityToken.image);
    }
    // Kind 14 opens the list and kind 15 closes it. matchIdentList decides whether a parameter is
    // present at all, so 14 directly followed by 15 is accepted.
    consumeToken(14);
    if (matchIdentList(3)) {
      request.addChild(parseParamDecl());
      // Each further parameter must follow a kind-8 token. matchCommaList looks at the 8 and the
      // start of the next parameter together, so for 8 followed by 15 the loop stops and
      // consumeToken(15) fails on the 8.
      while (matchCommaList(3)) {
        consumeToken(8);
        request.addChild(parseParamDecl());
      }
    }
    consumeToken(15);
    // The return-type part is optional. Its lookahead checks kind 5 and a type token before any of
    // them are consumed.
    if (matchArrayDecl(3)) {
      consumeToken(5);
      if (matchIdentAfterDot(3)) {
        typeToken = consumeToken(34);
      } else if (matchWildcardName(3)) {
        typeToken = consumeToken(35);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      if (matchTok41(3)) {
        suffixToken = consumeToken(41);
      }
      request.setTypeName(typeToken.image);
    }
    if (suffixToken != null) {
      request.setSuffix(suffixToken.image);
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds a PARAMETER node from a kind-34 name, an optional type part (kind 5, then 34 or 35,
   * then an optional kind-41 suffix) and an optional kind-13 default whose value comes from
   * parseTypeKeyword. parseMethodDecl and parseClassDecl call it for each list item.
   */
  final protected ParseNode parseParamDecl() throws ParseException {Token nameToken = null, typeToken = null, valueToken = null, suffixToken = null;ParseNode request;
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.PARAMETER);
    request.setName(nameToken.image);
    if (matchSuffixes(3)) {
      consumeToken(5);
      if (matchIdent34(3)) {
        typeToken = consumeToken(34);
      } else if (matchType35(3)) {
        typeToken = consumeToken(35);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      if (matchTerm41(3)) {
        suffixToken = consumeToken(41);
      }
      request.setTypeName(typeToken.image);
    }
    // matchBlockOrSemi needs kind 13 followed by one of the keyword kinds. A 13 followed by
    // anything else is left unread here, and the caller then fails on it when it expects 8 or 15.
    if (matchBlockOrSemi(3)) {
      consumeToken(13);
      valueToken = parseTypeKeyword();
      request.setValue(valueToken.image);
    }
    if (suffixToken != null) {
      request.setSuffix(suffixToken.image);
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds a STEREOTYPE node from two kind-12 tokens, a kind-34 name and an optional pair of
   * kind-11 tokens. Only the name's image is kept.
   */
  final protected ParseNode parseImportDecl() throws ParseException {Token nameToken = null;ParseNode request;
    consumeToken(12);
    consumeToken(12);
    nameToken = consumeToken(34);
    // Both kind-11 tokens are checked before either is consumed, so a single 11 is left for the
    // caller's final consumeToken(0), which rejects it.
    if (matchDoubleToken11(3)) {
      consumeToken(11);
      consumeToken(11);
    }
    request = new ParseNode();
    request.setKind(ParseNodeKind.STEREOTYPE);
    request.setName(nameToken.image);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds a chain of PACKAGE nodes from kind-34 names joined by separators, and returns the
   * first. For example, 34 "a", 7, 34 "b", 7, 34 "c" gives a with child b, which has child c. At
   * least one separator and name must follow the first name.
   */
  final protected ParseNode parseNameChain() throws ParseException {Token nameToken = null;ParseNode request = null;ParseNode child = null;ParseNode cur = null;
    nameToken = consumeToken(34);
    // request stays on the root while child walks down. Each new node is added under the previous
    // one, not under the root, so the result is one path rather than a list of siblings.
    request = child = new ParseNode();
    request.setKind(ParseNodeKind.PACKAGE);
    request.setName(nameToken.image);
    label_2:
    while (true) {
      // A separator is either one kind-7 token or two kind-5 tokens. matchTwoTokens5 checks both
      // 5s, so a single 5 followed by a name falls into the error branch.
      if (matchToken7(3)) {
        consumeToken(7);
      } else if  (matchTwoTokens5(3)) {
        consumeToken(5);
        consumeToken(5);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      nameToken = consumeToken(34);
      cur = child;
      child = new ParseNode();
      child.setKind(ParseNodeKind.PACKAGE);
      child.setName(nameToken.image);
      cur.addChild(child);
      // matchLoopSeq checks a whole separator plus the following name, so the loop goes on only
      // when another complete step is present. Otherwise the remaining tokens are left for the
      // caller's consumeToken(0).
      if (!matchLoopSeq(3)) {
        break label_2;
      }
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Accepts kind 12, kind 34, an optional kind-8 and kind-34 pair, and a closing kind 11. It
   * returns a fresh ParseNode that carries none of the consumed images.
   */
  final protected ParseNode parseSkipDecl() throws ParseException {Token token;
    consumeToken(12);
    token = consumeToken(34);
    if (matchIdTail(3)) {
      consumeToken(8);
      token = consumeToken(34);
    }
    consumeToken(11);
    {if (true) return new ParseNode();}
    throw new Error("Missing return statement in function");
  }

  /**
   * Grammar used by parse(true). It tries, in order, an attribute signature, a parenthesised
   * operation, a 34-7-34 nested name and a lone kind-34 name, each on three tokens. Like
   * parseDeclaration, it then requires kind 0.
   */
  final protected ParseNode parseTypedEntry() throws ParseException {ParseNode request;
    if (matchQualifiedName(3)) {
      request = parseFieldSig();
    } else if  (matchImportKw(3)) {
      request = parseClassDecl();
    } else if (matchNameLookahead(3)) {
      request = parseSpecialDecl();
    } else if  (matchModifierTerm(3)) {
      request = parseSimpleName();
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
    consumeToken(0);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds an ATTRIBUTE node with a kind-34 name in one of four forms: 34 5 before kind 0; 34 13;
   * 34 5 followed by 36 or 34; or that form followed by 13. A type name is set only in the last
   * two forms.
   */
  final protected ParseNode parseFieldSig() throws ParseException {Token nameToken = null, typeToken = null;ParseNode request;
    // The lookahead for this form includes the kind-0 token, but only 34 and 5 are consumed here.
    // The 0 is left for parseTypedEntry's final consumeToken(0).
    if (matchPairHead(3)) {
      nameToken = consumeToken(34);
      consumeToken(5);
    } else if (matchPairSemi(3)) {
      nameToken = consumeToken(34);
      consumeToken(13);
    } else if (matchPairIdent(3)) {
      nameToken = consumeToken(34);
      consumeToken(5);
      // Both kind 36 and kind 34 are accepted as the type token. Either image becomes the type
      // name below.
      if (matchTok36(3)) {
        typeToken = consumeToken(36);
      } else if (matchIdentFollow(3)) {
        typeToken = consumeToken(34);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
    } else if  (matchPairBracket(3)) {
      nameToken = consumeToken(34);
      consumeToken(5);
      if (matchTok36b(3)) {
        typeToken = consumeToken(36);
      } else if (matchIdentTail(3)) {
        typeToken = consumeToken(34);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      consumeToken(13);
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
    // The node is built after the branch so that all four forms share one construction. typeToken
    // stays null in the first two forms.
    request = new ParseNode();
    request.setKind(ParseNodeKind.ATTRIBUTE);
    request.setName(nameToken.image);
    if (typeToken != null) {
      request.setTypeName(typeToken.image);
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds an OPERATION node in the same shape as parseMethodDecl, but with no visibility and no
   * suffix: a kind-34 name, kind 14, optional PARAMETER children separated by kind 8, kind 15, and
   * an optional kind-5 part whose kind-34 or kind-35 token becomes the type name.
   */
  final protected ParseNode parseClassDecl() throws ParseException {Token nameToken = null;ParseNode request;
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.OPERATION);
    request.setName(nameToken.image);
    consumeToken(14);
    if  (matchCommaListRest(3))  {
      request.addChild(parseParamDecl());
      while (matchCommaItem(3)) {
        consumeToken(8);
        request.addChild(parseParamDecl());
      }
    }
    consumeToken(15);
    if (matchTailBracket(3)) {
      consumeToken(5);
      if (matchIdent34b(3)) {
        // nameToken is reused for the type token. The name was already copied into the node, so
        // overwriting it does not change the node's name.
        nameToken = consumeToken(34);
      } else if (matchTok35b(3)) {
        nameToken = consumeToken(35);
      } else {
        consumeToken(-1);
        throw new ParseException();
      }
      request.setTypeName(nameToken.image);
    }
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Reads 34 5 34 as a PARAMETER with a name and a type name. Nothing is optional, so any other
   * shape throws from consumeToken.
   */
  final protected ParseNode parseTypedName() throws ParseException {Token nameToken = null;ParseNode request;
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.PARAMETER);
    request.setName(nameToken.image);
    consumeToken(5);
    nameToken = consumeToken(34);
    request.setTypeName(nameToken.image);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Builds a NESTEDCLASSNAME node from 34 7 34. Only the first kind-34 image becomes the name; the
   * second token is consumed and not stored.
   */
  final protected ParseNode parseSpecialDecl() throws ParseException {Token nameToken = null;ParseNode request;
    nameToken = consumeToken(34);
    request = new ParseNode();
    request.setKind(ParseNodeKind.NESTEDCLASSNAME);
    request.setName(nameToken.image);
    consumeToken(7);
    consumeToken(34);
    {if (true) return request;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Accepts one token of kind 37, 38, 39 or 40 and returns it; callers store its image as the
   * node's visibility.
   */
  final protected Token parseVisibility() throws ParseException {Token value = null;
    if (matchTok37(3)) {
      value = consumeToken(37);
    } else if (matchTok38(3)) {
      value = consumeToken(38);
    } else if (matchTok39(3)) {
      value = consumeToken(39);
    } else if (matchTok40(3)) {
      value = consumeToken(40);
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
    {if (true) return value;}
    throw new Error("Missing return statement in function");
  }

  // Syntactic lookahead checks; each records its call under its own index
  private boolean matchTypeHeader(int lookaheadAmount) {
    // Every match helper follows this pattern. It sets the budget, starts the scan at the current
    // token and runs its scan helper. It reports success when the scan returns false, meaning the
    // input agreed to the end of the rule, or when the scan throws scanError, meaning the budget
    // ran out with every token so far agreeing. Its finally block logs the call under a fixed
    // index. That index must equal the helper's case number in processLookaheads and stay below
    // 61, the size of lookaheadCalls.
    this.scanLookahead = lookaheadAmount;
    // Setting lastScanToken equal to scanToken puts the scan at its frontier, so the first
    // scanKind call reads a new token and charges the budget. token itself never moves during
    // lookahead.
    this.lastScanToken = this.scanToken = this.token;
    // Scan helpers return true on mismatch, hence the negation.
    try { return !scanTypeHeader(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(0, lookaheadAmount); }
  }

  private boolean matchAnnotationBody(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanAnnotationBody(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(1, lookaheadAmount); }
  }

  private boolean matchNameList(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanNameList(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(2, lookaheadAmount); }
  }

  private boolean matchTypeOnly(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTypeOnly(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(3, lookaheadAmount); }
  }

  private boolean matchSignature(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanSignature(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(4, lookaheadAmount); }
  }

  private boolean matchMethodStart(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanMethodStart(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(5, lookaheadAmount); }
  }

  private boolean matchStaticKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanStaticKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(6, lookaheadAmount); }
  }

  private boolean matchFinalKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanFinalKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(7, lookaheadAmount); }
  }

  private boolean matchSynchronizedKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanSynchronizedKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(8, lookaheadAmount); }
  }

  private boolean matchInterfaceKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanInterfaceKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(9, lookaheadAmount); }
  }

  private boolean matchClassKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanClassKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(10, lookaheadAmount); }
  }

  private boolean matchEnumKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanEnumKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(11, lookaheadAmount); }
  }

  private boolean matchAbstractKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanAbstractKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(12, lookaheadAmount); }
  }

  private boolean matchOptionalPrefix(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanOptionalPrefix(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(13, lookaheadAmount); }
  }

  private boolean matchSemicolonOpt(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanSemicolonOpt(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(14, lookaheadAmount); }
  }

  private boolean matchIdentifier(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentifier(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(15, lookaheadAmount); }
  }

  private boolean matchTrailingName(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTrailingName(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(16, lookaheadAmount); }
  }

  private boolean matchValueType(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanValueType(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(17, lookaheadAmount); }
  }

  private boolean matchIdentifierOnly(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentifierOnly(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(18, lookaheadAmount); }
  }

  private boolean matchDefaultTerm(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanDefaultTerm(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(19, lookaheadAmount); }
  }

  private boolean matchSeparator(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanSeparator(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(20, lookaheadAmount); }
  }

  private boolean matchBlockHead(int lookaheadAmount) {
    // Logged under index 21 with whatever budget the caller passes; parseFieldDecl passes 20, so
    // the replay in processLookaheads also uses 20.
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanBlockHead(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(21, lookaheadAmount); }
  }

  private boolean matchFieldHead(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanFieldHead(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(22, lookaheadAmount); }
  }

  private boolean matchPrefixNonEmpty(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanPrefixNonEmpty(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(23, lookaheadAmount); }
  }

  private boolean matchCommaList(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanCommaList(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(24, lookaheadAmount); }
  }

  private boolean matchIdentList(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentList(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(25, lookaheadAmount); }
  }

  private boolean matchIdentAfterDot(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentAfterDot(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(26, lookaheadAmount); }
  }

  private boolean matchWildcardName(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanWildcardName(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(27, lookaheadAmount); }
  }

  private boolean matchTok41(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok41(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(28, lookaheadAmount); }
  }

  private boolean matchArrayDecl(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanArrayDecl(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(29, lookaheadAmount); }
  }

  private boolean matchIdent34(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdent34(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(30, lookaheadAmount); }
  }

  private boolean matchType35(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanType35(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(31, lookaheadAmount); }
  }

  private boolean matchTerm41(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTerm41(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(32, lookaheadAmount); }
  }

  private boolean matchSuffixes(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanSuffixes(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(33, lookaheadAmount); }
  }

  private boolean matchBlockOrSemi(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanBlockOrSemi(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(34, lookaheadAmount); }
  }

  private boolean matchDoubleToken11(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanDoubleToken11(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(35, lookaheadAmount); }
  }

  private boolean matchToken7(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanToken7(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(36, lookaheadAmount); }
  }

  private boolean matchTwoTokens5(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTwoTokens5(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(37, lookaheadAmount); }
  }

  private boolean matchLoopSeq(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanLoopSeq(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(38, lookaheadAmount); }
  }

  private boolean matchIdTail(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdTail(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(39, lookaheadAmount); }
  }

  private boolean matchQualifiedName(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanQualifiedName(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(40, lookaheadAmount); }
  }

  private boolean matchImportKw(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanImportKw(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(41, lookaheadAmount); }
  }

  private boolean matchNameLookahead(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanNameLookahead(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(42, lookaheadAmount); }
  }

  private boolean matchModifierTerm(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanModifierTerm(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(43, lookaheadAmount); }
  }

  private boolean matchTok36(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok36(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(44, lookaheadAmount); }
  }

  private boolean matchIdentFollow(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentFollow(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(45, lookaheadAmount); }
  }

  private boolean matchTok36b(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok36b(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(46, lookaheadAmount); }
  }

  private boolean matchIdentTail(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdentTail(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(47, lookaheadAmount); }
  }

  private boolean matchPairHead(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanPairHead(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(48, lookaheadAmount); }
  }

  private boolean matchPairSemi(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanPairSemi(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(49, lookaheadAmount); }
  }

  private boolean matchPairIdent(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanPairIdent(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(50, lookaheadAmount); }
  }

  private boolean matchPairBracket(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanPairBracket(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(51, lookaheadAmount); }
  }

  private boolean matchCommaItem(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanCommaItem(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(52, lookaheadAmount); }
  }

  private boolean matchCommaListRest(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanCommaListRest(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(53, lookaheadAmount); }
  }

  private boolean matchIdent34b(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanIdent34b(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(54, lookaheadAmount); }
  }

  private boolean matchTok35b(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok35b(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(55, lookaheadAmount); }
  }

  private boolean matchTailBracket(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTailBracket(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(56, lookaheadAmount); }
  }

  private boolean matchTok37(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok37(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(57, lookaheadAmount); }
  }

  private boolean matchTok38(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok38(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(58, lookaheadAmount); }
  }

  private boolean matchTok39(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok39(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(59, lookaheadAmount); }
  }

  private boolean matchTok40(int lookaheadAmount) {
    this.scanLookahead = lookaheadAmount;
    this.lastScanToken = this.scanToken = this.token;
    try { return !scanTok40(); }
    catch(LookaheadSuccess ls) { return true; }
    finally { pushLookahead(60, lookaheadAmount); }
  }

  // Scan helpers: each returns true when the input does not match
  private boolean scanOptionalPrefix() {
    // One visibility token of kind 37 to 40; callers treat it as optional by rewinding on failure.
    if (scanPrefixOpt()) return true;
    return false;
  }

  /**
   * Follows parseFieldDecl's structure without building nodes: optional visibility, a kind-34
   * name, then one of the three tails. Rewinding sets only scanToken back and keeps lastScanToken
   * and scanLookahead, so tokens already read are not charged again when they are scanned a second
   * time.
   */
  private boolean scanTypeHeaderBody() {
    Token xsp;
    xsp = scanToken;
    // Optional part: on mismatch scanToken returns to xsp, and scanning goes on as if the part
    // were absent.
    if (scanOptionalPrefix()) scanToken = xsp;
    if (scanKind(34)) return true;
    xsp = scanToken;
    // The three tails are tried in parseFieldDecl's order, each from the same saved position. The
    // whole scan fails only if all three fail.
    if (scanSeparator()) { scanToken = xsp; if (scanBlockHead()) { scanToken = xsp; if (scanFieldHead()) return true; } }
    return false;
  }

  private boolean scanModifierTerm() {
    if (scanTypeRef()) return true;
    return false;
  }

  private boolean scanNameLookahead() {
    if (scanIdentSeq()) return true;
    return false;
  }

  private boolean scanRepeatedModifiers() {
    Token xsp;
    xsp = scanToken;
    // Succeeds if any of parseFieldSig's four forms matches, tried in the same order parseFieldSig
    // uses.
    if (scanPairHead()) { scanToken = xsp; if (scanPairSemi()) { scanToken = xsp; if (scanPairIdent()) { scanToken = xsp; if (scanPairBracket()) return true; } } }
    return false;
  }

  private boolean scanImportKw() {
    if (scanFieldTail()) return true;
    return false;
  }

  private boolean scanQualifiedName() {
    if (scanRepeatedModifiers()) return true;
    return false;
  }

  /**
   * Sequence check: kind 8, then kind 34. The first mismatch returns true.
   */
  private boolean scanIdTail() {
    if (scanKind(8)) return true;
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanTypeRef() {
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanAbstractKw() {
    if (scanKind(21)) return true;
    return false;
  }

  private boolean scanEnumKw() {
    if (scanKind(20)) return true;
    return false;
  }

  private boolean scanClassKw() {
    if (scanKind(19)) return true;
    return false;
  }

  private boolean scanInterfaceKw() {
    if (scanKind(28)) return true;
    return false;
  }

  private boolean scanSynchronizedKw() {
    if (scanKind(27)) return true;
    return false;
  }

  private boolean scanFinalKw() {
    if (scanKind(26)) return true;
    return false;
  }

  private boolean scanStaticKw() {
    if (scanKind(30)) return true;
    return false;
  }

  private boolean scanMethodStart() {
    if (scanKind(31)) return true;
    return false;
  }

  private boolean scanSignature() {
    if (scanSignatureParts()) return true;
    return false;
  }

  private boolean scanTypeOnly() {
    if (scanTypeRef()) return true;
    return false;
  }

  private boolean scanNameList() {
    if (scanRepeatedNames()) return true;
    return false;
  }

  private boolean scanModifierRun() {
    Token xsp;
    xsp = scanToken;
    // The same eight kinds as parseTypeKeyword, in the same order. Each try restarts from xsp, and
    // the run fails only if the next token is none of them.
    if (scanMethodStart()) { scanToken = xsp; if (scanStaticKw()) { scanToken = xsp; if (scanFinalKw()) { scanToken = xsp; if (scanSynchronizedKw()) { scanToken = xsp; if (scanInterfaceKw()) { scanToken = xsp; if (scanClassKw()) { scanToken = xsp; if (scanEnumKw()) { scanToken = xsp; if (scanAbstractKw()) return true; } } } } } } }
    return false;
  }

  private boolean scanAnnotationBody() {
    if (scanAnnotationHead()) return true;
    return false;
  }

  /**
   * Two consecutive kind-5 tokens; the separator alternative in parseNameChain.
   */
  private boolean scanTwoTokens5() {
    if (scanKind(5)) return true;
    if (scanKind(5)) return true;
    return false;
  }

  private boolean scanTypeHeader() {
    if (scanTypeHeaderBody()) return true;
    return false;
  }

  private boolean scanToken7() {
    if (scanKind(7)) return true;
    return false;
  }

  private boolean scanLoopSeq() {
    Token xsp;
    xsp = scanToken;
    // One step of parseNameChain's loop: a kind-7 token or two kind-5 tokens, then a kind-34 name.
    if (scanToken7()) { scanToken = xsp; if (scanTwoTokens5()) return true; }
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanDoubleToken11() {
    if (scanKind(11)) return true;
    if (scanKind(11)) return true;
    return false;
  }

  /**
   * A kind-34 name, at least one step, then as many further steps as match. Each successful step
   * reads at least two tokens, so the loop ends either by break on the first failing step, which
   * is rewound, or by scanError once the budget runs out.
   */
  private boolean scanRepeatedNames() {
    Token xsp;
    if (scanKind(34)) return true;
    if (scanLoopSeq()) return true;
    while (true) {
      xsp = scanToken;
      if (scanLoopSeq()) { scanToken = xsp; break; }
    }
    return false;
  }

  private boolean scanTok41() {
    if (scanKind(41)) return true;
    return false;
  }

  /**
   * Kind 12, kind 12, then kind 34, the opening that parseImportDecl consumes.
   */
  private boolean scanSignatureParts() {
    if (scanKind(12)) return true;
    if (scanKind(12)) return true;
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanTok40() {
    if (scanKind(40)) return true;
    return false;
  }

  private boolean scanTok39() {
    if (scanKind(39)) return true;
    return false;
  }

  private boolean scanTok38() {
    if (scanKind(38)) return true;
    return false;
  }

  private boolean scanTok37() {
    if (scanKind(37)) return true;
    return false;
  }

  private boolean scanTrailingName() {
    if (scanKind(41)) return true;
    return false;
  }

  private boolean scanWildcardName() {
    if (scanKind(35)) return true;
    return false;
  }

  /**
   * Same test as scanSeparator: kind 13 followed by one keyword kind.
   */
  private boolean scanBlockOrSemi() {
    if (scanKind(13)) return true;
    if (scanModifierRun()) return true;
    return false;
  }

  private boolean scanPrefixOpt() {
    Token xsp;
    xsp = scanToken;
    // Any one of kinds 37, 38, 39 and 40, each tried from xsp.
    if (scanTok37()) { scanToken = xsp; if (scanTok38()) { scanToken = xsp; if (scanTok39()) { scanToken = xsp; if (scanTok40()) return true; } } }
    return false;
  }

  private boolean scanTerm41() {
    if (scanKind(41)) return true;
    return false;
  }

  private boolean scanType35() {
    if (scanKind(35)) return true;
    return false;
  }

  private boolean scanDefaultTerm() {
    if (scanKind(41)) return true;
    return false;
  }

  private boolean scanIdent34() {
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanIdentTail() {
    if (scanKind(34)) return true;
    return false;
  }

  /**
   * Kind 34, kind 7, kind 34: the exact shape parseSpecialDecl consumes.
   */
  private boolean scanIdentSeq() {
    if (scanKind(34)) return true;
    if (scanKind(7)) return true;
    if (scanKind(34)) return true;
    return false;
  }

  /**
   * The type part of a parameter: kind 5, then 34 or 35, then an optional kind-41 suffix that is
   * rewound if absent.
   */
  private boolean scanSuffixes() {
    Token xsp;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanIdent34()) { scanToken = xsp; if (scanType35()) return true; }
    xsp = scanToken;
    if (scanTerm41()) scanToken = xsp;
    return false;
  }

  private boolean scanIdentFollow() {
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanIdentifier() {
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanTok35b() {
    if (scanKind(35)) return true;
    return false;
  }

  private boolean scanIdentAfterDot() {
    if (scanKind(34)) return true;
    return false;
  }

  /**
   * A whole parameter as parseParamDecl reads it: a kind-34 name, an optional type part and an
   * optional kind-13 default. Each optional part is rewound on mismatch.
   */
  private boolean scanTailOpt() {
    Token xsp;
    if (scanKind(34)) return true;
    xsp = scanToken;
    if (scanSuffixes()) scanToken = xsp;
    xsp = scanToken;
    if (scanBlockOrSemi()) scanToken = xsp;
    return false;
  }

  private boolean scanIdentifierOnly() {
    if (scanKind(34)) return true;
    return false;
  }

  /**
   * Mirrors parseMethodDecl's return-type part: kind 5, then 34 or 35, then an optional kind 41.
   */
  private boolean scanArrayDecl() {
    Token xsp;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanIdentAfterDot()) { scanToken = xsp; if (scanWildcardName()) return true; }
    xsp = scanToken;
    if (scanTok41()) scanToken = xsp;
    return false;
  }

  /**
   * Kind 8 followed by a complete parameter; used to decide whether parseMethodDecl's loop takes
   * another item.
   */
  private boolean scanCommaList() {
    if (scanKind(8)) return true;
    if (scanTailOpt()) return true;
    return false;
  }

  /**
   * One parameter, then any number of kind-8 parameter items. The loop ends by break on the first
   * failing item or by scanError when the budget is spent.
   */
  private boolean scanIdentList() {
    Token xsp;
    if (scanTailOpt()) return true;
    while (true) {
      xsp = scanToken;
      if (scanCommaList()) { scanToken = xsp; break; }
    }
    return false;
  }

  private boolean scanIdent34b() {
    if (scanKind(34)) return true;
    return false;
  }

  private boolean scanCommaItem() {
    if (scanKind(8)) return true;
    if (scanTailOpt()) return true;
    return false;
  }

  /**
   * The same shape as scanIdentList, under separate helper names and log indices; used for
   * parseClassDecl's list.
   */
  private boolean scanCommaListRest() {
    Token xsp;
    if (scanTailOpt()) return true;
    while (true) {
      xsp = scanToken;
      if (scanCommaItem()) { scanToken = xsp; break; }
    }
    return false;
  }

  /**
   * parseClassDecl's optional tail: kind 5, then 34 or 35, with no suffix test.
   */
  private boolean scanTailBracket() {
    Token xsp;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanIdent34b()) { scanToken = xsp; if (scanTok35b()) return true; }
    return false;
  }

  private boolean scanSemicolonOpt() {
    if (scanKind(35)) return true;
    return false;
  }

  private boolean scanPrefixNonEmpty() {
    if (scanPrefixOpt()) return true;
    return false;
  }

  private boolean scanTok36b() {
    if (scanKind(36)) return true;
    return false;
  }

  /**
   * parseMethodDecl's head: optional visibility, a kind-34 name, kind 14, an optional parameter
   * list, then kind 15. With a budget of three, scanError is thrown on the third new token. For
   * example, kind 37, 34 and 14 are already enough to choose parseMethodDecl.
   */
  private boolean scanAnnotationHead() {
    Token xsp;
    xsp = scanToken;
    if (scanPrefixNonEmpty()) scanToken = xsp;
    if (scanKind(34)) return true;
    if (scanKind(14)) return true;
    xsp = scanToken;
    if (scanIdentList()) scanToken = xsp;
    if (scanKind(15)) return true;
    return false;
  }

  private boolean scanTok36() {
    if (scanKind(36)) return true;
    return false;
  }

  private boolean scanValueType() {
    if (scanKind(35)) return true;
    return false;
  }

  /**
   * parseClassDecl's head: a kind-34 name, kind 14, an optional parameter list, then kind 15.
   */
  private boolean scanFieldTail() {
    Token xsp;
    if (scanKind(34)) return true;
    if (scanKind(14)) return true;
    xsp = scanToken;
    if (scanCommaListRest()) scanToken = xsp;
    if (scanKind(15)) return true;
    return false;
  }

  /**
   * parseFieldDecl's third tail: kind 5, then 35 or 34, then an optional kind 41.
   */
  private boolean scanFieldHead() {
    Token xsp;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanValueType()) { scanToken = xsp; if (scanIdentifierOnly()) return true; }
    xsp = scanToken;
    if (scanDefaultTerm()) scanToken = xsp;
    return false;
  }

  /**
   * parseFieldDecl's second tail: kind 5, then 35 or 34, an optional kind 41, then kind 13 and a
   * keyword kind. These need up to five tokens, which is why parseFieldDecl gives this scan a
   * budget of 20.
   */
  private boolean scanBlockHead() {
    Token xsp;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanSemicolonOpt()) { scanToken = xsp; if (scanIdentifier()) return true; }
    xsp = scanToken;
    if (scanTrailingName()) scanToken = xsp;
    if (scanKind(13)) return true;
    if (scanModifierRun()) return true;
    return false;
  }

  private boolean scanSeparator() {
    if (scanKind(13)) return true;
    if (scanModifierRun()) return true;
    return false;
  }

  /**
   * parseFieldSig's fourth form: 34 5, then 36 or 34. The scan has no kind-13 step.
   */
  private boolean scanPairBracket() {
    Token xsp;
    if (scanKind(34)) return true;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanTok36b()) { scanToken = xsp; if (scanIdentTail()) return true; }
    return false;
  }

  /**
   * parseFieldSig's third form: 34 5, then 36 or 34.
   */
  private boolean scanPairIdent() {
    Token xsp;
    if (scanKind(34)) return true;
    if (scanKind(5)) return true;
    xsp = scanToken;
    if (scanTok36()) { scanToken = xsp; if (scanIdentFollow()) return true; }
    return false;
  }

  /**
   * parseFieldSig's second form: 34 followed by 13.
   */
  private boolean scanPairSemi() {
    if (scanKind(34)) return true;
    if (scanKind(13)) return true;
    return false;
  }

  /**
   * parseFieldSig's first form, including the kind-0 token that follows 34 5.
   */
  private boolean scanPairHead() {
    if (scanKind(34)) return true;
    if (scanKind(5)) return true;
    if (scanKind(0)) return true;
    return false;
  }

  /** Current token. */
  public Token token;

  /** Next token. */
  public Token peekToken;

  /**
   * Kind of the next token as cached by peekKind; every advance of token resets it to -1.
   */
  private int nextKind;

  /**
   * Position of the scan in progress. scanKind moves it forward, and scan helpers put it back to a
   * saved token when they backtrack.
   */
  private Token scanToken;
  /**
   * Furthest token read by the scan in progress. Only reading past it charges scanLookahead.
   */
  private Token lastScanToken;
  /**
   * New tokens the scan may still read. When it reaches 0 on a matching token at the frontier,
   * scanKind throws scanError.
   */
  private int scanLookahead;
  /**
   * Count of tokens consumed since construction or reinitialisation. Lookahead records compare
   * their gen with it to tell whether their scan reached past the current position.
   */
  private int generation;

  /**
   * Thrown to end a scan early once its budget is used up with all tokens matching. Extending
   * Error lets it pass through the scan helpers, which declare no exceptions.
   */
  @SuppressWarnings("serial")
  private static final class LookaheadSuccess extends Error { }

  /**
   * One reused instance, so each early success avoids allocating a new throwable.
   */
  private final LookaheadSuccess scanError = new LookaheadSuccess();
  /** Produce a new Parser using the given InputStream. */
  public Parser(java.io.InputStream stream) {
    this(stream, null);
  }

  /** Produce a new Parser using the given InputStream and encoding. */
  public Parser(java.io.InputStream stream, String encoding) {
    try {
      charStream = new CharStream(stream, encoding, 1, 1);
    } catch (java.io.UnsupportedEncodingException e) {
      // The checked encoding failure is rethrown unchecked, so callers of this constructor see a
      // RuntimeException that wraps it.
      throw new RuntimeException(e);
    }
    lexer = new Lexer(charStream);
    // A blank Token anchors the list before the first real token. consumeToken, getNextToken and
    // getToken read from its next link, so the first lexer token is fetched only when needed.
    token = new Token();
    nextKind = -1;
    generation = 0;
    // Each of the 61 slots starts with a record whose gen is 0. Since generation is never below 0,
    // that record is never treated as live, and pushLookahead can reuse it at once.
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /** Reinit. */
  public void ReInit(java.io.InputStream stream) {
    ReInit(stream, null);
  }

  /** Reinit. */
  public void ReInit(java.io.InputStream stream, String encoding) {
    try {
      charStream.ReInit(stream, encoding, 1, 1);
    } catch (java.io.UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    // The existing lexer is reset onto the reinitialised character stream rather than replaced,
    // and the token list restarts from a fresh anchor.
    lexer.reset(charStream);
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < expectedFlags.length; i++) expectedFlags[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /** Produce a new Parser using the given Reader. */
  public Parser(java.io.Reader stream) {
    charStream = new CharStream(stream, 1, 1);
    lexer = new Lexer(charStream);
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /** Reinit. */
  public void ReInit(java.io.Reader stream) {
    charStream.ReInit(stream, 1, 1);
    lexer.reset(charStream);
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /** Produce a new Parser using the given Lexer. */
  public Parser(Lexer tm) {
    lexer = tm;
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /** Reinit with a Lexer. */
  public void reInitLexer(Lexer tm) {
    // Unlike the ReInit methods, this puts in a different lexer instead of resetting the current
    // one. Position and lookahead state are reset the same way.
    lexer = tm;
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new LookaheadCall();
  }

  /**
   * Advances token by one and returns it if its kind matches. Otherwise it puts the position back
   * and throws the error built by generateParseError.
   */
  private Token consumeToken(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already linked by an earlier lookahead when there is one. This way scans and
    // consumption see the same token objects, and the lexer is asked only for tokens not yet read.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = lexer.nextToken();
    nextKind = -1;
    if (token.kind == kind) {
      // generation advances only on a successful consume, and this ages the lookahead records.
      generation++;
      // The sweep runs on the 101st successful consume and again after every further 101, since
      // the counter restarts at 0. It clears first on records whose gen is below generation, so
      // they no longer keep earlier tokens reachable. Such records are never replayed, because
      // processLookaheads needs gen above generation.
      if (++tokenCount > 100) {
        tokenCount = 0;
        for (int i = 0; i < lookaheadCalls.length; i++) {
          LookaheadCall c = lookaheadCalls[i];
          while (c != null) {
            if (c.gen < generation) c.first = null;
            c = c.next;
          }
        }
      }
      return token;
    }
    // On mismatch token goes back to the last good token, so token.next is the offending one.
    // expectedKind passes the wanted kind into the expected set of the error.
    token = oldToken;
    expectedKind = kind;
    throw generateParseError();
  }

  /** Advances the scan position by one token; true when that token is not of the given kind. */
  private boolean scanKind(int kind) {
    // At the frontier, a step reads a new token, fetching from the lexer only if none is linked
    // yet, and costs one unit of budget. After a backtrack, a step just follows next and costs
    // nothing. Example: with a budget of 3, reading 5 and 34, rewinding, then reading 5 and 34
    // again leaves the budget at 1.
    if (scanToken == lastScanToken) {
      scanLookahead--;
      if (scanToken.next == null) {
        lastScanToken = scanToken = scanToken.next = lexer.nextToken();
      } else {
        lastScanToken = scanToken = scanToken.next;
      }
    } else {
      scanToken = scanToken.next;
    }
    // Only during processLookaheads: counts how many links separate token from scanToken and hands
    // the expected kind and that distance to recordErrorToken.
    if (inLookahead) {
      int i = 0;
      Token tok = token;
      while (tok != null && tok != scanToken) { i++; tok = tok.next; }
      if (tok != null) recordErrorToken(kind, i);
    }
    if (scanToken.kind != kind) return true;
    // Success is signalled early only when the last allowed new token matches at the frontier. A
    // mismatch returns true before this test.
    if (scanLookahead == 0 && scanToken == lastScanToken) throw scanError;
    return false;
  }

  /** Get the next Token. */
  public final Token getNextToken() {
    // Advances without checking the kind. It still bumps generation, but does not count toward the
    // 101-consume sweep in consumeToken.
    if (token.next != null) token = token.next;
    else token = token.next = lexer.nextToken();
    nextKind = -1;
    generation++;
    return token;
  }

  /** Get the specific Token. */
  public final Token getToken(int index) {
    // An index of 0 gives the current token and 1 the next. Missing tokens are fetched and linked,
    // but token itself does not move.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = lexer.nextToken();
    }
    return t;
  }

  private int peekKind() {
    if ((token.next) == null) {
      peekToken = token.next;
      return nextKind = (token.next = lexer.nextToken()).kind;
    }
    peekToken = token.next;
    return nextKind = peekToken.kind;
  }

  /**
   * Expected token sequences for the exception being built; generateParseError clears the list at
   * the start of each call.
   */
  private List<int[]> expectedEntries = new ArrayList<int[]>();
  private int[] expectedEntry;
  /**
   * The kind consumeToken failed on; -1 means none, and generateParseError resets it to -1 after
   * use.
   */
  private int expectedKind = -1;

  /**
   * Kinds of the sequence being recorded during replay. A step at distance d is stored at index d
   * - 1, and recordErrorToken ignores distances of 100 or more, which keeps the index in bounds.
   */
  private int[] lastTokens = new int[100];

  /**
   * Length of the sequence held in lastTokens.
   */
  private int errorTokenCount;

  /** Builds a ParseException listing the expected token sequences. */
  public ParseException generateParseError() {
    expectedEntries.clear();
    boolean[] la1tokens = new boolean[42];
    // The kind consumeToken failed on becomes a one-token entry. Resetting expectedKind keeps it
    // out of any later error.
    if (expectedKind >= 0) { la1tokens[expectedKind] = true; expectedKind = -1; }
    for (int i = 0; i < expectedFlags.length; i++) {
      if (expectedFlags[i] == generation) {
        for (int j = 0; j < 32; j++) {
          if ((flagsTable0[i] & (1 << j)) != 0) la1tokens[j] = true;
          if ((flagsTable1[i] & (1 << j)) != 0) la1tokens[32 + j] = true;
        }
      }
    }
    // Each flagged kind becomes its own one-element entry, in ascending kind order.
    for (int i = 0; i < 42; i++) {
      if (la1tokens[i]) { expectedEntry = new int[1]; expectedEntry[0] = i; expectedEntries.add(expectedEntry); }
    }
    errorTokenCount = 0;
    // Replays the logged lookaheads to collect multi-token sequences. recordErrorToken(0, 0) then
    // closes the sequence still open, since index 0 never extends one.
    processLookaheads();
    recordErrorToken(0, 0);
    int[][] exptokseq = new int[expectedEntries.size()][];
    for (int i = 0; i < expectedEntries.size(); i++) exptokseq[i] = expectedEntries.get(i);
    // The exception receives the last consumed token, the collected sequences, and tokenImage from
    // ParserConstants.
    return new ParseException(token, exptokseq, tokenImage);
  }

  /**
   * Called with each replayed step's kind and distance. A distance one past the current length
   * extends the sequence. Any other distance copies the current sequence into expectedEntry, and a
   * non-zero distance restarts recording at that depth while keeping the earlier prefix. Example:
   * steps at distances 1, 2 and 3 with kinds 12, 12 and 34 build [12, 12, 34]. A following step at
   * distance 1 then closes it and puts its own kind in slot 0.
   */
  private void recordErrorToken(int kind, int index) {
    // Steps 100 or more tokens away are dropped, so lastTokens is never indexed out of bounds.
    if (index >= 100) return;
    if (index == errorTokenCount + 1) lastTokens[errorTokenCount++] = kind;
    else if (errorTokenCount != 0) {
      expectedEntry = new int[errorTokenCount];
      for (int i = 0; i < errorTokenCount; i++) expectedEntry[i] = lastTokens[i];
      for (int[] e : expectedEntries) {
        if (e.length == expectedEntry.length) {
          boolean match = true;
          for (int i = 0; i < expectedEntry.length; i++) {
            if (e[i] != expectedEntry[i]) { match = false; break; }
          }
          if (match) { expectedEntries.add(expectedEntry); break; }
        }
      }
      if (index != 0) { lastTokens[(errorTokenCount = index) - 1] = kind; }
    }
  }

  public final void enable_tracing() {}
  public final void disable_tracing() {}

  private static int[] flagsTable0;
  private static void initFlagsTable0() {
    flagsTable0 = new int[] {};
  }
  static { initFlagsTable0(); }
  private static int[] flagsTable1;
  private static void initFlagsTable1() {
    flagsTable1 = new int[] {};
  }
  static { initFlagsTable1(); }

  private final int[] expectedFlags = new int[] {};

  private void processLookaheads() {
    // While this flag is set, scanKind reports every step to recordErrorToken.
    inLookahead = true;
    // Walks all 61 slots; the case numbers below must match the indices that the match helpers
    // pass to pushLookahead.
    for (int i = 0; i < 61; i++) {
      // A replay that uses up its budget throws scanError. It is caught outside the do loop, so it
      // also ends the walk of that slot's remaining records.
      try {
        LookaheadCall c = lookaheadCalls[i];
        do {
          // Only scans that read past the current position are replayed, because only they can
          // show what the parser would have accepted at the failing token.
          if (c.gen > generation) {
            // Restores the original budget and start token so that the scan retraces the same
            // steps it took when it was logged.
            scanLookahead = c.arg;
            lastScanToken = scanToken = c.first;
            switch (i) {
              case 0: scanTypeHeader(); break;
              case 1: scanAnnotationBody(); break;
              case 2: scanNameList(); break;
              case 3: scanTypeOnly(); break;
              case 4: scanSignature(); break;
              case 5: scanMethodStart(); break;
              case 6: scanStaticKw(); break;
              case 7: scanFinalKw(); break;
              case 8: scanSynchronizedKw(); break;
              case 9: scanInterfaceKw(); break;
              case 10: scanClassKw(); break;
              case 11: scanEnumKw(); break;
              case 12: scanAbstractKw(); break;
              case 13: scanOptionalPrefix(); break;
              case 14: scanSemicolonOpt(); break;
              case 15: scanIdentifier(); break;
              case 16: scanTrailingName(); break;
              case 17: scanValueType(); break;
              case 18: scanIdentifierOnly(); break;
              case 19: scanDefaultTerm(); break;
              case 20: scanSeparator(); break;
              case 21: scanBlockHead(); break;
              case 22: scanFieldHead(); break;
              case 23: scanPrefixNonEmpty(); break;
              case 24: scanCommaList(); break;
              case 25: scanIdentList(); break;
              case 26: scanIdentAfterDot(); break;
              case 27: scanWildcardName(); break;
              case 28: scanTok41(); break;
              case 29: scanArrayDecl(); break;
              case 30: scanIdent34(); break;
              case 31: scanType35(); break;
              case 32: scanTerm41(); break;
              case 33: scanSuffixes(); break;
              case 34: scanBlockOrSemi(); break;
              case 35: scanDoubleToken11(); break;
              case 36: scanToken7(); break;
              case 37: scanTwoTokens5(); break;
              case 38: scanLoopSeq(); break;
              case 39: scanIdTail(); break;
              case 40: scanQualifiedName(); break;
              case 41: scanImportKw(); break;
              case 42: scanNameLookahead(); break;
              case 43: scanModifierTerm(); break;
              case 44: scanTok36(); break;
              case 45: scanIdentFollow(); break;
              case 46: scanTok36b(); break;
              case 47: scanIdentTail(); break;
              case 48: scanPairHead(); break;
              case 49: scanPairSemi(); break;
              case 50: scanPairIdent(); break;
              case 51: scanPairBracket(); break;
              case 52: scanCommaItem(); break;
              case 53: scanCommaListRest(); break;
              case 54: scanIdent34b(); break;
              case 55: scanTok35b(); break;
              case 56: scanTailBracket(); break;
              case 57: scanTok37(); break;
              case 58: scanTok38(); break;
              case 59: scanTok39(); break;
              case 60: scanTok40(); break;
              default: break;
            }
          }
          c = c.next;
        } while (c != null);
      } catch(LookaheadSuccess ls) { }
    }
    // Cleared again so that ordinary lookahead during parsing does not record error sequences.
    inLookahead = false;
  }

  /**
   * Logs one lookahead call under the helper's index so that generateParseError can replay it
   * later.
   */
  private void pushLookahead(int index, int lookahead) {
    LookaheadCall p = lookaheadCalls[index];
    // Records whose scan still reaches past the current position are kept. The first record that
    // does not is overwritten, and if there is none a new record is appended to the chain.
    while (p.gen > generation) {
      if (p.next == null) { p = p.next = new LookaheadCall(); break; }
      p = p.next;
    }
    // Records how far the scan got. Example: with generation 10 and a budget of 3, a scan failing
    // on its first token leaves scanLookahead 2, so gen is 11; a scan that spends its whole budget
    // leaves 0, so gen is 13. A record stays live until generation catches up with gen.
    p.gen = generation + lookahead - scanLookahead;
    p.first = token;
    p.arg = lookahead;
  }

  /**
   * One logged lookahead: gen is the generation its scan reached, first is the token it started
   * after, and arg is its budget. next links further records for the same helper.
   */
  static final class LookaheadCall {
    int gen;
    Token first;
    int arg;
    LookaheadCall next;
  }

  /**
   * One chain of records for each match helper, indexed 0 to 60.
   */
  private final LookaheadCall[] lookaheadCalls = new LookaheadCall[61];
  /**
   * True only while processLookaheads is replaying scans.
   */
  private boolean inLookahead = false;
  /**
   * Successful consumes since the last sweep of stale lookahead records.
   */
  private int tokenCount = 0;
}
