package com.velmetia.obf.xpand;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

public class XpandppLexer extends Lexer {
    public static final int ENDAROUND=29;
    public static final int FOR=28;
    public static final int RPAREN=27;
    public static final int STAR=26;
    public static final int COMMA=25;
    public static final int LPAREN=24;
    public static final int EOF=-1;
    public static final int AROUND=23;
    public static final int EXTENSION=22;
    public static final int IMPORT=21;
    public static final int Identifier=9;
    public static final int SEPARATOR=38;
    public static final int FOREACH=37;
    public static final int ONFILECLOSE=39;
    public static final int MINUS=34;
    public static final int COMMENT=5;
    public static final int ENDDEFINE=33;
    public static final int EXPAND=36;
    public static final int ERROR=35;
    public static final int DOUBLE_COLON=30;
    public static final int FRAGMENT=32;
    public static final int DEFINE=31;
    public static final int LINE_COMMENT=18;
    public static final int LET=49;
    public static final int ELSE=48;
    public static final int SELECT=100;
    public static final int ITERATOR=43;
    public static final int AS=42;
    public static final int REJECT=102;
    public static final int ENDFILE=41;
    public static final int SELECT_FIRST=101;
    public static final int FILE=40;
    public static final int ELSEIF=47;
    public static final int ENDIF=46;
    public static final int IF=45;
    public static final int ENDFOREACH=44;
    public static final int LIST=109;
    public static final int WS=16;
    public static final int BAR=107;
    public static final int COLLECTION=108;
    public static final int SORT_BY=105;
    public static final int FOR_ALL=106;
    public static final int EXISTS=103;
    public static final int NOT_EXISTS=104;
    public static final int ENDLET=50;
    public static final int JavaIDDigit=15;
    public static final int SKIP=59;
    public static final int CSTART=52;
    public static final int RBRACKET=112;
    public static final int PROTECT=51;
    public static final int LBRACKET=111;
    public static final int ID=54;
    public static final int SET=110;
    public static final int EscapeSequence=10;
    public static final int Letter=14;
    public static final int CEND=53;
    public static final int ENDPROTECT=56;
    public static final int DISABLE=55;
    public static final int ENDOPTIONAL=58;
    public static final int OPTIONAL=57;
    public static final int SWITCH=75;
    public static final int LBRACE=76;
    public static final int RG=19;
    public static final int THEN=73;
    public static final int ELSE_LOWER=74;
    public static final int RBRACE=79;
    public static final int CASE=77;
    public static final int DEFAULT=78;
    public static final int HexDigit=13;
    public static final int IF_LOWER=72;
    public static final int QUESTION=71;
    public static final int ARROW_SYMBOL=70;
    public static final int NEXT=62;
    public static final int ML_COMMENT=17;
    public static final int ENDGROUP=63;
    public static final int INDENT=64;
    public static final int ENDINDENT=65;
    public static final int ENDFOR=66;
    public static final int LET_LOWER=67;
    public static final int EQUALS=68;
    public static final int COLON=69;
    public static final int GROUP=61;
    public static final int ENDSKIP=60;
    public static final int COLLECT=99;
    public static final int NULL=97;
    public static final int TYPE_SELECT=98;
    public static final int FALSE=95;
    public static final int TRUE=96;
    public static final int IntLiteral=8;
    public static final int TEXT=6;
    public static final int NEW=94;
    public static final int Tokens=113;
    public static final int GLOBALVAR=93;
    public static final int DOT=92;
    public static final int BANG=91;
    public static final int SLASH=90;
    public static final int StringLiteral=7;
    public static final int LT=88;
    public static final int PLUS=89;
    public static final int NE=84;
    public static final int GE=85;
    public static final int LE=86;
    public static final int GT=87;
    public static final int UnicodeEscape=11;
    public static final int TEXT_CHAR=20;
    public static final int AND=81;
    public static final int OR=80;
    public static final int EQ=83;
    public static final int OctalEscape=12;
    public static final int IMPLIES=82;
    public static final int LG=4;

    public XpandppLexer() {;} 
    public XpandppLexer(CharStream input) {
        super(input);
    }

    public String getGrammarFileName() { return "com/example/xpandpp/parser/Xpandpp.g"; }

    // $ANTLR start "IMPORT"
    public final void  matchImport() throws RecognitionException {
        int _type = IMPORT;
        match("IMPORT"); 

        state.type = _type;
    }

    // $ANTLR start "EXTENSION"
    public final void  matchExtension() throws RecognitionException {
        int _type = EXTENSION;
        match("EXTENSION"); 

        state.type = _type;
    }

    // $ANTLR start "AROUND"
    public final void  matchAround() throws RecognitionException {
        int _type = AROUND;
        match("AROUND"); 

        state.type = _type;
    }

    // $ANTLR start "LPAREN"
    public final void  matchLParen() throws RecognitionException {
        int _type = LPAREN;
        match('('); 

        state.type = _type;
    }

    // $ANTLR start "COMMA"
    public final void  matchComma() throws RecognitionException {
        int _type = COMMA;
        match(','); 

        state.type = _type;
    }

    // $ANTLR start "STAR"
    public final void  matchStar() throws RecognitionException {
        int _type = STAR;
        match('*'); 

        state.type = _type;
    }

    // $ANTLR start "RPAREN"
    public final void  matchRParen() throws RecognitionException {
        int _type = RPAREN;
        match(')'); 

        state.type = _type;
    }

    // $ANTLR start "FOR"
    public final void  matchFor() throws RecognitionException {
        int _type = FOR;
        match("FOR"); 

        state.type = _type;
    }

    // $ANTLR start "ENDAROUND"
    public final void  matchEndAround() throws RecognitionException {
        int _type = ENDAROUND;
        match("ENDAROUND"); 

        state.type = _type;
    }

    // $ANTLR start "DOUBLE_COLON"
    public final void  matchDoubleColon() throws RecognitionException {
        int _type = DOUBLE_COLON;
        match("::"); 

        state.type = _type;
    }

    // $ANTLR start "DEFINE"
    public final void  matchDefine() throws RecognitionException {
        int _type = DEFINE;
        match("DEFINE"); 

        state.type = _type;
    }

    // $ANTLR start "FRAGMENT"
    public final void  matchFragment() throws RecognitionException {
        int _type = FRAGMENT;
        match("FRAGMENT"); 

        state.type = _type;
    }

    // $ANTLR start "ENDDEFINE"
    public final void  matchEndDefine() throws RecognitionException {
        int _type = ENDDEFINE;
        match("ENDDEFINE"); 

        state.type = _type;
    }

    // $ANTLR start "MINUS"
    public final void  matchMinus() throws RecognitionException {
        int _type = MINUS;
        match('-'); 

        state.type = _type;
    }

    // $ANTLR start "ERROR"
    public final void  matchError() throws RecognitionException {
        int _type = ERROR;
        match("ERROR"); 

        state.type = _type;
    }

    // $ANTLR start "EXPAND"
    public final void  matchExpand() throws RecognitionException {
        int _type = EXPAND;
        match("EXPAND"); 

        state.type = _type;
    }

    // $ANTLR start "FOREACH"
    public final void  matchForeach() throws RecognitionException {
        int _type = FOREACH;
        match("FOREACH"); 

        state.type = _type;
    }

    // $ANTLR start "SEPARATOR"
    public final void  matchSeparator() throws RecognitionException {
        int _type = SEPARATOR;
        match("SEPARATOR"); 

        state.type = _type;
    }

    // $ANTLR start "ONFILECLOSE"
    public final void  matchOnFileClose() throws RecognitionException {
        int _type = ONFILECLOSE;
        match("ONFILECLOSE"); 

        state.type = _type;
    }

    // $ANTLR start "FILE"
    public final void  matchFile() throws RecognitionException {
        int _type = FILE;
        match("FILE"); 

        state.type = _type;
    }

    // $ANTLR start "ENDFILE"
    public final void  matchEndFile() throws RecognitionException {
        int _type = ENDFILE;
        match("ENDFILE"); 

        state.type = _type;
    }

    // $ANTLR start "AS"
    public final void  matchAs() throws RecognitionException {
        int _type = AS;
        match("AS"); 

        state.type = _type;
    }

    // $ANTLR start "ITERATOR"
    public final void  matchIterator() throws RecognitionException {
        int _type = ITERATOR;
        match("ITERATOR"); 

        state.type = _type;
    }

    // $ANTLR start "ENDFOREACH"
    public final void  matchEndForeach() throws RecognitionException {
        int _type = ENDFOREACH;
        match("ENDFOREACH"); 

        state.type = _type;
    }

    // $ANTLR start "IF"
    public final void  matchIf() throws RecognitionException {
        int _type = IF;
        match("IF"); 

        state.type = _type;
    }

    // $ANTLR start "ENDIF"
    public final void  matchEndIf() throws RecognitionException {
        int _type = ENDIF;
        match("ENDIF"); 

        state.type = _type;
    }

    // $ANTLR start "ELSEIF"
    public final void  matchElseIf() throws RecognitionException {
        int _type = ELSEIF;
        match("ELSEIF"); 

        state.type = _type;
    }

    // $ANTLR start "ELSE"
    public final void  matchElse() throws RecognitionException {
        int _type = ELSE;
        match("ELSE"); 

        state.type = _type;
    }

    // $ANTLR start "LET"
    public final void  matchLet() throws RecognitionException {
        int _type = LET;
        match("LET"); 

        state.type = _type;
    }

    // $ANTLR start "ENDLET"
    public final void  matchEndLet() throws RecognitionException {
        int _type = ENDLET;
        match("ENDLET"); 

        state.type = _type;
    }

    // $ANTLR start "PROTECT"
    public final void  matchProtect() throws RecognitionException {
        int _type = PROTECT;
        match("PROTECT"); 

        state.type = _type;
    }

    // $ANTLR start "CSTART"
    public final void  matchCStart() throws RecognitionException {
        int _type = CSTART;
        match("CSTART"); 

        state.type = _type;
    }

    // $ANTLR start "CEND"
    public final void  matchCEnd() throws RecognitionException {
        int _type = CEND;
        match("CEND"); 

        state.type = _type;
    }

    // $ANTLR start "ID"
    public final void  matchId() throws RecognitionException {
        int _type = ID;
        match("ID"); 

        state.type = _type;
    }

    // $ANTLR start "DISABLE"
    public final void  matchDisable() throws RecognitionException {
        int _type = DISABLE;
        match("DISABLE"); 

        state.type = _type;
    }

    // $ANTLR start "ENDPROTECT"
    public final void  matchEndProtect() throws RecognitionException {
        int _type = ENDPROTECT;
        match("ENDPROTECT"); 

        state.type = _type;
    }

    // $ANTLR start "OPTIONAL"
    public final void  matchOptional() throws RecognitionException {
        int _type = OPTIONAL;
        match("OPTIONAL"); 

        state.type = _type;
    }

    // $ANTLR start "ENDOPTIONAL"
    public final void  matchEndOptional() throws RecognitionException {
        int _type = ENDOPTIONAL;
        match("ENDOPTIONAL"); 

        state.type = _type;
    }

    // $ANTLR start "SKIP"
    public final void  matchSkip() throws RecognitionException {
        int _type = SKIP;
        match("SKIP"); 

        state.type = _type;
    }

    // $ANTLR start "ENDSKIP"
    public final void  matchEndSkip() throws RecognitionException {
        int _type = ENDSKIP;
        match("ENDSKIP"); 

        state.type = _type;
    }

    // $ANTLR start "GROUP"
    public final void  matchGroup() throws RecognitionException {
        int _type = GROUP;
        match("GROUP"); 

        state.type = _type;
    }

    // $ANTLR start "NEXT"
    public final void  matchNext() throws RecognitionException {
        int _type = NEXT;
        match("NEXT"); 

        state.type = _type;
    }

    // $ANTLR start "ENDGROUP"
    public final void  matchEndGroup() throws RecognitionException {
        int _type = ENDGROUP;
        match("ENDGROUP"); 

        state.type = _type;
    }

    // $ANTLR start "INDENT"
    public final void  matchIndent() throws RecognitionException {
        int _type = INDENT;
        match("INDENT"); 

        state.type = _type;
    }

    // $ANTLR start "ENDINDENT"
    public final void  matchEndIndent() throws RecognitionException {
        int _type = ENDINDENT;
        match("ENDINDENT"); 

        state.type = _type;
    }

    // $ANTLR start "ENDFOR"
    public final void  matchEndFor() throws RecognitionException {
        int _type = ENDFOR;
        match("ENDFOR"); 

        state.type = _type;
    }

    // $ANTLR start "LET_LOWER"
    public final void  matchLetLower() throws RecognitionException {
        int _type = LET_LOWER;
        match("let"); 

        state.type = _type;
    }

    // $ANTLR start "EQUALS"
    public final void  matchEquals() throws RecognitionException {
        int _type = EQUALS;
        match('='); 

        state.type = _type;
    }

    // $ANTLR start "COLON"
    public final void  matchColon() throws RecognitionException {
        int _type = COLON;
        match(':'); 

        state.type = _type;
    }

    // $ANTLR start "ARROW_SYMBOL"
    public final void  matchArrow() throws RecognitionException {
        int _type = ARROW_SYMBOL;
        match("->"); 

        state.type = _type;
    }

    // $ANTLR start "QUESTION"
    public final void  matchQuestion() throws RecognitionException {
        int _type = QUESTION;
        match('?'); 

        state.type = _type;
    }

    // $ANTLR start "IF_LOWER"
    public final void  matchIfLower() throws RecognitionException {
        int _type = IF_LOWER;
        match("if"); 

        state.type = _type;
    }

    // $ANTLR start "THEN"
    public final void  matchThen() throws RecognitionException {
        int _type = THEN;
        match("then"); 

        state.type = _type;
    }

    // $ANTLR start "ELSE_LOWER"
    public final void  matchElseLower() throws RecognitionException {
        int _type = ELSE_LOWER;
        match("else"); 

        state.type = _type;
    }

    // $ANTLR start "SWITCH"
    public final void  matchSwitch() throws RecognitionException {
        int _type = SWITCH;
        match("switch"); 

        state.type = _type;
    }

    // $ANTLR start "LBRACE"
    public final void  matchLBrace() throws RecognitionException {
        int _type = LBRACE;
        match('{'); 

        state.type = _type;
    }

    // $ANTLR start "CASE"
    public final void  matchCase() throws RecognitionException {
        int _type = CASE;
        match("case"); 

        state.type = _type;
    }

    // $ANTLR start "DEFAULT"
    public final void  matchDefault() throws RecognitionException {
        int _type = DEFAULT;
        match("default"); 

        state.type = _type;
    }

    // $ANTLR start "RBRACE"
    public final void  matchRBrace() throws RecognitionException {
        int _type = RBRACE;
        match('}'); 

        state.type = _type;
    }

    // $ANTLR start "OR"
    public final void  matchOr() throws RecognitionException {
        int _type = OR;
        match("||"); 

        state.type = _type;
    }

    // $ANTLR start "AND"
    public final void  matchAnd() throws RecognitionException {
        int _type = AND;
        match("&&"); 

        state.type = _type;
    }

    // $ANTLR start "IMPLIES"
    public final void  matchImplies() throws RecognitionException {
        int _type = IMPLIES;
        match("implies"); 

        state.type = _type;
    }

    // $ANTLR start "EQ"
    public final void  matchEq() throws RecognitionException {
        int _type = EQ;
        match("=="); 

        state.type = _type;
    }

    // $ANTLR start "NE"
    public final void  matchNe() throws RecognitionException {
        int _type = NE;
        match("!="); 

        state.type = _type;
    }

    // $ANTLR start "GE"
    public final void  matchGe() throws RecognitionException {
        int _type = GE;
        match(">="); 

        state.type = _type;
    }

    // $ANTLR start "LE"
    public final void  matchLe() throws RecognitionException {
        int _type = LE;
        match("<="); 

        state.type = _type;
    }

    // $ANTLR start "GT"
    public final void  matchGt() throws RecognitionException {
        int _type = GT;
        match('>'); 

        state.type = _type;
    }

    // $ANTLR start "LT"
    public final void  matchLt() throws RecognitionException {
        int _type = LT;
        match('<'); 

        state.type = _type;
    }

    // $ANTLR start "PLUS"
    public final void  matchPlus() throws RecognitionException {
        int _type = PLUS;
        match('+'); 

        state.type = _type;
    }

    // $ANTLR start "SLASH"
    public final void  matchSlash() throws RecognitionException {
        int _type = SLASH;
        match('/'); 

        state.type = _type;
    }

    // $ANTLR start "BANG"
    public final void  matchBang() throws RecognitionException {
        int _type = BANG;
        match('!'); 

        state.type = _type;
    }

    // $ANTLR start "DOT"
    public final void  matchDot() throws RecognitionException {
        int _type = DOT;
        match('.'); 

        state.type = _type;
    }

    // $ANTLR start "GLOBALVAR"
    public final void  matchGlobalVar() throws RecognitionException {
        int _type = GLOBALVAR;
        match("GLOBALVAR"); 

        state.type = _type;
    }

    // $ANTLR start "NEW"
    public final void  matchNew() throws RecognitionException {
        int _type = NEW;
        match("new"); 

        state.type = _type;
    }

    // $ANTLR start "FALSE"
    public final void  matchFalse() throws RecognitionException {
        int _type = FALSE;
        match("false"); 

        state.type = _type;
    }

    // $ANTLR start "TRUE"
    public final void  matchTrue() throws RecognitionException {
        int _type = TRUE;
        match("true"); 

        state.type = _type;
    }

    // $ANTLR start "NULL"
    public final void  matchNull() throws RecognitionException {
        int _type = NULL;
        match("null"); 

        state.type = _type;
    }

    // $ANTLR start "TYPE_SELECT"
    public final void  matchTypeSelect() throws RecognitionException {
        int _type = TYPE_SELECT;
        match("typeSelect"); 

        state.type = _type;
    }

    // $ANTLR start "COLLECT"
    public final void  matchCollect() throws RecognitionException {
        int _type = COLLECT;
        match("collect"); 

        state.type = _type;
    }

    // $ANTLR start "SELECT"
    public final void  matchSelect() throws RecognitionException {
        int _type = SELECT;
        match("select"); 

        state.type = _type;
    }

    // $ANTLR start "SELECT_FIRST"
    public final void  matchSelectFirst() throws RecognitionException {
        int _type = SELECT_FIRST;
        match("selectFirst"); 

        state.type = _type;
    }

    // $ANTLR start "REJECT"
    public final void  matchReject() throws RecognitionException {
        int _type = REJECT;
        match("reject"); 

        state.type = _type;
    }

    // $ANTLR start "EXISTS"
    public final void  matchExists() throws RecognitionException {
        int _type = EXISTS;
        match("exists"); 

        state.type = _type;
    }

    // $ANTLR start "NOT_EXISTS"
    public final void  matchNotExists() throws RecognitionException {
        int _type = NOT_EXISTS;
        match("notExists"); 

        state.type = _type;
    }

    // $ANTLR start "SORT_BY"
    public final void  matchSortBy() throws RecognitionException {
        int _type = SORT_BY;
        match("sortBy"); 

        state.type = _type;
    }

    // $ANTLR start "FOR_ALL"
    public final void  matchForAll() throws RecognitionException {
        int _type = FOR_ALL;
        match("forAll"); 

        state.type = _type;
    }

    // $ANTLR start "BAR"
    public final void  matchBar() throws RecognitionException {
        int _type = BAR;
        match('|'); 

        state.type = _type;
    }

    // $ANTLR start "COLLECTION"
    public final void  matchCollection() throws RecognitionException {
        int _type = COLLECTION;
        match("Collection"); 

        state.type = _type;
    }

    // $ANTLR start "LIST"
    public final void  matchList() throws RecognitionException {
        int _type = LIST;
        match("List"); 

        state.type = _type;
    }

    // $ANTLR start "SET"
    public final void  matchSet() throws RecognitionException {
        int _type = SET;
        match("Set"); 

        state.type = _type;
    }

    // $ANTLR start "LBRACKET"
    public final void  matchLBracket() throws RecognitionException {
        int _type = LBRACKET;
        match('['); 

        state.type = _type;
    }

    // $ANTLR start "RBRACKET"
    public final void  matchRBracket() throws RecognitionException {
        int _type = RBRACKET;
        match(']'); 

        state.type = _type;
    }

    // $ANTLR start "IntLiteral"
    public final void  mIntLiteral() throws RecognitionException {
        int _type = IntLiteral;
        int alt2=2;
        int LA2_0 = input.LA(1);

        if ( (LA2_0=='0') ) {
            alt2=1;
        }
        else if ( ((LA2_0 >= '1' && LA2_0 <= '9')) ) {
            alt2=2;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("439:14: ( '0' | '1' .. '9' ( '0' .. '9' )* )", 2, 0, input);

            throw nvae;
        }
        switch (alt2) {
            case 1 :
                {
                match('0'); 

                }
                break;
            case 2 :
                {
                matchRange('1','9'); 

                loop1:
                do {
                    int alt1=2;
                    int LA1_0 = input.LA(1);

                    if ( ((LA1_0 >= '0' && LA1_0 <= '9')) ) {
                        alt1=1;
                    }


                    switch (alt1) {
                	case 1 :
                	    {
                	    matchRange('0','9'); 

                	    }
                	    break;

                	default :
                	    break loop1;
                    }
                } while (true);


                }
                break;

        }
        state.type = _type;    }

    // $ANTLR start "StringLiteral"
    public final void  mStringLiteral() throws RecognitionException {
        int _type = StringLiteral;
        int alt6=2;
        int LA6_0 = input.LA(1);

        if ( (LA6_0=='\"') ) {
            alt6=1;
        }
        else if ( (LA6_0=='\'') ) {
            alt6=2;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("441:1: StringLiteral : ( '\"' ( EscapeSequence | ~ ( '\\\\' | '\"' ) )* '\"' | '\\'' ( EscapeSequence | ~ ( '\\'' | '\\\\' ) )* '\\'' );", 5, 0, input);

            throw nvae;
        }
        switch (alt6) {
            case 1 :
                {
                match('\"'); 
                loop3:
                do {
                    int alt3=3;
                    int LA3_0 = input.LA(1);

                    if ( (LA3_0=='\\') ) {
                        alt3=1;
                    }
                    else if ( ((LA3_0 >= '\u0000' && LA3_0 <= '!')||(LA3_0 >= '#' && LA3_0 <= '\u005B')||(LA3_0 >= ']' && LA3_0 <= '\uFFFE')) ) {
                        alt3=2;
                    }


                    switch (alt3) {
                	case 1 :
                	    {
                	    mEscapeSequence(); 

                	    }
                	    break;
                	case 2 :
                	    {
                	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '!')||(input.LA(1) >= '#' && input.LA(1) <= '\u005B')||(input.LA(1) >= ']' && input.LA(1) <= '\uFFFE') ) {
                	        input.consume();

                	    }
                	    else {
                	        MismatchedSetException mse =
                	            new MismatchedSetException(null,input);
                	        recover(mse);    throw mse;
                	    }


                	    }
                	    break;

                	default :
                	    break loop3;
                    }
                } while (true);

                match('\"'); 

                }
                break;
            case 2 :
                {
                match('\''); 
                loop4:
                do {
                    int alt4=3;
                    int LA4_0 = input.LA(1);

                    if ( (LA4_0=='\\') ) {
                        alt4=1;
                    }
                    else if ( ((LA4_0 >= '\u0000' && LA4_0 <= '&')||(LA4_0 >= '(' && LA4_0 <= '\u005B')||(LA4_0 >= ']' && LA4_0 <= '\uFFFE')) ) {
                        alt4=2;
                    }


                    switch (alt4) {
                	case 1 :
                	    {
                	    mEscapeSequence(); 

                	    }
                	    break;
                	case 2 :
                	    {
                	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '&')||(input.LA(1) >= '(' && input.LA(1) <= '\u005B')||(input.LA(1) >= ']' && input.LA(1) <= '\uFFFE') ) {
                	        input.consume();

                	    }
                	    else {
                	        MismatchedSetException mse =
                	            new MismatchedSetException(null,input);
                	        recover(mse);    throw mse;
                	    }


                	    }
                	    break;

                	default :
                	    break loop4;
                    }
                } while (true);

                match('\''); 

                }
                break;

        }
        state.type = _type;    }

    // $ANTLR start "EscapeSequence"
    public final void  mEscapeSequence() throws RecognitionException {
        int alt7=3;
        int LA7_0 = input.LA(1);

        if ( (LA7_0=='\\') ) {
            switch ( input.LA(2) ) {
            case 'u':
                {
                alt7=2;
                }
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
                {
                alt7=3;
                }
                break;
            case '\"':
            case '\'':
            case '\\':
            case 'b':
            case 'f':
            case 'n':
            case 'r':
            case 't':
                {
                alt7=1;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("446:1: fragment EscapeSequence : ( '\\\\' ( 'b' | 't' | 'n' | 'f' | 'r' | '\\\"' | '\\'' | '\\\\' ) | UnicodeEscape | OctalEscape );", 6, 1, input);

                throw nvae;
            }

        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("446:1: fragment EscapeSequence : ( '\\\\' ( 'b' | 't' | 'n' | 'f' | 'r' | '\\\"' | '\\'' | '\\\\' ) | UnicodeEscape | OctalEscape );", 6, 0, input);

            throw nvae;
        }
        switch (alt7) {
            case 1 :
                {
                match('\\'); 
                if ( input.LA(1)=='\"'||input.LA(1)=='\''||input.LA(1)=='\\'||input.LA(1)=='b'||input.LA(1)=='f'||input.LA(1)=='n'||input.LA(1)=='r'||input.LA(1)=='t' ) {
                    input.consume();

                }
                else {
                    MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                    recover(mse);    throw mse;
                }


                }
                break;
            case 2 :
                {
                mUnicodeEscape(); 

                }
                break;
            case 3 :
                {
                mOctalEscape(); 

                }
                break;

        }
    }

    // $ANTLR start "OctalEscape"
    public final void  mOctalEscape() throws RecognitionException {
        int alt8=3;
        int LA8_0 = input.LA(1);

        if ( (LA8_0=='\\') ) {
            int LA8_1 = input.LA(2);

            if ( ((LA8_1 >= '0' && LA8_1 <= '3')) ) {
                int LA8_2 = input.LA(3);

                if ( ((LA8_2 >= '0' && LA8_2 <= '7')) ) {
                    int LA8_4 = input.LA(4);

                    if ( ((LA8_4 >= '0' && LA8_4 <= '7')) ) {
                        alt8=1;
                    }
                    else {
                        alt8=2;}
                }
                else {
                    alt8=3;}
            }
            else if ( ((LA8_1 >= '4' && LA8_1 <= '7')) ) {
                int LA8_3 = input.LA(3);

                if ( ((LA8_3 >= '0' && LA8_3 <= '7')) ) {
                    alt8=2;
                }
                else {
                    alt8=3;}
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("453:1: fragment OctalEscape : ( '\\\\' ( '0' .. '3' ) ( '0' .. '7' ) ( '0' .. '7' ) | '\\\\' ( '0' .. '7' ) ( '0' .. '7' ) | '\\\\' ( '0' .. '7' ) );", 7, 1, input);

                throw nvae;
            }
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("453:1: fragment OctalEscape : ( '\\\\' ( '0' .. '3' ) ( '0' .. '7' ) ( '0' .. '7' ) | '\\\\' ( '0' .. '7' ) ( '0' .. '7' ) | '\\\\' ( '0' .. '7' ) );", 7, 0, input);

            throw nvae;
        }
        switch (alt8) {
            case 1 :
                {
                match('\\'); 
                matchRange('0','3'); 
                matchRange('0','7'); 
                matchRange('0','7'); 

                }
                break;
            case 2 :
                {
                match('\\'); 
                matchRange('0','7'); 
                matchRange('0','7'); 

                }
                break;
            case 3 :
                {
                match('\\'); 
                matchRange('0','7'); 

                }
                break;

        }
    }

    // $ANTLR start "UnicodeEscape"
    public final void  mUnicodeEscape() throws RecognitionException {
        match('\\'); 
        match('u'); 
        mHexDigit(); 
        mHexDigit(); 
        mHexDigit(); 
        mHexDigit(); 

    }

    // $ANTLR start "HexDigit"
    public final void  mHexDigit() throws RecognitionException {
        if ( (input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'F')||(input.LA(1) >= 'a' && input.LA(1) <= 'f') ) {
            input.consume();

        }
        else {
            MismatchedSetException mse =
                new MismatchedSetException(null,input);
            recover(mse);    throw mse;
        }


    }

    // $ANTLR start "Identifier"
    public final void  mIdentifier() throws RecognitionException {
        int _type = Identifier;
        int alt10=2;
        int LA10_0 = input.LA(1);

        if ( (LA10_0=='^') ) {
            alt10=1;
        }
        switch (alt10) {
            case 1 :
                {
                match('^'); 

                }
                break;

        }

        mLetter(); 
        loop11:
        do {
            int alt11=2;
            int LA11_0 = input.LA(1);

            if ( (LA11_0=='$'||(LA11_0 >= '0' && LA11_0 <= '9')||(LA11_0 >= 'A' && LA11_0 <= 'Z')||LA11_0=='_'||(LA11_0 >= 'a' && LA11_0 <= 'z')||(LA11_0 >= '\u00C0' && LA11_0 <= '\u00D6')||(LA11_0 >= '\u00D8' && LA11_0 <= '\u00F6')||(LA11_0 >= '\u00F8' && LA11_0 <= '\u1FFF')||(LA11_0 >= '\u3040' && LA11_0 <= '\u318F')||(LA11_0 >= '\u3300' && LA11_0 <= '\u337F')||(LA11_0 >= '\u3400' && LA11_0 <= '\u3D2D')||(LA11_0 >= '\u4E00' && LA11_0 <= '\u9FFF')||(LA11_0 >= '\uF900' && LA11_0 <= '\uFAFF')) ) {
                alt11=1;
            }


            switch (alt11) {
        	case 1 :
        	    {
        	    if ( input.LA(1)=='$'||(input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z')||(input.LA(1) >= '\u00C0' && input.LA(1) <= '\u00D6')||(input.LA(1) >= '\u00D8' && input.LA(1) <= '\u00F6')||(input.LA(1) >= '\u00F8' && input.LA(1) <= '\u1FFF')||(input.LA(1) >= '\u3040' && input.LA(1) <= '\u318F')||(input.LA(1) >= '\u3300' && input.LA(1) <= '\u337F')||(input.LA(1) >= '\u3400' && input.LA(1) <= '\u3D2D')||(input.LA(1) >= '\u4E00' && input.LA(1) <= '\u9FFF')||(input.LA(1) >= '\uF900' && input.LA(1) <= '\uFAFF') ) {
        	        input.consume();

        	    }
        	    else {
        	        MismatchedSetException mse =
        	            new MismatchedSetException(null,input);
        	        recover(mse);    throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    break loop11;
            }
        } while (true);

        state.type = _type;    }

    // $ANTLR start "Letter"
    public final void  mLetter() throws RecognitionException {
        if ( input.LA(1)=='$'||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z')||(input.LA(1) >= '\u00C0' && input.LA(1) <= '\u00D6')||(input.LA(1) >= '\u00D8' && input.LA(1) <= '\u00F6')||(input.LA(1) >= '\u00F8' && input.LA(1) <= '\u1FFF')||(input.LA(1) >= '\u3040' && input.LA(1) <= '\u318F')||(input.LA(1) >= '\u3300' && input.LA(1) <= '\u337F')||(input.LA(1) >= '\u3400' && input.LA(1) <= '\u3D2D')||(input.LA(1) >= '\u4E00' && input.LA(1) <= '\u9FFF')||(input.LA(1) >= '\uF900' && input.LA(1) <= '\uFAFF') ) {
            input.consume();

        }
        else {
            MismatchedSetException mse =
                new MismatchedSetException(null,input);
            recover(mse);    throw mse;
        }


    }

    // $ANTLR start "JavaIDDigit"
    public final void  mJavaIDDigit() throws RecognitionException {
        if ( (input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= '\u0660' && input.LA(1) <= '\u0669')||(input.LA(1) >= '\u06F0' && input.LA(1) <= '\u06F9')||(input.LA(1) >= '\u0966' && input.LA(1) <= '\u096F')||(input.LA(1) >= '\u09E6' && input.LA(1) <= '\u09EF')||(input.LA(1) >= '\u0A66' && input.LA(1) <= '\u0A6F')||(input.LA(1) >= '\u0AE6' && input.LA(1) <= '\u0AEF')||(input.LA(1) >= '\u0B66' && input.LA(1) <= '\u0B6F')||(input.LA(1) >= '\u0BE7' && input.LA(1) <= '\u0BEF')||(input.LA(1) >= '\u0C66' && input.LA(1) <= '\u0C6F')||(input.LA(1) >= '\u0CE6' && input.LA(1) <= '\u0CEF')||(input.LA(1) >= '\u0D66' && input.LA(1) <= '\u0D6F')||(input.LA(1) >= '\u0E50' && input.LA(1) <= '\u0E59')||(input.LA(1) >= '\u0ED0' && input.LA(1) <= '\u0ED9')||(input.LA(1) >= '\u1040' && input.LA(1) <= '\u1049') ) {
            input.consume();

        }
        else {
            MismatchedSetException mse =
                new MismatchedSetException(null,input);
            recover(mse);    throw mse;
        }


    }

    // $ANTLR start "WS"
    public final void  mWS() throws RecognitionException {
        int _type = WS;
        if ( (input.LA(1) >= '\t' && input.LA(1) <= '\n')||(input.LA(1) >= '\f' && input.LA(1) <= '\r')||input.LA(1)==' '||input.LA(1)=='\u00A0' ) {
            input.consume();

        }
        else {
            MismatchedSetException mse =
                new MismatchedSetException(null,input);
            recover(mse);    throw mse;
        }

        state.channel = HIDDEN;

        state.type = _type;
    }

    // $ANTLR start "ML_COMMENT"
    public final void  mML_COMMENT() throws RecognitionException {
        int _type = ML_COMMENT;
        match("/*"); 


        {
        loop12:
        do {
            int alt12=2;
            int LA12_0 = input.LA(1);

            if ( (LA12_0=='*') ) {
                int LA12_1 = input.LA(2);

                if ( (LA12_1=='/') ) {
                    alt12=2;
                }
                else if ( ((LA12_1 >= '\u0000' && LA12_1 <= '.')||(LA12_1 >= '0' && LA12_1 <= '\uFFFE')) ) {
                    alt12=1;
                }


            }
            else if ( ((LA12_0 >= '\u0000' && LA12_0 <= ')')||(LA12_0 >= '+' && LA12_0 <= '\uFFFE')) ) {
                alt12=1;
            }


            switch (alt12) {
        	case 1 :
        	    {
        	    matchAny(); 

        	    }
        	    break;

        	default :
        	    break loop12;
            }
        } while (true);

        match("*/"); 


        }

        state.channel=HIDDEN;

        state.type = _type;
    }

    // $ANTLR start "LINE_COMMENT"
    public final void  mLINE_COMMENT() throws RecognitionException {
        int _type = LINE_COMMENT;
        match("//"); 


        {
        loop13:
        do {
            int alt13=2;
            int LA13_0 = input.LA(1);

            if ( ((LA13_0 >= '\u0000' && LA13_0 <= '\t')||(LA13_0 >= '\u000B' && LA13_0 <= '\f')||(LA13_0 >= '\u000E' && LA13_0 <= '\uFFFE')) ) {
                alt13=1;
            }


            switch (alt13) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '\t')||(input.LA(1) >= '\u000B' && input.LA(1) <= '\f')||(input.LA(1) >= '\u000E' && input.LA(1) <= '\uFFFE') ) {
        	        input.consume();

        	    }
        	    else {
        	        MismatchedSetException mse =
        	            new MismatchedSetException(null,input);
        	        recover(mse);    throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    break loop13;
            }
        } while (true);

        int alt14=2;
        int LA14_0 = input.LA(1);

        if ( (LA14_0=='\r') ) {
            alt14=1;
        }
        switch (alt14) {
            case 1 :
                {
                match('\r'); 

                }
                break;

        }

        match('\n'); 

        }

        state.channel=HIDDEN;

        state.type = _type;
    }

    // $ANTLR start "LG"
    public final void  mLG() throws RecognitionException {
        int _type = LG;
        match('\u00AB');
        state.type = _type;
    }

    // $ANTLR start "RG"
    public final void  mRG() throws RecognitionException {
        match('\u00BB');
    }

    // $ANTLR start "COMMENT"
    public final void  mCOMMENT() throws RecognitionException {
        int _type = COMMENT;
        match("REM");
        mRG();

        loop15:
        do {
            int alt15=2;
            int LA15_0 = input.LA(1);

            if ( (LA15_0=='\u00AB') ) {
                int LA15_1 = input.LA(2);

                if ( (LA15_1=='E') ) {
                    int LA15_2 = input.LA(3);

                    if ( (LA15_2=='N') ) {
                        int LA15_3 = input.LA(4);

                        if ( (LA15_3=='D') ) {
                            int LA15_4 = input.LA(5);

                            if ( (LA15_4=='R') ) {
                                int LA15_5 = input.LA(6);

                                if ( (LA15_5=='E') ) {
                                    int LA15_6 = input.LA(7);

                                    if ( (LA15_6=='M') ) {
                                        alt15=2;
                                    }
                                    else if ( ((LA15_6 >= '\u0000' && LA15_6 <= 'L')||(LA15_6 >= 'N' && LA15_6 <= '\uFFFE')) ) {
                                        alt15=1;
                                    }


                                }
                                else if ( ((LA15_5 >= '\u0000' && LA15_5 <= 'D')||(LA15_5 >= 'F' && LA15_5 <= '\uFFFE')) ) {
                                    alt15=1;
                                }


                            }
                            else if ( ((LA15_4 >= '\u0000' && LA15_4 <= 'Q')||(LA15_4 >= 'S' && LA15_4 <= '\uFFFE')) ) {
                                alt15=1;
                            }


                        }
                        else if ( ((LA15_3 >= '\u0000' && LA15_3 <= 'C')||(LA15_3 >= 'E' && LA15_3 <= '\uFFFE')) ) {
                            alt15=1;
                        }


                    }
                    else if ( ((LA15_2 >= '\u0000' && LA15_2 <= 'M')||(LA15_2 >= 'O' && LA15_2 <= '\uFFFE')) ) {
                        alt15=1;
                    }


                }
                else if ( ((LA15_1 >= '\u0000' && LA15_1 <= 'D')||(LA15_1 >= 'F' && LA15_1 <= '\uFFFE')) ) {
                    alt15=1;
                }


            }
            else if ( ((LA15_0 >= '\u0000' && LA15_0 <= '\u00AA')||(LA15_0 >= '\u00AC' && LA15_0 <= '\uFFFE')) ) {
                alt15=1;
            }


            switch (alt15) {
        	case 1 :
        	    {
        	    matchAny(); 

        	    }
        	    break;

        	default :
        	    break loop15;
            }
        } while (true);

        match("\u00abENDREM");
        state.type = _type;
    }

    // $ANTLR start "TEXT"
    public final void  mTEXT() throws RecognitionException {
        int _type = TEXT;
        mRG();

        loop16:
        do {
            int alt16=2;
            int LA16_0 = input.LA(1);

            if ( ((LA16_0 >= '\u0000' && LA16_0 <= '\u00AA')||(LA16_0 >= '\u00AC' && LA16_0 <= '\uFFFE')) ) {
                alt16=1;
            }
            switch (alt16) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '\u00AA')||(input.LA(1) >= '\u00AC' && input.LA(1) <= '\uFFFE') ) {
        	        input.consume();

        	    }
        	    else {
        	        MismatchedSetException mse =
        	            new MismatchedSetException(null,input);
        	        recover(mse);    throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    break loop16;
            }
        } while (true);

        int alt17=2;
        int LA17_0 = input.LA(1);

        if ( (LA17_0=='\u00AB') ) {
            alt17=1;
        }
        switch (alt17) {
            case 1 :
                {
                mLG(); 

                }
                break;

        }
        state.type = _type;
    }

    // Matches any character from code 3 upwards except the two guillemets.
    public final void  matchTextChar() throws RecognitionException {
        if ( (input.LA(1) >= '\u0003' && input.LA(1) <= '\u00AA')||(input.LA(1) >= '\u00AC' && input.LA(1) <= '\u00BA')||(input.LA(1) >= '\u00BC' && input.LA(1) <= '\uFFFE') ) {
            input.consume();

        }
        else {
            MismatchedSetException mse =
                new MismatchedSetException(null,input);
            recover(mse);    throw mse;
        }


    }

    public void mTokens() throws RecognitionException {
        // Keywords win only when the next character cannot continue an identifier.
        int alt18=101;
        int LA18_0 = input.LA(1);

        if ( (LA18_0=='I') ) {
            switch ( input.LA(2) ) {
            case 'D':
                {
                int la = input.LA(3);

                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                    alt18=95;
                }
                else {
                    alt18=34;}
                }
                break;
            case 'F':
                {
                int la = input.LA(3);

                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                    alt18=95;
                }
                else {
                    alt18=25;}
                }
                break;
            case 'M':
                {
                if ( input.LA(3)=='P' ) {
                    if ( input.LA(4)=='O' ) {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='T' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=1;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'N':
                {
                if ( input.LA(3)=='D' ) {
                    if ( input.LA(4)=='E' ) {
                        if ( input.LA(5)=='N' ) {
                            if ( input.LA(6)=='T' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=44;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'T':
                {
                if ( input.LA(3)=='E' ) {
                    if ( input.LA(4)=='R' ) {
                        if ( input.LA(5)=='A' ) {
                            if ( input.LA(6)=='T' ) {
                                if ( input.LA(7)=='O' ) {
                                    if ( input.LA(8)=='R' ) {
                                        int la = input.LA(9);

                                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                            alt18=95;
                                        }
                                        else {
                                            alt18=23;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;}

        }
        else if ( (LA18_0=='E') ) {
            switch ( input.LA(2) ) {
            case 'L':
                {
                if ( input.LA(3)=='S' ) {
                    if ( input.LA(4)=='E' ) {
                        int la = input.LA(5);

                        if ( (la=='I') ) {
                            if ( input.LA(6)=='F' ) {
                                int la2 = input.LA(7);

                                if ( (la2=='$'||(la2 >= '0' && la2 <= '9')||(la2 >= 'A' && la2 <= 'Z')||la2=='_'||(la2 >= 'a' && la2 <= 'z')||(la2 >= '\u00C0' && la2 <= '\u00D6')||(la2 >= '\u00D8' && la2 <= '\u00F6')||(la2 >= '\u00F8' && la2 <= '\u1FFF')||(la2 >= '\u3040' && la2 <= '\u318F')||(la2 >= '\u3300' && la2 <= '\u337F')||(la2 >= '\u3400' && la2 <= '\u3D2D')||(la2 >= '\u4E00' && la2 <= '\u9FFF')||(la2 >= '\uF900' && la2 <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=27;}
                            }
                            else {
                                alt18=95;}
                        }
                        else if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=28;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'N':
                {
                if ( input.LA(3)=='D' ) {
                    switch ( input.LA(4) ) {
                    case 'A':
                        {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='O' ) {
                                if ( input.LA(7)=='U' ) {
                                    if ( input.LA(8)=='N' ) {
                                        if ( input.LA(9)=='D' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=9;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'D':
                        {
                        if ( input.LA(5)=='E' ) {
                            if ( input.LA(6)=='F' ) {
                                if ( input.LA(7)=='I' ) {
                                    if ( input.LA(8)=='N' ) {
                                        if ( input.LA(9)=='E' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=13;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'F':
                        {
                        switch ( input.LA(5) ) {
                        case 'I':
                            {
                            if ( input.LA(6)=='L' ) {
                                if ( input.LA(7)=='E' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=21;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                            }
                            break;
                        case 'O':
                            {
                            if ( input.LA(6)=='R' ) {
                                int la = input.LA(7);

                                if ( (la=='E') ) {
                                    if ( input.LA(8)=='A' ) {
                                        if ( input.LA(9)=='C' ) {
                                            if ( input.LA(10)=='H' ) {
                                                int la2 = input.LA(11);

                                                if ( (la2=='$'||(la2 >= '0' && la2 <= '9')||(la2 >= 'A' && la2 <= 'Z')||la2=='_'||(la2 >= 'a' && la2 <= 'z')||(la2 >= '\u00C0' && la2 <= '\u00D6')||(la2 >= '\u00D8' && la2 <= '\u00F6')||(la2 >= '\u00F8' && la2 <= '\u1FFF')||(la2 >= '\u3040' && la2 <= '\u318F')||(la2 >= '\u3300' && la2 <= '\u337F')||(la2 >= '\u3400' && la2 <= '\u3D2D')||(la2 >= '\u4E00' && la2 <= '\u9FFF')||(la2 >= '\uF900' && la2 <= '\uFAFF')) ) {
                                                    alt18=95;
                                                }
                                                else {
                                                    alt18=24;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=46;}
                            }
                            else {
                                alt18=95;}
                            }
                            break;
                        default:
                            alt18=95;
                        }

                        }
                        break;
                    case 'G':
                        {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='O' ) {
                                if ( input.LA(7)=='U' ) {
                                    if ( input.LA(8)=='P' ) {
                                        int la = input.LA(9);

                                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                            alt18=95;
                                        }
                                        else {
                                            alt18=43;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'I':
                        {
                        switch ( input.LA(5) ) {
                        case 'F':
                            {
                            int la = input.LA(6);

                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                alt18=95;
                            }
                            else {
                                alt18=26;}
                            }
                            break;
                        case 'N':
                            {
                            if ( input.LA(6)=='D' ) {
                                if ( input.LA(7)=='E' ) {
                                    if ( input.LA(8)=='N' ) {
                                        if ( input.LA(9)=='T' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=45;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                            }
                            break;
                        default:
                            alt18=95;
                        }

                        }
                        break;
                    case 'L':
                        {
                        if ( input.LA(5)=='E' ) {
                            if ( input.LA(6)=='T' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=30;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'O':
                        {
                        if ( input.LA(5)=='P' ) {
                            if ( input.LA(6)=='T' ) {
                                if ( input.LA(7)=='I' ) {
                                    if ( input.LA(8)=='O' ) {
                                        if ( input.LA(9)=='N' ) {
                                            if ( input.LA(10)=='A' ) {
                                                if ( input.LA(11)=='L' ) {
                                                    int la = input.LA(12);

                                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                        alt18=95;
                                                    }
                                                    else {
                                                        alt18=38;}
                                                }
                                                else {
                                                    alt18=95;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'P':
                        {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='O' ) {
                                if ( input.LA(7)=='T' ) {
                                    if ( input.LA(8)=='E' ) {
                                        if ( input.LA(9)=='C' ) {
                                            if ( input.LA(10)=='T' ) {
                                                int la = input.LA(11);

                                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                    alt18=95;
                                                }
                                                else {
                                                    alt18=36;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    case 'S':
                        {
                        if ( input.LA(5)=='K' ) {
                            if ( input.LA(6)=='I' ) {
                                if ( input.LA(7)=='P' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=40;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                        }
                        break;
                    default:
                        alt18=95;
                    }

                }
                else {
                    alt18=95;}
                }
                break;
            case 'R':
                {
                if ( input.LA(3)=='R' ) {
                    if ( input.LA(4)=='O' ) {
                        if ( input.LA(5)=='R' ) {
                            int la = input.LA(6);

                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                alt18=95;
                            }
                            else {
                                alt18=15;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'X':
                {
                switch ( input.LA(3) ) {
                case 'P':
                    {
                    if ( input.LA(4)=='A' ) {
                        if ( input.LA(5)=='N' ) {
                            if ( input.LA(6)=='D' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=16;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                    }
                    break;
                case 'T':
                    {
                    if ( input.LA(4)=='E' ) {
                        if ( input.LA(5)=='N' ) {
                            if ( input.LA(6)=='S' ) {
                                if ( input.LA(7)=='I' ) {
                                    if ( input.LA(8)=='O' ) {
                                        if ( input.LA(9)=='N' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=2;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                    }
                    break;
                default:
                    alt18=95;
                }

                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='A') ) {
            switch ( input.LA(2) ) {
            case 'R':
                {
                if ( input.LA(3)=='O' ) {
                    if ( input.LA(4)=='U' ) {
                        if ( input.LA(5)=='N' ) {
                            if ( input.LA(6)=='D' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=3;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'S':
                {
                int la = input.LA(3);

                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                    alt18=95;
                }
                else {
                    alt18=22;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='(') ) {
            alt18=4;
        }
        else if ( (LA18_0==',') ) {
            alt18=5;
        }
        else if ( (LA18_0=='*') ) {
            alt18=6;
        }
        else if ( (LA18_0==')') ) {
            alt18=7;
        }
        else if ( (LA18_0=='F') ) {
            switch ( input.LA(2) ) {
            case 'I':
                {
                if ( input.LA(3)=='L' ) {
                    if ( input.LA(4)=='E' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=20;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'O':
                {
                if ( input.LA(3)=='R' ) {
                    int la = input.LA(4);

                    if ( (la=='E') ) {
                        if ( input.LA(5)=='A' ) {
                            if ( input.LA(6)=='C' ) {
                                if ( input.LA(7)=='H' ) {
                                    int la2 = input.LA(8);

                                    if ( (la2=='$'||(la2 >= '0' && la2 <= '9')||(la2 >= 'A' && la2 <= 'Z')||la2=='_'||(la2 >= 'a' && la2 <= 'z')||(la2 >= '\u00C0' && la2 <= '\u00D6')||(la2 >= '\u00D8' && la2 <= '\u00F6')||(la2 >= '\u00F8' && la2 <= '\u1FFF')||(la2 >= '\u3040' && la2 <= '\u318F')||(la2 >= '\u3300' && la2 <= '\u337F')||(la2 >= '\u3400' && la2 <= '\u3D2D')||(la2 >= '\u4E00' && la2 <= '\u9FFF')||(la2 >= '\uF900' && la2 <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=17;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                        alt18=95;
                    }
                    else {
                        alt18=8;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'R':
                {
                if ( input.LA(3)=='A' ) {
                    if ( input.LA(4)=='G' ) {
                        if ( input.LA(5)=='M' ) {
                            if ( input.LA(6)=='E' ) {
                                if ( input.LA(7)=='N' ) {
                                    if ( input.LA(8)=='T' ) {
                                        int la = input.LA(9);

                                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                            alt18=95;
                                        }
                                        else {
                                            alt18=12;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0==':') ) {
            int LA18_7 = input.LA(2);

            if ( (LA18_7==':') ) {
                alt18=10;
            }
            else {
                alt18=49;}
        }
        else if ( (LA18_0=='D') ) {
            switch ( input.LA(2) ) {
            case 'E':
                {
                if ( input.LA(3)=='F' ) {
                    if ( input.LA(4)=='I' ) {
                        if ( input.LA(5)=='N' ) {
                            if ( input.LA(6)=='E' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=11;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'I':
                {
                if ( input.LA(3)=='S' ) {
                    if ( input.LA(4)=='A' ) {
                        if ( input.LA(5)=='B' ) {
                            if ( input.LA(6)=='L' ) {
                                if ( input.LA(7)=='E' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=35;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='-') ) {
            int LA18_9 = input.LA(2);

            if ( (LA18_9=='>') ) {
                alt18=50;
            }
            else {
                alt18=14;}
        }
        else if ( (LA18_0=='S') ) {
            switch ( input.LA(2) ) {
            case 'E':
                {
                if ( input.LA(3)=='P' ) {
                    if ( input.LA(4)=='A' ) {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='A' ) {
                                if ( input.LA(7)=='T' ) {
                                    if ( input.LA(8)=='O' ) {
                                        if ( input.LA(9)=='R' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=18;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'K':
                {
                if ( input.LA(3)=='I' ) {
                    if ( input.LA(4)=='P' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=39;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'e':
                {
                if ( input.LA(3)=='t' ) {
                    int la = input.LA(4);

                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                        alt18=95;
                    }
                    else {
                        alt18=90;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='O') ) {
            switch ( input.LA(2) ) {
            case 'N':
                {
                if ( input.LA(3)=='F' ) {
                    if ( input.LA(4)=='I' ) {
                        if ( input.LA(5)=='L' ) {
                            if ( input.LA(6)=='E' ) {
                                if ( input.LA(7)=='C' ) {
                                    if ( input.LA(8)=='L' ) {
                                        if ( input.LA(9)=='O' ) {
                                            if ( input.LA(10)=='S' ) {
                                                if ( input.LA(11)=='E' ) {
                                                    int la = input.LA(12);

                                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                        alt18=95;
                                                    }
                                                    else {
                                                        alt18=19;}
                                                }
                                                else {
                                                    alt18=95;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'P':
                {
                if ( input.LA(3)=='T' ) {
                    if ( input.LA(4)=='I' ) {
                        if ( input.LA(5)=='O' ) {
                            if ( input.LA(6)=='N' ) {
                                if ( input.LA(7)=='A' ) {
                                    if ( input.LA(8)=='L' ) {
                                        int la = input.LA(9);

                                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                            alt18=95;
                                        }
                                        else {
                                            alt18=37;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='L') ) {
            switch ( input.LA(2) ) {
            case 'E':
                {
                if ( input.LA(3)=='T' ) {
                    int la = input.LA(4);

                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                        alt18=95;
                    }
                    else {
                        alt18=29;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'i':
                {
                if ( input.LA(3)=='s' ) {
                    if ( input.LA(4)=='t' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=89;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='P') ) {
            if ( input.LA(2)=='R' ) {
                if ( input.LA(3)=='O' ) {
                    if ( input.LA(4)=='T' ) {
                        if ( input.LA(5)=='E' ) {
                            if ( input.LA(6)=='C' ) {
                                if ( input.LA(7)=='T' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=31;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( (LA18_0=='C') ) {
            switch ( input.LA(2) ) {
            case 'E':
                {
                if ( input.LA(3)=='N' ) {
                    if ( input.LA(4)=='D' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=33;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'S':
                {
                if ( input.LA(3)=='T' ) {
                    if ( input.LA(4)=='A' ) {
                        if ( input.LA(5)=='R' ) {
                            if ( input.LA(6)=='T' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=32;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'o':
                {
                if ( input.LA(3)=='l' ) {
                    if ( input.LA(4)=='l' ) {
                        if ( input.LA(5)=='e' ) {
                            if ( input.LA(6)=='c' ) {
                                if ( input.LA(7)=='t' ) {
                                    if ( input.LA(8)=='i' ) {
                                        if ( input.LA(9)=='o' ) {
                                            if ( input.LA(10)=='n' ) {
                                                int la = input.LA(11);

                                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                    alt18=95;
                                                }
                                                else {
                                                    alt18=88;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='G') ) {
            switch ( input.LA(2) ) {
            case 'L':
                {
                if ( input.LA(3)=='O' ) {
                    if ( input.LA(4)=='B' ) {
                        if ( input.LA(5)=='A' ) {
                            if ( input.LA(6)=='L' ) {
                                if ( input.LA(7)=='V' ) {
                                    if ( input.LA(8)=='A' ) {
                                        if ( input.LA(9)=='R' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=73;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'R':
                {
                if ( input.LA(3)=='O' ) {
                    if ( input.LA(4)=='U' ) {
                        if ( input.LA(5)=='P' ) {
                            int la = input.LA(6);

                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                alt18=95;
                            }
                            else {
                                alt18=41;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='N') ) {
            if ( input.LA(2)=='E' ) {
                if ( input.LA(3)=='X' ) {
                    if ( input.LA(4)=='T' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=42;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( (LA18_0=='l') ) {
            if ( input.LA(2)=='e' ) {
                if ( input.LA(3)=='t' ) {
                    int la = input.LA(4);

                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                        alt18=95;
                    }
                    else {
                        alt18=47;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( (LA18_0=='=') ) {
            if ( input.LA(2)=='=' ) {
                alt18=63;
            }
            else {
                alt18=48;}
        }
        else if ( (LA18_0=='?') ) {
            alt18=51;
        }
        else if ( (LA18_0=='i') ) {
            switch ( input.LA(2) ) {
            case 'f':
                {
                int la = input.LA(3);

                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                    alt18=95;
                }
                else {
                    alt18=52;}
                }
                break;
            case 'm':
                {
                if ( input.LA(3)=='p' ) {
                    if ( input.LA(4)=='l' ) {
                        if ( input.LA(5)=='i' ) {
                            if ( input.LA(6)=='e' ) {
                                if ( input.LA(7)=='s' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=62;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='t') ) {
            switch ( input.LA(2) ) {
            case 'h':
                {
                if ( input.LA(3)=='e' ) {
                    if ( input.LA(4)=='n' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=53;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'r':
                {
                if ( input.LA(3)=='u' ) {
                    if ( input.LA(4)=='e' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=76;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'y':
                {
                if ( input.LA(3)=='p' ) {
                    if ( input.LA(4)=='e' ) {
                        if ( input.LA(5)=='S' ) {
                            if ( input.LA(6)=='e' ) {
                                if ( input.LA(7)=='l' ) {
                                    if ( input.LA(8)=='e' ) {
                                        if ( input.LA(9)=='c' ) {
                                            if ( input.LA(10)=='t' ) {
                                                int la = input.LA(11);

                                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                    alt18=95;
                                                }
                                                else {
                                                    alt18=78;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='e') ) {
            switch ( input.LA(2) ) {
            case 'l':
                {
                if ( input.LA(3)=='s' ) {
                    if ( input.LA(4)=='e' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=54;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'x':
                {
                if ( input.LA(3)=='i' ) {
                    if ( input.LA(4)=='s' ) {
                        if ( input.LA(5)=='t' ) {
                            if ( input.LA(6)=='s' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=83;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='s') ) {
            switch ( input.LA(2) ) {
            case 'e':
                {
                if ( input.LA(3)=='l' ) {
                    if ( input.LA(4)=='e' ) {
                        if ( input.LA(5)=='c' ) {
                            if ( input.LA(6)=='t' ) {
                                int la = input.LA(7);

                                if ( (la=='F') ) {
                                    if ( input.LA(8)=='i' ) {
                                        if ( input.LA(9)=='r' ) {
                                            if ( input.LA(10)=='s' ) {
                                                if ( input.LA(11)=='t' ) {
                                                    int la2 = input.LA(12);

                                                    if ( (la2=='$'||(la2 >= '0' && la2 <= '9')||(la2 >= 'A' && la2 <= 'Z')||la2=='_'||(la2 >= 'a' && la2 <= 'z')||(la2 >= '\u00C0' && la2 <= '\u00D6')||(la2 >= '\u00D8' && la2 <= '\u00F6')||(la2 >= '\u00F8' && la2 <= '\u1FFF')||(la2 >= '\u3040' && la2 <= '\u318F')||(la2 >= '\u3300' && la2 <= '\u337F')||(la2 >= '\u3400' && la2 <= '\u3D2D')||(la2 >= '\u4E00' && la2 <= '\u9FFF')||(la2 >= '\uF900' && la2 <= '\uFAFF')) ) {
                                                        alt18=95;
                                                    }
                                                    else {
                                                        alt18=81;}
                                                }
                                                else {
                                                    alt18=95;}
                                            }
                                            else {
                                                alt18=95;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=80;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'o':
                {
                if ( input.LA(3)=='r' ) {
                    if ( input.LA(4)=='t' ) {
                        if ( input.LA(5)=='B' ) {
                            if ( input.LA(6)=='y' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=85;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'w':
                {
                if ( input.LA(3)=='i' ) {
                    if ( input.LA(4)=='t' ) {
                        if ( input.LA(5)=='c' ) {
                            if ( input.LA(6)=='h' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=55;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='{') ) {
            alt18=56;
        }
        else if ( (LA18_0=='c') ) {
            switch ( input.LA(2) ) {
            case 'a':
                {
                if ( input.LA(3)=='s' ) {
                    if ( input.LA(4)=='e' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=57;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'o':
                {
                if ( input.LA(3)=='l' ) {
                    if ( input.LA(4)=='l' ) {
                        if ( input.LA(5)=='e' ) {
                            if ( input.LA(6)=='c' ) {
                                if ( input.LA(7)=='t' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=79;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='d') ) {
            if ( input.LA(2)=='e' ) {
                if ( input.LA(3)=='f' ) {
                    if ( input.LA(4)=='a' ) {
                        if ( input.LA(5)=='u' ) {
                            if ( input.LA(6)=='l' ) {
                                if ( input.LA(7)=='t' ) {
                                    int la = input.LA(8);

                                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                        alt18=95;
                                    }
                                    else {
                                        alt18=58;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( (LA18_0=='}') ) {
            alt18=59;
        }
        else if ( (LA18_0=='|') ) {
            int LA18_16 = input.LA(2);

            if ( (LA18_16=='|') ) {
                alt18=60;
            }
            else {
                alt18=87;}
        }
        else if ( (LA18_0=='&') ) {
            alt18=61;
        }
        else if ( (LA18_0=='!') ) {
            int LA18_18 = input.LA(2);

            if ( (LA18_18=='=') ) {
                alt18=64;
            }
            else {
                alt18=71;}
        }
        else if ( (LA18_0=='>') ) {
            int LA18_19 = input.LA(2);

            if ( (LA18_19=='=') ) {
                alt18=65;
            }
            else {
                alt18=67;}
        }
        else if ( (LA18_0=='<') ) {
            int LA18_20 = input.LA(2);

            if ( (LA18_20=='=') ) {
                alt18=66;
            }
            else {
                alt18=68;}
        }
        else if ( (LA18_0=='+') ) {
            alt18=69;
        }
        else if ( (LA18_0=='/') ) {
            switch ( input.LA(2) ) {
            case '*':
                {
                alt18=97;
                }
                break;
            case '/':
                {
                alt18=98;
                }
                break;
            default:
                alt18=70;}

        }
        else if ( (LA18_0=='.') ) {
            alt18=72;
        }
        else if ( (LA18_0=='n') ) {
            switch ( input.LA(2) ) {
            case 'e':
                {
                if ( input.LA(3)=='w' ) {
                    int la = input.LA(4);

                    if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                        alt18=95;
                    }
                    else {
                        alt18=74;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'o':
                {
                if ( input.LA(3)=='t' ) {
                    if ( input.LA(4)=='E' ) {
                        if ( input.LA(5)=='x' ) {
                            if ( input.LA(6)=='i' ) {
                                if ( input.LA(7)=='s' ) {
                                    if ( input.LA(8)=='t' ) {
                                        if ( input.LA(9)=='s' ) {
                                            int la = input.LA(10);

                                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                                alt18=95;
                                            }
                                            else {
                                                alt18=84;}
                                        }
                                        else {
                                            alt18=95;}
                                    }
                                    else {
                                        alt18=95;}
                                }
                                else {
                                    alt18=95;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'u':
                {
                if ( input.LA(3)=='l' ) {
                    if ( input.LA(4)=='l' ) {
                        int la = input.LA(5);

                        if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                            alt18=95;
                        }
                        else {
                            alt18=77;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='f') ) {
            switch ( input.LA(2) ) {
            case 'a':
                {
                if ( input.LA(3)=='l' ) {
                    if ( input.LA(4)=='s' ) {
                        if ( input.LA(5)=='e' ) {
                            int la = input.LA(6);

                            if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                alt18=95;
                            }
                            else {
                                alt18=75;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            case 'o':
                {
                if ( input.LA(3)=='r' ) {
                    if ( input.LA(4)=='A' ) {
                        if ( input.LA(5)=='l' ) {
                            if ( input.LA(6)=='l' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=86;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
                }
                break;
            default:
                alt18=95;
            }

        }
        else if ( (LA18_0=='r') ) {
            if ( input.LA(2)=='e' ) {
                if ( input.LA(3)=='j' ) {
                    if ( input.LA(4)=='e' ) {
                        if ( input.LA(5)=='c' ) {
                            if ( input.LA(6)=='t' ) {
                                int la = input.LA(7);

                                if ( (la=='$'||(la >= '0' && la <= '9')||(la >= 'A' && la <= 'Z')||la=='_'||(la >= 'a' && la <= 'z')||(la >= '\u00C0' && la <= '\u00D6')||(la >= '\u00D8' && la <= '\u00F6')||(la >= '\u00F8' && la <= '\u1FFF')||(la >= '\u3040' && la <= '\u318F')||(la >= '\u3300' && la <= '\u337F')||(la >= '\u3400' && la <= '\u3D2D')||(la >= '\u4E00' && la <= '\u9FFF')||(la >= '\uF900' && la <= '\uFAFF')) ) {
                                    alt18=95;
                                }
                                else {
                                    alt18=82;}
                            }
                            else {
                                alt18=95;}
                        }
                        else {
                            alt18=95;}
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( (LA18_0=='[') ) {
            alt18=91;
        }
        else if ( (LA18_0==']') ) {
            alt18=92;
        }
        else if ( ((LA18_0 >= '0' && LA18_0 <= '9')) ) {
            alt18=93;
        }
        else if ( (LA18_0=='\"'||LA18_0=='\'') ) {
            alt18=94;
        }
        else if ( (LA18_0=='$'||LA18_0=='B'||LA18_0=='H'||(LA18_0 >= 'J' && LA18_0 <= 'K')||LA18_0=='M'||LA18_0=='Q'||(LA18_0 >= 'T' && LA18_0 <= 'Z')||LA18_0=='^'||LA18_0=='_'||(LA18_0 >= 'a' && LA18_0 <= 'b')||(LA18_0 >= 'g' && LA18_0 <= 'h')||(LA18_0 >= 'j' && LA18_0 <= 'k')||LA18_0=='m'||(LA18_0 >= 'o' && LA18_0 <= 'q')||(LA18_0 >= 'u' && LA18_0 <= 'z')||(LA18_0 >= '\u00C0' && LA18_0 <= '\u00D6')||(LA18_0 >= '\u00D8' && LA18_0 <= '\u00F6')||(LA18_0 >= '\u00F8' && LA18_0 <= '\u1FFF')||(LA18_0 >= '\u3040' && LA18_0 <= '\u318F')||(LA18_0 >= '\u3300' && LA18_0 <= '\u337F')||(LA18_0 >= '\u3400' && LA18_0 <= '\u3D2D')||(LA18_0 >= '\u4E00' && LA18_0 <= '\u9FFF')||(LA18_0 >= '\uF900' && LA18_0 <= '\uFAFF')) ) {
            alt18=95;
        }
        else if ( (LA18_0=='R') ) {
            int LA18_36 = input.LA(2);

            if ( (LA18_36=='E') ) {
                int LA18_64 = input.LA(3);

                if ( (LA18_64=='M') ) {
                    int LA18_104 = input.LA(4);

                    if ( (LA18_104=='\u00BB') ) {
                        alt18=100;
                    }
                    else {
                        alt18=95;}
                }
                else {
                    alt18=95;}
            }
            else {
                alt18=95;}
        }
        else if ( ((LA18_0 >= '\t' && LA18_0 <= '\n')||(LA18_0 >= '\f' && LA18_0 <= '\r')||LA18_0==' '||LA18_0=='\u00A0') ) {
            alt18=96;
        }
        else if ( (LA18_0=='\u00AB') ) {
            alt18=99;
        }
        else if ( (LA18_0=='\u00BB') ) {
            alt18=101;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("1:1: Tokens : ( T21 | T22 | T23 | T24 | T25 | T26 | T27 | T28 | T29 | T30 | T31 | T32 | T33 | T34 | T35 | T36 | T37 | T38 | T39 | T40 | T41 | T42 | T43 | T44 | T45 | T46 | T47 | T48 | T49 | T50 | T51 | T52 | T53 | T54 | T55 | T56 | T57 | T58 | T59 | T60 | T61 | T62 | T63 | T64 | T65 | T66 | T67 | T68 | T69 | T70 | T71 | T72 | T73 | T74 | T75 | T76 | T77 | T78 | T79 | T80 | T81 | T82 | T83 | T84 | T85 | T86 | T87 | T88 | T89 | T90 | T91 | T92 | T93 | T94 | T95 | T96 | T97 | T98 | T99 | T100 | T101 | T102 | T103 | T104 | T105 | T106 | T107 | T108 | T109 | T110 | T111 | T112 | IntLiteral | StringLiteral | Identifier | WS | ML_COMMENT | LINE_COMMENT | LG | COMMENT | TEXT );", 16, 0, input);

            throw nvae;
        }
        switch (alt18) {
            case 1 :
                matchImport();
                break;
            case 2 :
                matchExtension();
                break;
            case 3 :
                matchAround();
                break;
            case 4 :
                matchLParen();
                break;
            case 5 :
                matchComma();
                break;
            case 6 :
                matchStar();
                break;
            case 7 :
                matchRParen();
                break;
            case 8 :
                matchFor();
                break;
            case 9 :
                matchEndAround();
                break;
            case 10 :
                matchDoubleColon();
                break;
            case 11 :
                matchDefine();
                break;
            case 12 :
                matchFragment();
                break;
            case 13 :
                matchEndDefine();
                break;
            case 14 :
                matchMinus();
                break;
            case 15 :
                matchError();
                break;
            case 16 :
                matchExpand();
                break;
            case 17 :
                matchForeach();
                break;
            case 18 :
                matchSeparator();
                break;
            case 19 :
                matchOnFileClose();
                break;
            case 20 :
                matchFile();
                break;
            case 21 :
                matchEndFile();
                break;
            case 22 :
                matchAs();
                break;
            case 23 :
                matchIterator();
                break;
            case 24 :
                matchEndForeach();
                break;
            case 25 :
                matchIf();
                break;
            case 26 :
                matchEndIf();
                break;
            case 27 :
                matchElseIf();
                break;
            case 28 :
                matchElse();
                break;
            case 29 :
                matchLet();
                break;
            case 30 :
                matchEndLet();
                break;
            case 31 :
                matchProtect();
                break;
            case 32 :
                matchCStart();
                break;
            case 33 :
                matchCEnd();
                break;
            case 34 :
                matchId();
                break;
            case 35 :
                matchDisable();
                break;
            case 36 :
                matchEndProtect();
                break;
            case 37 :
                matchOptional();
                break;
            case 38 :
                matchEndOptional();
                break;
            case 39 :
                matchSkip();
                break;
            case 40 :
                matchEndSkip();
                break;
            case 41 :
                matchGroup();
                break;
            case 42 :
                matchNext();
                break;
            case 43 :
                matchEndGroup();
                break;
            case 44 :
                matchIndent();
                break;
            case 45 :
                matchEndIndent();
                break;
            case 46 :
                matchEndFor();
                break;
            case 47 :
                matchLetLower();
                break;
            case 48 :
                matchEquals();
                break;
            case 49 :
                matchColon();
                break;
            case 50 :
                matchArrow();
                break;
            case 51 :
                matchQuestion();
                break;
            case 52 :
                matchIfLower();
                break;
            case 53 :
                matchThen();
                break;
            case 54 :
                matchElseLower();
                break;
            case 55 :
                matchSwitch();
                break;
            case 56 :
                matchLBrace();
                break;
            case 57 :
                matchCase();
                break;
            case 58 :
                matchDefault();
                break;
            case 59 :
                matchRBrace();
                break;
            case 60 :
                matchOr();
                break;
            case 61 :
                matchAnd();
                break;
            case 62 :
                matchImplies();
                break;
            case 63 :
                matchEq();
                break;
            case 64 :
                matchNe();
                break;
            case 65 :
                matchGe();
                break;
            case 66 :
                matchLe();
                break;
            case 67 :
                matchGt();
                break;
            case 68 :
                matchLt();
                break;
            case 69 :
                matchPlus();
                break;
            case 70 :
                matchSlash();
                break;
            case 71 :
                matchBang();
                break;
            case 72 :
                matchDot();
                break;
            case 73 :
                matchGlobalVar();
                break;
            case 74 :
                matchNew();
                break;
            case 75 :
                matchFalse();
                break;
            case 76 :
                matchTrue();
                break;
            case 77 :
                matchNull();
                break;
            case 78 :
                matchTypeSelect();
                break;
            case 79 :
                matchCollect();
                break;
            case 80 :
                matchSelect();
                break;
            case 81 :
                matchSelectFirst();
                break;
            case 82 :
                matchReject();
                break;
            case 83 :
                matchExists();
                break;
            case 84 :
                matchNotExists();
                break;
            case 85 :
                matchSortBy();
                break;
            case 86 :
                matchForAll();
                break;
            case 87 :
                matchBar();
                break;
            case 88 :
                matchCollection();
                break;
            case 89 :
                matchList();
                break;
            case 90 :
                matchSet();
                break;
            case 91 :
                matchLBracket();
                break;
            case 92 :
                matchRBracket();
                break;
            case 93 :
                mIntLiteral();
                break;
            case 94 :
                mStringLiteral();
                break;
            case 95 :
                mIdentifier();
                break;
            case 96 :
                mWS();
                break;
            case 97 :
                mML_COMMENT();
                break;
            case 98 :
                mLINE_COMMENT();
                break;
            case 99 :
                mLG();
                break;
            case 100 :
                mCOMMENT();
                break;
            case 101 :
                mTEXT();
                break;

        }

    }

}
