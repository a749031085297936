// $ANTLR 3.2 Sep 23, 2009 14:05:07 XpandParser.g 2026-12-14 13:58:59

package com.velmetia.obf.xpand;

import org.eclipse.internal.xtend.expression.ast.*;
import org.eclipse.internal.xpand2.ast.*;
import org.eclipse.emf.common.util.BasicEList;


import org.antlr.runtime.*;
import java.util.Stack;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;
public class XpandParser extends Parser {
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "LG", "COMMENT", "TEXT", "StringLiteral", "IntLiteral", "Identifier", "EscapeSequence", "UnicodeEscape", "OctalEscape", "HexDigit", "Letter", "JavaIDDigit", "WS", "ML_COMMENT", "LINE_COMMENT", "RG", "TEXT_CHAR", "IMPORT", "EXTENSION", "AROUND", "LPAREN", "COMMA", "STAR", "RPAREN", "FOR", "ENDAROUND", "DOUBLE_COLON", "DEFINE", "FRAGMENT", "ENDDEFINE", "MINUS", "ERROR", "EXPAND", "FOREACH", "SEPARATOR", "ONFILECLOSE", "FILE", "ENDFILE", "AS", "ITERATOR", "ENDFOREACH", "IF", "ENDIF", "ELSEIF", "ELSE", "LET", "ENDLET", "PROTECT", "CSTART", "CEND", "ID", "DISABLE", "ENDPROTECT", "OPTIONAL", "ENDOPTIONAL", "SKIP", "ENDSKIP", "GROUP", "NEXT", "ENDGROUP", "INDENT", "ENDINDENT", "ENDFOR", "LET_LOWER", "EQUALS", "COLON", "ARROW_SYMBOL", "QUESTION", "IF_LOWER", "THEN", "ELSE_LOWER", "SWITCH", "LBRACE", "CASE", "DEFAULT", "RBRACE", "OR", "AND", "IMPLIES", "EQ", "NE", "GE", "LE", "GT", "LT", "PLUS", "SLASH", "BANG", "DOT", "GLOBALVAR", "NEW", "FALSE", "TRUE", "NULL", "TYPE_SELECT", "COLLECT", "SELECT", "SELECT_FIRST", "REJECT", "EXISTS", "NOT_EXISTS", "SORT_BY", "FOR_ALL", "BAR", "COLLECTION", "LIST", "SET", "LBRACKET", "RBRACKET"
    };
    public static final int IMPLIES=82;
    public static final int ELSEIF=47;
    public static final int TYPE_SELECT=98;
    public static final int TEXT=6;
    public static final int ARROW_SYMBOL=70;
    public static final int MINUS=34;
    public static final int ENDINDENT=65;
    public static final int ONFILECLOSE=39;
    public static final int FRAGMENT=32;
    public static final int ELSE=48;
    public static final int ENDDEFINE=33;
    public static final int ERROR=35;
    public static final int ID=54;
    public static final int IF=45;
    public static final int EXPAND=36;
    public static final int BANG=91;
    public static final int ENDFOR=66;
    public static final int LPAREN=24;
    public static final int DOT=92;
    public static final int HexDigit=13;
    public static final int CASE=77;
    public static final int Letter=14;
    public static final int AS=42;
    public static final int LINE_COMMENT=18;
    public static final int StringLiteral=7;
    public static final int RG=19;
    public static final int ENDOPTIONAL=58;
    public static final int THEN=73;
    public static final int OctalEscape=12;
    public static final int JavaIDDigit=15;
    public static final int LBRACE=76;
    public static final int ENDPROTECT=56;
    public static final int REJECT=102;
    public static final int SET=110;
    public static final int ENDLET=50;
    public static final int FOREACH=37;
    public static final int DEFINE=31;
    public static final int COMMENT=5;
    public static final int ITERATOR=43;
    public static final int INDENT=64;
    public static final int IMPORT=21;
    public static final int GROUP=61;
    public static final int SKIP=59;
    public static final int UnicodeEscape=11;
    public static final int FILE=40;
    public static final int AROUND=23;
    public static final int COMMA=25;
    public static final int LET_LOWER=67;
    public static final int COLLECT=99;
    public static final int LBRACKET=111;
    public static final int ENDGROUP=63;
    public static final int SELECT=100;
    public static final int STAR=26;
    public static final int LE=86;
    public static final int LG=4;
    public static final int ENDAROUND=29;
    public static final int NEW=94;
    public static final int COLLECTION=108;
    public static final int SELECT_FIRST=101;
    public static final int CEND=53;
    public static final int SORT_BY=105;
    public static final int LT=88;
    public static final int EXTENSION=22;
    public static final int OPTIONAL=57;
    public static final int Identifier=9;
    public static final int FOR_ALL=106;
    public static final int IntLiteral=8;
    public static final int DISABLE=55;
    public static final int NULL=97;
    public static final int SEPARATOR=38;
    public static final int IF_LOWER=72;
    public static final int FOR=28;
    public static final int TRUE=96;
    public static final int RPAREN=27;
    public static final int EQ=83;
    public static final int ENDFILE=41;
    public static final int RBRACE=79;
    public static final int ENDSKIP=60;
    public static final int AND=81;
    public static final int NE=84;
    public static final int SWITCH=75;
    public static final int GLOBALVAR=93;
    public static final int LIST=109;
    public static final int PLUS=89;
    public static final int ELSE_LOWER=74;
    public static final int QUESTION=71;
    public static final int PROTECT=51;
    public static final int CSTART=52;
    public static final int TEXT_CHAR=20;
    public static final int ENDFOREACH=44;
    public static final int NEXT=62;
    public static final int WS=16;
    public static final int EOF=-1;
    public static final int GE=85;
    public static final int NOT_EXISTS=104;
    public static final int OR=80;
    public static final int EQUALS=68;
    public static final int EXISTS=103;
    public static final int EscapeSequence=10;
    public static final int ENDIF=46;
    public static final int SLASH=90;
    public static final int COLON=69;
    public static final int RBRACKET=112;
    public static final int GT=87;
    public static final int DOUBLE_COLON=30;
    public static final int BAR=107;
    public static final int ML_COMMENT=17;
    public static final int LET=49;
    public static final int FALSE=95;
    public static final int DEFAULT=78;

    // delegates
    // delegators


        public XpandParser(TokenStream input) {
            this(input, new RecognizerSharedState());
        }
        public XpandParser(TokenStream input, RecognizerSharedState state) {
            super(input, state);
             
        }
        

    public String[] getTokenNames() { return XpandParser.tokenNames; }
    public String getGrammarFileName() { return "XpandParser.g"; }


    	private XpandStatementFactory factory;
    	
    	public XpandParser(final TokenStream stream, final XpandStatementFactory factory) {
    		this(stream);
    		this.factory = factory != null ? factory : new XpandStatementFactory("nofile");
    	}
    	
    	protected Identifier id(final Token t) {
    		if (t == null)
    			return null;
    		final CommonToken ct = (CommonToken) t;
    		final Identifier id = new Identifier(t.getText());
    		id.setStart(ct.getStartIndex());
    		id.setEnd(ct.getStopIndex());
    		id.setLine(ct.getLine());
    		return id;
    	}

        private static final <T extends SyntaxElement> void addLocation(final T ele, final CommonToken start, final CommonToken end) {
            if (ele != null) {
                ele.setStart(start != null ? start.getStartIndex() : 0);
                ele.setLine(start != null ? start.getLine() : 0);
                ele.setEnd(end != null ? (end.getStopIndex() + 1) : -1);
            }
        }




    // $ANTLR start "template"
    // XpandParser.g:44:1: template returns [Template t] : ( LG ( COMMENT txt= text )* ( (imp= anImport | extimp= anExtensionImport ) txt= text ( COMMENT txt= text )* )* ( (d= define | a= around ) txt= text ( COMMENT txt= text )* )* | );
    public final Template template() throws RecognitionException {
        Template t = null;

        Statement txt = null;

        ImportDeclaration imp = null;

        ExtensionImportDeclaration extimp = null;

        Definition d = null;

        Advice a = null;


         final CommonToken startToken = (CommonToken) input.LT(1);
        final List<ImportDeclaration> imports = new BasicEList<ImportDeclaration>();
        final List<ExtensionImportDeclaration> extensions = new BasicEList<ExtensionImportDeclaration>();
        final List<Definition> defines = new BasicEList<Definition>();
        final List<Advice> advices = new BasicEList<Advice>();

        try {
            // XpandParser.g:52:5: ( LG ( COMMENT txt= text )* ( (imp= anImport | extimp= anExtensionImport ) txt= text ( COMMENT txt= text )* )* ( (d= define | a= around ) txt= text ( COMMENT txt= text )* )* | )
            int alt8=2;
            int LA8_0 = input.LA(1);

            if ( (LA8_0==LG) ) {
                alt8=1;
            }
            else if ( (LA8_0==EOF) ) {
                alt8=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return t;}
                NoViableAltException nvae =
                    new NoViableAltException("", 8, 0, input);

                throw nvae;
            }
            switch (alt8) {
                case 1 :
                    // XpandParser.g:53:2: LG ( COMMENT txt= text )* ( (imp= anImport | extimp= anExtensionImport ) txt= text ( COMMENT txt= text )* )* ( (d= define | a= around ) txt= text ( COMMENT txt= text )* )*
                    {
                    match(input,LG,FOLLOW_LG_in_template53); if (state.failed) return t;
                    // XpandParser.g:54:3: ( COMMENT txt= text )*
                    loop1:
                    do {
                        int alt1=2;
                        int LA1_0 = input.LA(1);

                        if ( (LA1_0==COMMENT) ) {
                            alt1=1;
                        }


                        switch (alt1) {
                    	case 1 :
                    	    // XpandParser.g:54:4: COMMENT txt= text
                    	    {
                    	    match(input,COMMENT,FOLLOW_COMMENT_in_template58); if (state.failed) return t;
                    	    pushFollow(FOLLOW_text_in_template62);
                    	    txt=text();

                    	    state._fsp--;
                    	    if (state.failed) return t;

                    	    }
                    	    break;

                    	default :
                    	    break loop1;
                        }
                    } while (true);

                    // XpandParser.g:55:3: ( (imp= anImport | extimp= anExtensionImport ) txt= text ( COMMENT txt= text )* )*
                    loop4:
                    do {
                        int alt4=2;
                        int LA4_0 = input.LA(1);

                        if ( ((LA4_0>=IMPORT && LA4_0<=EXTENSION)) ) {
                            alt4=1;
                        }


                        switch (alt4) {
                    	case 1 :
                    	    // XpandParser.g:55:4: (imp= anImport | extimp= anExtensionImport ) txt= text ( COMMENT txt= text )*
                    	    {
                    	    // XpandParser.g:55:4: (imp= anImport | extimp= anExtensionImport )
                    	    int alt2=2;
                    	    int LA2_0 = input.LA(1);

                    	    if ( (LA2_0==IMPORT) ) {
                    	        alt2=1;
                    	    }
                    	    else if ( (LA2_0==EXTENSION) ) {
                    	        alt2=2;
                    	    }
                    	    else {
                    	        if (state.backtracking>0) {state.failed=true; return t;}
                    	        NoViableAltException nvae =
                    	            new NoViableAltException("", 2, 0, input);

                    	        throw nvae;
                    	    }
                    	    switch (alt2) {
                    	        case 1 :
                    	            // XpandParser.g:55:5: imp= anImport
                    	            {
                    	            pushFollow(FOLLOW_anImport_in_template72);
                    	            imp=anImport();

                    	            state._fsp--;
                    	            if (state.failed) return t;
                    	            if ( state.backtracking==0 ) {
                    	              if (imp!=null)imports.add(imp);
                    	            }

                    	            }
                    	            break;
                    	        case 2 :
                    	            // XpandParser.g:55:55: extimp= anExtensionImport
                    	            {
                    	            pushFollow(FOLLOW_anExtensionImport_in_template81);
                    	            extimp=anExtensionImport();

                    	            state._fsp--;
                    	            if (state.failed) return t;
                    	            if ( state.backtracking==0 ) {
                    	              if (extimp!=null) extensions.add(extimp);
                    	            }

                    	            }
                    	            break;

                    	    }

                    	    pushFollow(FOLLOW_text_in_template88);
                    	    txt=text();

                    	    state._fsp--;
                    	    if (state.failed) return t;
                    	    // XpandParser.g:55:134: ( COMMENT txt= text )*
                    	    loop3:
                    	    do {
                    	        int alt3=2;
                    	        int LA3_0 = input.LA(1);

                    	        if ( (LA3_0==COMMENT) ) {
                    	            alt3=1;
                    	        }


                    	        switch (alt3) {
                    	    	case 1 :
                    	    	    // XpandParser.g:55:135: COMMENT txt= text
                    	    	    {
                    	    	    match(input,COMMENT,FOLLOW_COMMENT_in_template91); if (state.failed) return t;
                    	    	    pushFollow(FOLLOW_text_in_template95);
                    	    	    txt=text();

                    	    	    state._fsp--;
                    	    	    if (state.failed) return t;

                    	    	    }
                    	    	    break;

                    	    	default :
                    	    	    break loop3;
                    	        }
                    	    } while (true);


                    	    }
                    	    break;

                    	default :
                    	    break loop4;
                        }
                    } while (true);

                    // XpandParser.g:56:3: ( (d= define | a= around ) txt= text ( COMMENT txt= text )* )*
                    loop7:
                    do {
                        int alt7=2;
                        int LA7_0 = input.LA(1);

                        if ( (LA7_0==AROUND||LA7_0==DEFINE) ) {
                            alt7=1;
                        }


                        switch (alt7) {
                    	case 1 :
                    	    // XpandParser.g:56:4: (d= define | a= around ) txt= text ( COMMENT txt= text )*
                    	    {
                    	    // XpandParser.g:56:4: (d= define | a= around )
                    	    int alt5=2;
                    	    int LA5_0 = input.LA(1);

                    	    if ( (LA5_0==DEFINE) ) {
                    	        alt5=1;
                    	    }
                    	    else if ( (LA5_0==AROUND) ) {
                    	        alt5=2;
                    	    }
                    	    else {
                    	        if (state.backtracking>0) {state.failed=true; return t;}
                    	        NoViableAltException nvae =
                    	            new NoViableAltException("", 5, 0, input);

                    	        throw nvae;
                    	    }
                    	    switch (alt5) {
                    	        case 1 :
                    	            // XpandParser.g:56:5: d= define
                    	            {
                    	            pushFollow(FOLLOW_define_in_template107);
                    	            d=define();

                    	            state._fsp--;
                    	            if (state.failed) return t;
                    	            if ( state.backtracking==0 ) {
                    	              if (d!=null) defines.add(d);
                    	            }

                    	            }
                    	            break;
                    	        case 2 :
                    	            // XpandParser.g:56:46: a= around
                    	            {
                    	            pushFollow(FOLLOW_around_in_template114);
                    	            a=around();

                    	            state._fsp--;
                    	            if (state.failed) return t;
                    	            if ( state.backtracking==0 ) {
                    	              if (a!=null) advices.add(a);
                    	            }

                    	            }
                    	            break;

                    	    }

                    	    pushFollow(FOLLOW_text_in_template120);
                    	    txt=text();

                    	    state._fsp--;
                    	    if (state.failed) return t;
                    	    // XpandParser.g:56:95: ( COMMENT txt= text )*
                    	    loop6:
                    	    do {
                    	        int alt6=2;
                    	        int LA6_0 = input.LA(1);

                    	        if ( (LA6_0==COMMENT) ) {
                    	            alt6=1;
                    	        }


                    	        switch (alt6) {
                    	    	case 1 :
                    	    	    // XpandParser.g:56:96: COMMENT txt= text
                    	    	    {
                    	    	    match(input,COMMENT,FOLLOW_COMMENT_in_template123); if (state.failed) return t;
                    	    	    pushFollow(FOLLOW_text_in_template127);
                    	    	    txt=text();

                    	    	    state._fsp--;
                    	    	    if (state.failed) return t;

                    	    	    }
                    	    	    break;

                    	    	default :
                    	    	    break loop6;
                    	        }
                    	    } while (true);


                    	    }
                    	    break;

                    	default :
                    	    break loop7;
                        }
                    } while (true);

                    if ( state.backtracking==0 ) {
                      t = factory.createTemplate(imports,extensions,defines,advices);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:59:1: 
                    {
                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(t, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return t;
    }
    // $ANTLR end "template"


    // $ANTLR start "anImport"
    // XpandParser.g:62:1: anImport returns [ImportDeclaration imp] : 'IMPORT' id= simpleType ;
    public final ImportDeclaration anImport() throws RecognitionException {
        ImportDeclaration imp = null;

        Identifier id = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:65:1: ( 'IMPORT' id= simpleType )
            // XpandParser.g:66:2: 'IMPORT' id= simpleType
            {
            match(input,IMPORT,FOLLOW_IMPORT_in_anImport163); if (state.failed) return imp;
            pushFollow(FOLLOW_simpleType_in_anImport167);
            id=simpleType();

            state._fsp--;
            if (state.failed) return imp;
            if ( state.backtracking==0 ) {
              imp = factory.createImportDeclaration(id);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(imp, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return imp;
    }
    // $ANTLR end "anImport"


    // $ANTLR start "anExtensionImport"
    // XpandParser.g:70:1: anExtensionImport returns [ExtensionImportDeclaration imp] : 'EXTENSION' id= simpleType ;
    public final ExtensionImportDeclaration anExtensionImport() throws RecognitionException {
        ExtensionImportDeclaration imp = null;

        Identifier id = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:73:1: ( 'EXTENSION' id= simpleType )
            // XpandParser.g:74:2: 'EXTENSION' id= simpleType
            {
            match(input,EXTENSION,FOLLOW_EXTENSION_in_anExtensionImport192); if (state.failed) return imp;
            pushFollow(FOLLOW_simpleType_in_anExtensionImport196);
            id=simpleType();

            state._fsp--;
            if (state.failed) return imp;
            if ( state.backtracking==0 ) {
              imp = factory.createExtensionImportDeclaration(id);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(imp, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return imp;
    }
    // $ANTLR end "anExtensionImport"


    // $ANTLR start "around"
    // XpandParser.g:78:1: around returns [Advice a] : 'AROUND' pc= pointcut ( '(' (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' ) ')' )? 'FOR' t= type s= sequence 'ENDAROUND' ;
    public final Advice around() throws RecognitionException {
        Advice a = null;

        Token wildparams=null;
        Identifier pc = null;

        List<DeclaredParameter> p = null;

        Identifier t = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:81:1: ( 'AROUND' pc= pointcut ( '(' (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' ) ')' )? 'FOR' t= type s= sequence 'ENDAROUND' )
            // XpandParser.g:82:4: 'AROUND' pc= pointcut ( '(' (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' ) ')' )? 'FOR' t= type s= sequence 'ENDAROUND'
            {
            match(input,AROUND,FOLLOW_AROUND_in_around223); if (state.failed) return a;
            pushFollow(FOLLOW_pointcut_in_around227);
            pc=pointcut();

            state._fsp--;
            if (state.failed) return a;
            // XpandParser.g:83:4: ( '(' (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' ) ')' )?
            int alt11=2;
            int LA11_0 = input.LA(1);

            if ( (LA11_0==LPAREN) ) {
                alt11=1;
            }
            switch (alt11) {
                case 1 :
                    // XpandParser.g:83:5: '(' (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' ) ')'
                    {
                    match(input,LPAREN,FOLLOW_LPAREN_in_around233); if (state.failed) return a;
                    // XpandParser.g:83:9: (p= declaredParameterList ( ',' wildparams= '*' )? | wildparams= '*' )
                    int alt10=2;
                    int LA10_0 = input.LA(1);

                    if ( (LA10_0==Identifier||(LA10_0>=COLLECTION && LA10_0<=SET)) ) {
                        alt10=1;
                    }
                    else if ( (LA10_0==STAR) ) {
                        alt10=2;
                    }
                    else {
                        if (state.backtracking>0) {state.failed=true; return a;}
                        NoViableAltException nvae =
                            new NoViableAltException("", 10, 0, input);

                        throw nvae;
                    }
                    switch (alt10) {
                        case 1 :
                            // XpandParser.g:83:10: p= declaredParameterList ( ',' wildparams= '*' )?
                            {
                            pushFollow(FOLLOW_declaredParameterList_in_around238);
                            p=declaredParameterList();

                            state._fsp--;
                            if (state.failed) return a;
                            // XpandParser.g:83:34: ( ',' wildparams= '*' )?
                            int alt9=2;
                            int LA9_0 = input.LA(1);

                            if ( (LA9_0==COMMA) ) {
                                alt9=1;
                            }
                            switch (alt9) {
                                case 1 :
                                    // XpandParser.g:83:35: ',' wildparams= '*'
                                    {
                                    match(input,COMMA,FOLLOW_COMMA_in_around241); if (state.failed) return a;
                                    wildparams=(Token)match(input,STAR,FOLLOW_STAR_in_around245); if (state.failed) return a;

                                    }
                                    break;

                            }


                            }
                            break;
                        case 2 :
                            // XpandParser.g:83:59: wildparams= '*'
                            {
                            wildparams=(Token)match(input,STAR,FOLLOW_STAR_in_around254); if (state.failed) return a;

                            }
                            break;

                    }

                    match(input,RPAREN,FOLLOW_RPAREN_in_around258); if (state.failed) return a;

                    }
                    break;

            }

            match(input,FOR,FOLLOW_FOR_in_around262); if (state.failed) return a;
            pushFollow(FOLLOW_type_in_around266);
            t=type();

            state._fsp--;
            if (state.failed) return a;
            pushFollow(FOLLOW_sequence_in_around274);
            s=sequence();

            state._fsp--;
            if (state.failed) return a;
            match(input,ENDAROUND,FOLLOW_ENDAROUND_in_around279); if (state.failed) return a;
            if ( state.backtracking==0 ) {
               a = factory.createAround(pc,p,wildparams!=null,t,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(a, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return a;
    }
    // $ANTLR end "around"


    // $ANTLR start "pointcut"
    // XpandParser.g:90:1: pointcut returns [Identifier i] : (x= '*' | i1= identifier ) (x1= '*' | n1= identifier | dc= '::' )* ;
    public final Identifier pointcut() throws RecognitionException {
        Identifier i = null;

        Token x=null;
        Token x1=null;
        Token dc=null;
        Identifier i1 = null;

        Identifier n1 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:93:1: ( (x= '*' | i1= identifier ) (x1= '*' | n1= identifier | dc= '::' )* )
            // XpandParser.g:94:2: (x= '*' | i1= identifier ) (x1= '*' | n1= identifier | dc= '::' )*
            {
            // XpandParser.g:94:2: (x= '*' | i1= identifier )
            int alt12=2;
            int LA12_0 = input.LA(1);

            if ( (LA12_0==STAR) ) {
                alt12=1;
            }
            else if ( (LA12_0==Identifier) ) {
                alt12=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return i;}
                NoViableAltException nvae =
                    new NoViableAltException("", 12, 0, input);

                throw nvae;
            }
            switch (alt12) {
                case 1 :
                    // XpandParser.g:94:3: x= '*'
                    {
                    x=(Token)match(input,STAR,FOLLOW_STAR_in_pointcut310); if (state.failed) return i;
                    if ( state.backtracking==0 ) {
                      i = id(x);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:94:23: i1= identifier
                    {
                    pushFollow(FOLLOW_identifier_in_pointcut316);
                    i1=identifier();

                    state._fsp--;
                    if (state.failed) return i;
                    if ( state.backtracking==0 ) {
                      i = i1;
                    }

                    }
                    break;

            }

            // XpandParser.g:95:2: (x1= '*' | n1= identifier | dc= '::' )*
            loop13:
            do {
                int alt13=4;
                switch ( input.LA(1) ) {
                case STAR:
                    {
                    alt13=1;
                    }
                    break;
                case Identifier:
                    {
                    alt13=2;
                    }
                    break;
                case DOUBLE_COLON:
                    {
                    alt13=3;
                    }
                    break;

                }

                switch (alt13) {
            	case 1 :
            	    // XpandParser.g:95:3: x1= '*'
            	    {
            	    x1=(Token)match(input,STAR,FOLLOW_STAR_in_pointcut325); if (state.failed) return i;
            	    if ( state.backtracking==0 ) {
            	      i.append(id(x1));
            	    }

            	    }
            	    break;
            	case 2 :
            	    // XpandParser.g:95:31: n1= identifier
            	    {
            	    pushFollow(FOLLOW_identifier_in_pointcut331);
            	    n1=identifier();

            	    state._fsp--;
            	    if (state.failed) return i;
            	    if ( state.backtracking==0 ) {
            	      i.append(n1);
            	    }

            	    }
            	    break;
            	case 3 :
            	    // XpandParser.g:95:62: dc= '::'
            	    {
            	    dc=(Token)match(input,DOUBLE_COLON,FOLLOW_DOUBLE_COLON_in_pointcut337); if (state.failed) return i;
            	    if ( state.backtracking==0 ) {
            	      i.append(id(dc));
            	    }

            	    }
            	    break;

            	default :
            	    break loop13;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(i, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return i;
    }
    // $ANTLR end "pointcut"


    // $ANTLR start "define"
    // XpandParser.g:99:1: define returns [Definition d] : 'DEFINE' name= identifier ( '(' p= declaredParameterList ')' )? 'FOR' t= type (ft= 'FRAGMENT' fn= identifier )? s= sequence 'ENDDEFINE' ;
    public final Definition define() throws RecognitionException {
        Definition d = null;

        Token ft=null;
        Identifier name = null;

        List<DeclaredParameter> p = null;

        Identifier t = null;

        Identifier fn = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:102:1: ( 'DEFINE' name= identifier ( '(' p= declaredParameterList ')' )? 'FOR' t= type (ft= 'FRAGMENT' fn= identifier )? s= sequence 'ENDDEFINE' )
            // XpandParser.g:103:4: 'DEFINE' name= identifier ( '(' p= declaredParameterList ')' )? 'FOR' t= type (ft= 'FRAGMENT' fn= identifier )? s= sequence 'ENDDEFINE'
            {
            match(input,DEFINE,FOLLOW_DEFINE_in_define366); if (state.failed) return d;
            pushFollow(FOLLOW_identifier_in_define370);
            name=identifier();

            state._fsp--;
            if (state.failed) return d;
            // XpandParser.g:103:29: ( '(' p= declaredParameterList ')' )?
            int alt14=2;
            int LA14_0 = input.LA(1);

            if ( (LA14_0==LPAREN) ) {
                alt14=1;
            }
            switch (alt14) {
                case 1 :
                    // XpandParser.g:103:30: '(' p= declaredParameterList ')'
                    {
                    match(input,LPAREN,FOLLOW_LPAREN_in_define373); if (state.failed) return d;
                    pushFollow(FOLLOW_declaredParameterList_in_define377);
                    p=declaredParameterList();

                    state._fsp--;
                    if (state.failed) return d;
                    match(input,RPAREN,FOLLOW_RPAREN_in_define379); if (state.failed) return d;

                    }
                    break;

            }

            match(input,FOR,FOLLOW_FOR_in_define383); if (state.failed) return d;
            pushFollow(FOLLOW_type_in_define387);
            t=type();

            state._fsp--;
            if (state.failed) return d;
            // XpandParser.g:104:4: (ft= 'FRAGMENT' fn= identifier )?
            int alt15=2;
            int LA15_0 = input.LA(1);

            if ( (LA15_0==FRAGMENT) ) {
                alt15=1;
            }
            switch (alt15) {
                case 1 :
                    // XpandParser.g:104:5: ft= 'FRAGMENT' fn= identifier
                    {
                    ft=(Token)match(input,FRAGMENT,FOLLOW_FRAGMENT_in_define396); if (state.failed) return d;
                    pushFollow(FOLLOW_identifier_in_define400);
                    fn=identifier();

                    state._fsp--;
                    if (state.failed) return d;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_define409);
            s=sequence();

            state._fsp--;
            if (state.failed) return d;
            match(input,ENDDEFINE,FOLLOW_ENDDEFINE_in_define415); if (state.failed) return d;
            if ( state.backtracking==0 ) {
               d = factory.createFragmentDefinition(name,p,t,s,fn,null,ft);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(d, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return d;
    }
    // $ANTLR end "define"


    // $ANTLR start "sequence"
    // XpandParser.g:111:1: sequence returns [List<Statement> s=new BasicEList<Statement>()] : s1= textSequence (s2= statement s1= textSequence )* ;
    public final List<Statement> sequence() throws RecognitionException {
        List<Statement> s = new BasicEList<Statement>();

        List<Statement> s1 = null;

        Statement s2 = null;


        try {
            // XpandParser.g:112:1: (s1= textSequence (s2= statement s1= textSequence )* )
            // XpandParser.g:113:3: s1= textSequence (s2= statement s1= textSequence )*
            {
            pushFollow(FOLLOW_textSequence_in_sequence439);
            s1=textSequence();

            state._fsp--;
            if (state.failed) return s;
            if ( state.backtracking==0 ) {
              s.addAll(s1);
            }
            // XpandParser.g:114:3: (s2= statement s1= textSequence )*
            loop16:
            do {
                int alt16=2;
                int LA16_0 = input.LA(1);

                if ( ((LA16_0>=StringLiteral && LA16_0<=Identifier)||LA16_0==LPAREN||LA16_0==FOR||(LA16_0>=MINUS && LA16_0<=FOREACH)||LA16_0==FILE||LA16_0==IF||LA16_0==LET||LA16_0==PROTECT||LA16_0==OPTIONAL||LA16_0==SKIP||LA16_0==GROUP||LA16_0==INDENT||LA16_0==LET_LOWER||LA16_0==IF_LOWER||(LA16_0>=SWITCH && LA16_0<=LBRACE)||LA16_0==BANG||(LA16_0>=GLOBALVAR && LA16_0<=FOR_ALL)||(LA16_0>=COLLECTION && LA16_0<=SET)) ) {
                    alt16=1;
                }


                switch (alt16) {
            	case 1 :
            	    // XpandParser.g:114:4: s2= statement s1= textSequence
            	    {
            	    pushFollow(FOLLOW_statement_in_sequence448);
            	    s2=statement();

            	    state._fsp--;
            	    if (state.failed) return s;
            	    if ( state.backtracking==0 ) {
            	      if (s2!=null) s.add(s2);
            	    }
            	    pushFollow(FOLLOW_textSequence_in_sequence457);
            	    s1=textSequence();

            	    state._fsp--;
            	    if (state.failed) return s;
            	    if ( state.backtracking==0 ) {
            	      s.addAll(s1);
            	    }

            	    }
            	    break;

            	default :
            	    break loop16;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "sequence"


    // $ANTLR start "statement"
    // XpandParser.g:123:1: statement returns [Statement s] : (s1= simpleStatement | s2= fileStatement | s3= foreachStatement | s4= ifStatement | s5= letStatement | s6= protectStatement | s7= optionalStatement | s8= groupStatement | s9= indentRegion | s10= forRegion );
    public final Statement statement() throws RecognitionException {
        Statement s = null;

        Statement s1 = null;

        FileStatement s2 = null;

        ForEachStatement s3 = null;

        IfStatement s4 = null;

        LetStatement s5 = null;

        ProtectStatement s6 = null;

        Statement s7 = null;

        Statement s8 = null;

        Statement s9 = null;

        Statement s10 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:126:1: (s1= simpleStatement | s2= fileStatement | s3= foreachStatement | s4= ifStatement | s5= letStatement | s6= protectStatement | s7= optionalStatement | s8= groupStatement | s9= indentRegion | s10= forRegion )
            int alt17=10;
            alt17 = dfa17.predict(input);
            switch (alt17) {
                case 1 :
                    // XpandParser.g:127:3: s1= simpleStatement
                    {
                    pushFollow(FOLLOW_simpleStatement_in_statement495);
                    s1=simpleStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s1;
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:128:3: s2= fileStatement
                    {
                    pushFollow(FOLLOW_fileStatement_in_statement503);
                    s2=fileStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s2;
                    }

                    }
                    break;
                case 3 :
                    // XpandParser.g:129:3: s3= foreachStatement
                    {
                    pushFollow(FOLLOW_foreachStatement_in_statement511);
                    s3=foreachStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s3;
                    }

                    }
                    break;
                case 4 :
                    // XpandParser.g:130:3: s4= ifStatement
                    {
                    pushFollow(FOLLOW_ifStatement_in_statement519);
                    s4=ifStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s4;
                    }

                    }
                    break;
                case 5 :
                    // XpandParser.g:131:3: s5= letStatement
                    {
                    pushFollow(FOLLOW_letStatement_in_statement527);
                    s5=letStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s5;
                    }

                    }
                    break;
                case 6 :
                    // XpandParser.g:132:3: s6= protectStatement
                    {
                    pushFollow(FOLLOW_protectStatement_in_statement535);
                    s6=protectStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s6;
                    }

                    }
                    break;
                case 7 :
                    // XpandParser.g:133:3: s7= optionalStatement
                    {
                    pushFollow(FOLLOW_optionalStatement_in_statement543);
                    s7=optionalStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s7;
                    }

                    }
                    break;
                case 8 :
                    // XpandParser.g:134:3: s8= groupStatement
                    {
                    pushFollow(FOLLOW_groupStatement_in_statement551);
                    s8=groupStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s8;
                    }

                    }
                    break;
                case 9 :
                    // XpandParser.g:135:3: s9= indentRegion
                    {
                    pushFollow(FOLLOW_indentRegion_in_statement559);
                    s9=indentRegion();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s9;
                    }

                    }
                    break;
                case 10 :
                    // XpandParser.g:136:3: s10= forRegion
                    {
                    pushFollow(FOLLOW_forRegion_in_statement567);
                    s10=forRegion();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s10;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(s, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "statement"


    // $ANTLR start "optionalStatement"
    // XpandParser.g:143:1: optionalStatement returns [Statement s] : ( 'OPTIONAL' b= sequence 'ENDOPTIONAL' | 'SKIP' b= sequence 'ENDSKIP' );
    public final Statement optionalStatement() throws RecognitionException {
        Statement s = null;

        List<Statement> b = null;


        try {
            // XpandParser.g:144:1: ( 'OPTIONAL' b= sequence 'ENDOPTIONAL' | 'SKIP' b= sequence 'ENDSKIP' )
            int alt18=2;
            int LA18_0 = input.LA(1);

            if ( (LA18_0==OPTIONAL) ) {
                alt18=1;
            }
            else if ( (LA18_0==SKIP) ) {
                alt18=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return s;}
                NoViableAltException nvae =
                    new NoViableAltException("", 18, 0, input);

                throw nvae;
            }
            switch (alt18) {
                case 1 :
                    // XpandParser.g:145:2: 'OPTIONAL' b= sequence 'ENDOPTIONAL'
                    {
                    match(input,OPTIONAL,FOLLOW_OPTIONAL_in_optionalStatement587); if (state.failed) return s;
                    pushFollow(FOLLOW_sequence_in_optionalStatement591);
                    b=sequence();

                    state._fsp--;
                    if (state.failed) return s;
                    match(input,ENDOPTIONAL,FOLLOW_ENDOPTIONAL_in_optionalStatement593); if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s = factory.createOptionalStatement(b, true);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:146:3: 'SKIP' b= sequence 'ENDSKIP'
                    {
                    match(input,SKIP,FOLLOW_SKIP_in_optionalStatement599); if (state.failed) return s;
                    pushFollow(FOLLOW_sequence_in_optionalStatement603);
                    b=sequence();

                    state._fsp--;
                    if (state.failed) return s;
                    match(input,ENDSKIP,FOLLOW_ENDSKIP_in_optionalStatement605); if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s = factory.createOptionalStatement(b, false);
                    }

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "optionalStatement"


    // $ANTLR start "groupStatement"
    // XpandParser.g:149:1: groupStatement returns [Statement s] : 'GROUP' ( 'SEPARATOR' sep= expression )? b= sequence ( 'NEXT' b1= sequence )* 'ENDGROUP' ;
    public final Statement groupStatement() throws RecognitionException {
        Statement s = null;

        Expression sep = null;

        List<Statement> b = null;

        List<Statement> b1 = null;


         final List<List<Statement>> alternatives = new BasicEList<List<Statement>>(); 
        try {
            // XpandParser.g:151:1: ( 'GROUP' ( 'SEPARATOR' sep= expression )? b= sequence ( 'NEXT' b1= sequence )* 'ENDGROUP' )
            // XpandParser.g:152:2: 'GROUP' ( 'SEPARATOR' sep= expression )? b= sequence ( 'NEXT' b1= sequence )* 'ENDGROUP'
            {
            match(input,GROUP,FOLLOW_GROUP_in_groupStatement625); if (state.failed) return s;
            // XpandParser.g:152:10: ( 'SEPARATOR' sep= expression )?
            int alt19=2;
            int LA19_0 = input.LA(1);

            if ( (LA19_0==SEPARATOR) ) {
                alt19=1;
            }
            switch (alt19) {
                case 1 :
                    // XpandParser.g:152:11: 'SEPARATOR' sep= expression
                    {
                    match(input,SEPARATOR,FOLLOW_SEPARATOR_in_groupStatement628); if (state.failed) return s;
                    pushFollow(FOLLOW_expression_in_groupStatement632);
                    sep=expression();

                    state._fsp--;
                    if (state.failed) return s;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_groupStatement640);
            b=sequence();

            state._fsp--;
            if (state.failed) return s;
            if ( state.backtracking==0 ) {
              alternatives.add(b);
            }
            // XpandParser.g:154:2: ( 'NEXT' b1= sequence )*
            loop20:
            do {
                int alt20=2;
                int LA20_0 = input.LA(1);

                if ( (LA20_0==NEXT) ) {
                    alt20=1;
                }


                switch (alt20) {
            	case 1 :
            	    // XpandParser.g:154:3: 'NEXT' b1= sequence
            	    {
            	    match(input,NEXT,FOLLOW_NEXT_in_groupStatement646); if (state.failed) return s;
            	    pushFollow(FOLLOW_sequence_in_groupStatement650);
            	    b1=sequence();

            	    state._fsp--;
            	    if (state.failed) return s;
            	    if ( state.backtracking==0 ) {
            	      alternatives.add(b1);
            	    }

            	    }
            	    break;

            	default :
            	    break loop20;
                }
            } while (true);

            match(input,ENDGROUP,FOLLOW_ENDGROUP_in_groupStatement657); if (state.failed) return s;
            if ( state.backtracking==0 ) {
              s = factory.createGroupStatement(alternatives, sep);
            }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "groupStatement"


    // $ANTLR start "indentRegion"
    // XpandParser.g:159:1: indentRegion returns [Statement s] : 'INDENT' (prefix= StringLiteral )? b= sequence 'ENDINDENT' ;
    public final Statement indentRegion() throws RecognitionException {
        Statement s = null;

        Token prefix=null;
        List<Statement> b = null;


        try {
            // XpandParser.g:160:1: ( 'INDENT' (prefix= StringLiteral )? b= sequence 'ENDINDENT' )
            // XpandParser.g:161:2: 'INDENT' (prefix= StringLiteral )? b= sequence 'ENDINDENT'
            {
            match(input,INDENT,FOLLOW_INDENT_in_indentRegion674); if (state.failed) return s;
            // XpandParser.g:161:11: (prefix= StringLiteral )?
            int alt21=2;
            int LA21_0 = input.LA(1);

            if ( (LA21_0==StringLiteral) ) {
                alt21=1;
            }
            switch (alt21) {
                case 1 :
                    // XpandParser.g:161:12: prefix= StringLiteral
                    {
                    prefix=(Token)match(input,StringLiteral,FOLLOW_StringLiteral_in_indentRegion679); if (state.failed) return s;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_indentRegion687);
            b=sequence();

            state._fsp--;
            if (state.failed) return s;
            match(input,ENDINDENT,FOLLOW_ENDINDENT_in_indentRegion690); if (state.failed) return s;
            if ( state.backtracking==0 ) {
              s = factory.createIndentRegion(prefix, b);
            }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "indentRegion"


    // $ANTLR start "forRegion"
    // XpandParser.g:167:1: forRegion returns [Statement s] : 'FOR' t= type b= sequence 'ENDFOR' ;
    public final Statement forRegion() throws RecognitionException {
        Statement s = null;

        Identifier t = null;

        List<Statement> b = null;


        try {
            // XpandParser.g:168:1: ( 'FOR' t= type b= sequence 'ENDFOR' )
            // XpandParser.g:169:2: 'FOR' t= type b= sequence 'ENDFOR'
            {
            match(input,FOR,FOLLOW_FOR_in_forRegion707); if (state.failed) return s;
            pushFollow(FOLLOW_type_in_forRegion711);
            t=type();

            state._fsp--;
            if (state.failed) return s;
            pushFollow(FOLLOW_sequence_in_forRegion717);
            b=sequence();

            state._fsp--;
            if (state.failed) return s;
            match(input,ENDFOR,FOLLOW_ENDFOR_in_forRegion720); if (state.failed) return s;
            if ( state.backtracking==0 ) {
              s = factory.createForRegion(b, t);
            }

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "forRegion"


    // $ANTLR start "textSequence"
    // XpandParser.g:175:1: textSequence returns [List<Statement> s=new BasicEList<Statement>();] : t= text ( COMMENT t1= text )* ;
    public final List<Statement> textSequence() throws RecognitionException {
        List<Statement> s = new BasicEList<Statement>();;

        Statement t = null;

        Statement t1 = null;


        try {
            // XpandParser.g:176:1: (t= text ( COMMENT t1= text )* )
            // XpandParser.g:177:2: t= text ( COMMENT t1= text )*
            {
            pushFollow(FOLLOW_text_in_textSequence740);
            t=text();

            state._fsp--;
            if (state.failed) return s;
            if ( state.backtracking==0 ) {
              if (t!=null) s.add(t);
            }
            // XpandParser.g:178:3: ( COMMENT t1= text )*
            loop22:
            do {
                int alt22=2;
                int LA22_0 = input.LA(1);

                if ( (LA22_0==COMMENT) ) {
                    alt22=1;
                }


                switch (alt22) {
            	case 1 :
            	    // XpandParser.g:178:4: COMMENT t1= text
            	    {
            	    match(input,COMMENT,FOLLOW_COMMENT_in_textSequence747); if (state.failed) return s;
            	    pushFollow(FOLLOW_text_in_textSequence751);
            	    t1=text();

            	    state._fsp--;
            	    if (state.failed) return s;
            	    if ( state.backtracking==0 ) {
            	      if (t1!=null) s.add(t1);
            	    }

            	    }
            	    break;

            	default :
            	    break loop22;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "textSequence"


    // $ANTLR start "text"
    // XpandParser.g:181:1: text returns [Statement s] : (m= '-' )? t= TEXT ;
    public final Statement text() throws RecognitionException {
        Statement s = null;

        Token m=null;
        Token t=null;

         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:184:1: ( (m= '-' )? t= TEXT )
            // XpandParser.g:185:2: (m= '-' )? t= TEXT
            {
            // XpandParser.g:185:2: (m= '-' )?
            int alt23=2;
            int LA23_0 = input.LA(1);

            if ( (LA23_0==MINUS) ) {
                alt23=1;
            }
            switch (alt23) {
                case 1 :
                    // XpandParser.g:185:3: m= '-'
                    {
                    m=(Token)match(input,MINUS,FOLLOW_MINUS_in_text780); if (state.failed) return s;

                    }
                    break;

            }

            t=(Token)match(input,TEXT,FOLLOW_TEXT_in_text786); if (state.failed) return s;
            if ( state.backtracking==0 ) {
              s = factory.createTextStatement(id(t),id(m));
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(s, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "text"


    // $ANTLR start "simpleStatement"
    // XpandParser.g:188:1: simpleStatement returns [Statement s] : (s1= errorStatement | s2= expandStatement | s3= expressionStmt );
    public final Statement simpleStatement() throws RecognitionException {
        Statement s = null;

        ErrorStatement s1 = null;

        ExpandStatement s2 = null;

        ExpressionStatement s3 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:191:1: (s1= errorStatement | s2= expandStatement | s3= expressionStmt )
            int alt24=3;
            switch ( input.LA(1) ) {
            case ERROR:
                {
                alt24=1;
                }
                break;
            case EXPAND:
                {
                alt24=2;
                }
                break;
            case StringLiteral:
            case IntLiteral:
            case Identifier:
            case LPAREN:
            case MINUS:
            case LET_LOWER:
            case IF_LOWER:
            case SWITCH:
            case LBRACE:
            case BANG:
            case GLOBALVAR:
            case NEW:
            case FALSE:
            case TRUE:
            case NULL:
            case TYPE_SELECT:
            case COLLECT:
            case SELECT:
            case SELECT_FIRST:
            case REJECT:
            case EXISTS:
            case NOT_EXISTS:
            case SORT_BY:
            case FOR_ALL:
            case COLLECTION:
            case LIST:
            case SET:
                {
                alt24=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return s;}
                NoViableAltException nvae =
                    new NoViableAltException("", 24, 0, input);

                throw nvae;
            }

            switch (alt24) {
                case 1 :
                    // XpandParser.g:192:3: s1= errorStatement
                    {
                    pushFollow(FOLLOW_errorStatement_in_simpleStatement813);
                    s1=errorStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s1;
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:193:3: s2= expandStatement
                    {
                    pushFollow(FOLLOW_expandStatement_in_simpleStatement821);
                    s2=expandStatement();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s2;
                    }

                    }
                    break;
                case 3 :
                    // XpandParser.g:194:3: s3= expressionStmt
                    {
                    pushFollow(FOLLOW_expressionStmt_in_simpleStatement829);
                    s3=expressionStmt();

                    state._fsp--;
                    if (state.failed) return s;
                    if ( state.backtracking==0 ) {
                      s =s3;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(s, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return s;
    }
    // $ANTLR end "simpleStatement"


    // $ANTLR start "errorStatement"
    // XpandParser.g:197:1: errorStatement returns [ErrorStatement e] : 'ERROR' expr= expression ;
    public final ErrorStatement errorStatement() throws RecognitionException {
        ErrorStatement e = null;

        Expression expr = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:200:1: ( 'ERROR' expr= expression )
            // XpandParser.g:201:3: 'ERROR' expr= expression
            {
            match(input,ERROR,FOLLOW_ERROR_in_errorStatement854); if (state.failed) return e;
            pushFollow(FOLLOW_expression_in_errorStatement858);
            expr=expression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
               e = factory.createErrorStatement(expr); 
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "errorStatement"


    // $ANTLR start "expandStatement"
    // XpandParser.g:204:1: expandStatement returns [ExpandStatement e] : 'EXPAND' t= definitionName ( '(' pl= parameterList ')' )? ( ( 'FOR' expr= expression ) | (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? ) )? (onFileClose= 'ONFILECLOSE' )? ;
    public final ExpandStatement expandStatement() throws RecognitionException {
        ExpandStatement e = null;

        Token fe=null;
        Token onFileClose=null;
        Identifier t = null;

        List<Expression> pl = null;

        Expression expr = null;

        Expression sep = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:207:1: ( 'EXPAND' t= definitionName ( '(' pl= parameterList ')' )? ( ( 'FOR' expr= expression ) | (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? ) )? (onFileClose= 'ONFILECLOSE' )? )
            // XpandParser.g:208:3: 'EXPAND' t= definitionName ( '(' pl= parameterList ')' )? ( ( 'FOR' expr= expression ) | (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? ) )? (onFileClose= 'ONFILECLOSE' )?
            {
            match(input,EXPAND,FOLLOW_EXPAND_in_expandStatement883); if (state.failed) return e;
            pushFollow(FOLLOW_definitionName_in_expandStatement887);
            t=definitionName();

            state._fsp--;
            if (state.failed) return e;
            // XpandParser.g:208:29: ( '(' pl= parameterList ')' )?
            int alt25=2;
            int LA25_0 = input.LA(1);

            if ( (LA25_0==LPAREN) ) {
                alt25=1;
            }
            switch (alt25) {
                case 1 :
                    // XpandParser.g:208:30: '(' pl= parameterList ')'
                    {
                    match(input,LPAREN,FOLLOW_LPAREN_in_expandStatement890); if (state.failed) return e;
                    pushFollow(FOLLOW_parameterList_in_expandStatement894);
                    pl=parameterList();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,RPAREN,FOLLOW_RPAREN_in_expandStatement896); if (state.failed) return e;

                    }
                    break;

            }

            // XpandParser.g:208:57: ( ( 'FOR' expr= expression ) | (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? ) )?
            int alt27=3;
            int LA27_0 = input.LA(1);

            if ( (LA27_0==FOR) ) {
                alt27=1;
            }
            else if ( (LA27_0==FOREACH) ) {
                alt27=2;
            }
            switch (alt27) {
                case 1 :
                    // XpandParser.g:208:58: ( 'FOR' expr= expression )
                    {
                    // XpandParser.g:208:58: ( 'FOR' expr= expression )
                    // XpandParser.g:208:59: 'FOR' expr= expression
                    {
                    match(input,FOR,FOLLOW_FOR_in_expandStatement902); if (state.failed) return e;
                    pushFollow(FOLLOW_expression_in_expandStatement906);
                    expr=expression();

                    state._fsp--;
                    if (state.failed) return e;

                    }


                    }
                    break;
                case 2 :
                    // XpandParser.g:209:5: (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? )
                    {
                    // XpandParser.g:209:5: (fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )? )
                    // XpandParser.g:209:6: fe= 'FOREACH' expr= expression ( 'SEPARATOR' sep= expression )?
                    {
                    fe=(Token)match(input,FOREACH,FOLLOW_FOREACH_in_expandStatement916); if (state.failed) return e;
                    pushFollow(FOLLOW_expression_in_expandStatement920);
                    expr=expression();

                    state._fsp--;
                    if (state.failed) return e;
                    // XpandParser.g:209:35: ( 'SEPARATOR' sep= expression )?
                    int alt26=2;
                    int LA26_0 = input.LA(1);

                    if ( (LA26_0==SEPARATOR) ) {
                        alt26=1;
                    }
                    switch (alt26) {
                        case 1 :
                            // XpandParser.g:209:36: 'SEPARATOR' sep= expression
                            {
                            match(input,SEPARATOR,FOLLOW_SEPARATOR_in_expandStatement923); if (state.failed) return e;
                            pushFollow(FOLLOW_expression_in_expandStatement927);
                            sep=expression();

                            state._fsp--;
                            if (state.failed) return e;

                            }
                            break;

                    }


                    }


                    }
                    break;

            }

            // XpandParser.g:210:3: (onFileClose= 'ONFILECLOSE' )?
            int alt28=2;
            int LA28_0 = input.LA(1);

            if ( (LA28_0==ONFILECLOSE) ) {
                alt28=1;
            }
            switch (alt28) {
                case 1 :
                    // XpandParser.g:210:4: onFileClose= 'ONFILECLOSE'
                    {
                    onFileClose=(Token)match(input,ONFILECLOSE,FOLLOW_ONFILECLOSE_in_expandStatement939); if (state.failed) return e;

                    }
                    break;

            }

            if ( state.backtracking==0 ) {
              e = factory.createExpandStatement(t,pl,expr,fe!=null,sep,onFileClose!=null);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "expandStatement"


    // $ANTLR start "definitionName"
    // XpandParser.g:216:1: definitionName returns [Identifier id] : id1= simpleType ;
    public final Identifier definitionName() throws RecognitionException {
        Identifier id = null;

        Identifier id1 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:219:1: (id1= simpleType )
            // XpandParser.g:220:2: id1= simpleType
            {
            pushFollow(FOLLOW_simpleType_in_definitionName975);
            id1=simpleType();

            state._fsp--;
            if (state.failed) return id;
            if ( state.backtracking==0 ) {
              id =id1;
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(id, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return id;
    }
    // $ANTLR end "definitionName"


    // $ANTLR start "expressionStmt"
    // XpandParser.g:224:1: expressionStmt returns [ExpressionStatement es] : e= expression ;
    public final ExpressionStatement expressionStmt() throws RecognitionException {
        ExpressionStatement es = null;

        Expression e = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:227:1: (e= expression )
            // XpandParser.g:228:2: e= expression
            {
            pushFollow(FOLLOW_expression_in_expressionStmt1002);
            e=expression();

            state._fsp--;
            if (state.failed) return es;
            if ( state.backtracking==0 ) {
              es = factory.createExpressionStatement(e);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(es, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return es;
    }
    // $ANTLR end "expressionStmt"


    // $ANTLR start "fileStatement"
    // XpandParser.g:232:1: fileStatement returns [FileStatement f] : 'FILE' e= expression (option= identifier )? s= sequence 'ENDFILE' ;
    public final FileStatement fileStatement() throws RecognitionException {
        FileStatement f = null;

        Expression e = null;

        Identifier option = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:235:1: ( 'FILE' e= expression (option= identifier )? s= sequence 'ENDFILE' )
            // XpandParser.g:236:2: 'FILE' e= expression (option= identifier )? s= sequence 'ENDFILE'
            {
            match(input,FILE,FOLLOW_FILE_in_fileStatement1027); if (state.failed) return f;
            pushFollow(FOLLOW_expression_in_fileStatement1031);
            e=expression();

            state._fsp--;
            if (state.failed) return f;
            // XpandParser.g:236:22: (option= identifier )?
            int alt29=2;
            int LA29_0 = input.LA(1);

            if ( (LA29_0==Identifier) ) {
                alt29=1;
            }
            switch (alt29) {
                case 1 :
                    // XpandParser.g:236:23: option= identifier
                    {
                    pushFollow(FOLLOW_identifier_in_fileStatement1036);
                    option=identifier();

                    state._fsp--;
                    if (state.failed) return f;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_fileStatement1044);
            s=sequence();

            state._fsp--;
            if (state.failed) return f;
            match(input,ENDFILE,FOLLOW_ENDFILE_in_fileStatement1048); if (state.failed) return f;
            if ( state.backtracking==0 ) {
              f = factory.createFileStatement(e,option,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(f, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return f;
    }
    // $ANTLR end "fileStatement"


    // $ANTLR start "foreachStatement"
    // XpandParser.g:243:1: foreachStatement returns [ForEachStatement f] : 'FOREACH' e= expression 'AS' v= identifier ( 'ITERATOR' iter= identifier )? ( 'SEPARATOR' sep= expression )? s= sequence 'ENDFOREACH' ;
    public final ForEachStatement foreachStatement() throws RecognitionException {
        ForEachStatement f = null;

        Expression e = null;

        Identifier v = null;

        Identifier iter = null;

        Expression sep = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:246:1: ( 'FOREACH' e= expression 'AS' v= identifier ( 'ITERATOR' iter= identifier )? ( 'SEPARATOR' sep= expression )? s= sequence 'ENDFOREACH' )
            // XpandParser.g:247:3: 'FOREACH' e= expression 'AS' v= identifier ( 'ITERATOR' iter= identifier )? ( 'SEPARATOR' sep= expression )? s= sequence 'ENDFOREACH'
            {
            match(input,FOREACH,FOLLOW_FOREACH_in_foreachStatement1076); if (state.failed) return f;
            pushFollow(FOLLOW_expression_in_foreachStatement1080);
            e=expression();

            state._fsp--;
            if (state.failed) return f;
            match(input,AS,FOLLOW_AS_in_foreachStatement1082); if (state.failed) return f;
            pushFollow(FOLLOW_identifier_in_foreachStatement1086);
            v=identifier();

            state._fsp--;
            if (state.failed) return f;
            // XpandParser.g:247:44: ( 'ITERATOR' iter= identifier )?
            int alt30=2;
            int LA30_0 = input.LA(1);

            if ( (LA30_0==ITERATOR) ) {
                alt30=1;
            }
            switch (alt30) {
                case 1 :
                    // XpandParser.g:247:45: 'ITERATOR' iter= identifier
                    {
                    match(input,ITERATOR,FOLLOW_ITERATOR_in_foreachStatement1089); if (state.failed) return f;
                    pushFollow(FOLLOW_identifier_in_foreachStatement1093);
                    iter=identifier();

                    state._fsp--;
                    if (state.failed) return f;

                    }
                    break;

            }

            // XpandParser.g:247:74: ( 'SEPARATOR' sep= expression )?
            int alt31=2;
            int LA31_0 = input.LA(1);

            if ( (LA31_0==SEPARATOR) ) {
                alt31=1;
            }
            switch (alt31) {
                case 1 :
                    // XpandParser.g:247:75: 'SEPARATOR' sep= expression
                    {
                    match(input,SEPARATOR,FOLLOW_SEPARATOR_in_foreachStatement1098); if (state.failed) return f;
                    pushFollow(FOLLOW_expression_in_foreachStatement1102);
                    sep=expression();

                    state._fsp--;
                    if (state.failed) return f;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_foreachStatement1112);
            s=sequence();

            state._fsp--;
            if (state.failed) return f;
            match(input,ENDFOREACH,FOLLOW_ENDFOREACH_in_foreachStatement1117); if (state.failed) return f;
            if ( state.backtracking==0 ) {
              f = factory.createForEachStatement(e,v,sep,iter,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(f, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return f;
    }
    // $ANTLR end "foreachStatement"


    // $ANTLR start "ifStatement"
    // XpandParser.g:253:1: ifStatement returns [IfStatement i] : 'IF' e= expression s= sequence (elif= elseIfStatement )* (el= elseStatement )? 'ENDIF' ;
    public final IfStatement ifStatement() throws RecognitionException {
        IfStatement i = null;

        Expression e = null;

        List<Statement> s = null;

        IfStatement elif = null;

        IfStatement el = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        IfStatement temp = null;
        try {
            // XpandParser.g:257:1: ( 'IF' e= expression s= sequence (elif= elseIfStatement )* (el= elseStatement )? 'ENDIF' )
            // XpandParser.g:258:6: 'IF' e= expression s= sequence (elif= elseIfStatement )* (el= elseStatement )? 'ENDIF'
            {
            match(input,IF,FOLLOW_IF_in_ifStatement1148); if (state.failed) return i;
            pushFollow(FOLLOW_expression_in_ifStatement1152);
            e=expression();

            state._fsp--;
            if (state.failed) return i;
            pushFollow(FOLLOW_sequence_in_ifStatement1158);
            s=sequence();

            state._fsp--;
            if (state.failed) return i;
            if ( state.backtracking==0 ) {
              i = factory.createIfStatement(e,s);
              		 temp = i;
            }
            // XpandParser.g:262:3: (elif= elseIfStatement )*
            loop32:
            do {
                int alt32=2;
                int LA32_0 = input.LA(1);

                if ( (LA32_0==ELSEIF) ) {
                    alt32=1;
                }


                switch (alt32) {
            	case 1 :
            	    // XpandParser.g:262:4: elif= elseIfStatement
            	    {
            	    pushFollow(FOLLOW_elseIfStatement_in_ifStatement1170);
            	    elif=elseIfStatement();

            	    state._fsp--;
            	    if (state.failed) return i;
            	    if ( state.backtracking==0 ) {
            	      temp.setElseIf(elif);
            	      	 			temp = elif; 
            	    }

            	    }
            	    break;

            	default :
            	    break loop32;
                }
            } while (true);

            // XpandParser.g:264:3: (el= elseStatement )?
            int alt33=2;
            int LA33_0 = input.LA(1);

            if ( (LA33_0==ELSE) ) {
                alt33=1;
            }
            switch (alt33) {
                case 1 :
                    // XpandParser.g:264:4: el= elseStatement
                    {
                    pushFollow(FOLLOW_elseStatement_in_ifStatement1181);
                    el=elseStatement();

                    state._fsp--;
                    if (state.failed) return i;
                    if ( state.backtracking==0 ) {
                      temp.setElseIf(el);
                      	 			temp = el; 
                    }

                    }
                    break;

            }

            match(input,ENDIF,FOLLOW_ENDIF_in_ifStatement1193); if (state.failed) return i;

            }

            if ( state.backtracking==0 ) {
               addLocation(i, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return i;
    }
    // $ANTLR end "ifStatement"


    // $ANTLR start "elseIfStatement"
    // XpandParser.g:270:1: elseIfStatement returns [IfStatement i] : 'ELSEIF' e= expression s= sequence ;
    public final IfStatement elseIfStatement() throws RecognitionException {
        IfStatement i = null;

        Expression e = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:273:1: ( 'ELSEIF' e= expression s= sequence )
            // XpandParser.g:274:2: 'ELSEIF' e= expression s= sequence
            {
            match(input,ELSEIF,FOLLOW_ELSEIF_in_elseIfStatement1216); if (state.failed) return i;
            pushFollow(FOLLOW_expression_in_elseIfStatement1220);
            e=expression();

            state._fsp--;
            if (state.failed) return i;
            pushFollow(FOLLOW_sequence_in_elseIfStatement1226);
            s=sequence();

            state._fsp--;
            if (state.failed) return i;
            if ( state.backtracking==0 ) {
              i = factory.createIfStatement(e,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(i, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return i;
    }
    // $ANTLR end "elseIfStatement"


    // $ANTLR start "elseStatement"
    // XpandParser.g:280:1: elseStatement returns [IfStatement i] : 'ELSE' s= sequence ;
    public final IfStatement elseStatement() throws RecognitionException {
        IfStatement i = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:283:1: ( 'ELSE' s= sequence )
            // XpandParser.g:284:2: 'ELSE' s= sequence
            {
            match(input,ELSE,FOLLOW_ELSE_in_elseStatement1256); if (state.failed) return i;
            pushFollow(FOLLOW_sequence_in_elseStatement1262);
            s=sequence();

            state._fsp--;
            if (state.failed) return i;
            if ( state.backtracking==0 ) {
              i = factory.createIfStatement(null,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(i, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return i;
    }
    // $ANTLR end "elseStatement"


    // $ANTLR start "letStatement"
    // XpandParser.g:290:1: letStatement returns [LetStatement l] : 'LET' e= expression 'AS' v= identifier s= sequence 'ENDLET' ;
    public final LetStatement letStatement() throws RecognitionException {
        LetStatement l = null;

        Expression e = null;

        Identifier v = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:293:1: ( 'LET' e= expression 'AS' v= identifier s= sequence 'ENDLET' )
            // XpandParser.g:294:3: 'LET' e= expression 'AS' v= identifier s= sequence 'ENDLET'
            {
            match(input,LET,FOLLOW_LET_in_letStatement1292); if (state.failed) return l;
            pushFollow(FOLLOW_expression_in_letStatement1296);
            e=expression();

            state._fsp--;
            if (state.failed) return l;
            match(input,AS,FOLLOW_AS_in_letStatement1298); if (state.failed) return l;
            pushFollow(FOLLOW_identifier_in_letStatement1302);
            v=identifier();

            state._fsp--;
            if (state.failed) return l;
            pushFollow(FOLLOW_sequence_in_letStatement1310);
            s=sequence();

            state._fsp--;
            if (state.failed) return l;
            match(input,ENDLET,FOLLOW_ENDLET_in_letStatement1315); if (state.failed) return l;
            if ( state.backtracking==0 ) {
              l = factory.createLetStatement(e,v,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(l, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return l;
    }
    // $ANTLR end "letStatement"


    // $ANTLR start "protectStatement"
    // XpandParser.g:301:1: protectStatement returns [ProtectStatement l] : 'PROTECT' 'CSTART' startC= expression 'CEND' endC= expression 'ID' id= expression (disabled= 'DISABLE' )? s= sequence 'ENDPROTECT' ;
    public final ProtectStatement protectStatement() throws RecognitionException {
        ProtectStatement l = null;

        Token disabled=null;
        Expression startC = null;

        Expression endC = null;

        Expression id = null;

        List<Statement> s = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:304:1: ( 'PROTECT' 'CSTART' startC= expression 'CEND' endC= expression 'ID' id= expression (disabled= 'DISABLE' )? s= sequence 'ENDPROTECT' )
            // XpandParser.g:305:2: 'PROTECT' 'CSTART' startC= expression 'CEND' endC= expression 'ID' id= expression (disabled= 'DISABLE' )? s= sequence 'ENDPROTECT'
            {
            match(input,PROTECT,FOLLOW_PROTECT_in_protectStatement1343); if (state.failed) return l;
            match(input,CSTART,FOLLOW_CSTART_in_protectStatement1348); if (state.failed) return l;
            pushFollow(FOLLOW_expression_in_protectStatement1352);
            startC=expression();

            state._fsp--;
            if (state.failed) return l;
            match(input,CEND,FOLLOW_CEND_in_protectStatement1357); if (state.failed) return l;
            pushFollow(FOLLOW_expression_in_protectStatement1361);
            endC=expression();

            state._fsp--;
            if (state.failed) return l;
            match(input,ID,FOLLOW_ID_in_protectStatement1374); if (state.failed) return l;
            pushFollow(FOLLOW_expression_in_protectStatement1378);
            id=expression();

            state._fsp--;
            if (state.failed) return l;
            // XpandParser.g:308:30: (disabled= 'DISABLE' )?
            int alt34=2;
            int LA34_0 = input.LA(1);

            if ( (LA34_0==DISABLE) ) {
                alt34=1;
            }
            switch (alt34) {
                case 1 :
                    // XpandParser.g:308:31: disabled= 'DISABLE'
                    {
                    disabled=(Token)match(input,DISABLE,FOLLOW_DISABLE_in_protectStatement1383); if (state.failed) return l;

                    }
                    break;

            }

            pushFollow(FOLLOW_sequence_in_protectStatement1392);
            s=sequence();

            state._fsp--;
            if (state.failed) return l;
            match(input,ENDPROTECT,FOLLOW_ENDPROTECT_in_protectStatement1396); if (state.failed) return l;
            if ( state.backtracking==0 ) {
              l = factory.createProtectStatement(startC,endC,id,disabled!=null,s);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(l, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return l;
    }
    // $ANTLR end "protectStatement"


    // $ANTLR start "expression"
    // XpandParser.g:317:1: expression returns [Expression e] : x= letExpression ;
    public final Expression expression() throws RecognitionException {
        Expression e = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:320:1: (x= letExpression )
            // XpandParser.g:321:2: x= letExpression
            {
            pushFollow(FOLLOW_letExpression_in_expression1427);
            x=letExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "expression"


    // $ANTLR start "letExpression"
    // XpandParser.g:325:1: letExpression returns [Expression e] : ( 'let' v= identifier '=' varExpr= castedExpression ':' target= expression | x= castedExpression );
    public final Expression letExpression() throws RecognitionException {
        Expression e = null;

        Identifier v = null;

        Expression varExpr = null;

        Expression target = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:328:1: ( 'let' v= identifier '=' varExpr= castedExpression ':' target= expression | x= castedExpression )
            int alt35=2;
            int LA35_0 = input.LA(1);

            if ( (LA35_0==LET_LOWER) ) {
                alt35=1;
            }
            else if ( ((LA35_0>=StringLiteral && LA35_0<=Identifier)||LA35_0==LPAREN||LA35_0==MINUS||LA35_0==IF_LOWER||(LA35_0>=SWITCH && LA35_0<=LBRACE)||LA35_0==BANG||(LA35_0>=GLOBALVAR && LA35_0<=FOR_ALL)||(LA35_0>=COLLECTION && LA35_0<=SET)) ) {
                alt35=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 35, 0, input);

                throw nvae;
            }
            switch (alt35) {
                case 1 :
                    // XpandParser.g:329:4: 'let' v= identifier '=' varExpr= castedExpression ':' target= expression
                    {
                    match(input,LET_LOWER,FOLLOW_LET_LOWER_in_letExpression1455); if (state.failed) return e;
                    pushFollow(FOLLOW_identifier_in_letExpression1459);
                    v=identifier();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,EQUALS,FOLLOW_EQUALS_in_letExpression1461); if (state.failed) return e;
                    pushFollow(FOLLOW_castedExpression_in_letExpression1465);
                    varExpr=castedExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,COLON,FOLLOW_COLON_in_letExpression1467); if (state.failed) return e;
                    pushFollow(FOLLOW_expression_in_letExpression1471);
                    target=expression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =factory.createLetExpression(v,varExpr,target);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:331:4: x= castedExpression
                    {
                    pushFollow(FOLLOW_castedExpression_in_letExpression1484);
                    x=castedExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "letExpression"


    // $ANTLR start "castedExpression"
    // XpandParser.g:335:1: castedExpression returns [Expression e] : ( ( '(' type ')' castedExpression )=> '(' t= type ')' x= chainExpression | x= chainExpression );
    public final Expression castedExpression() throws RecognitionException {
        Expression e = null;

        Identifier t = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:338:1: ( ( '(' type ')' castedExpression )=> '(' t= type ')' x= chainExpression | x= chainExpression )
            int alt36=2;
            alt36 = dfa36.predict(input);
            switch (alt36) {
                case 1 :
                    // XpandParser.g:339:5: ( '(' type ')' castedExpression )=> '(' t= type ')' x= chainExpression
                    {
                    match(input,LPAREN,FOLLOW_LPAREN_in_castedExpression1524); if (state.failed) return e;
                    pushFollow(FOLLOW_type_in_castedExpression1528);
                    t=type();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,RPAREN,FOLLOW_RPAREN_in_castedExpression1530); if (state.failed) return e;
                    pushFollow(FOLLOW_chainExpression_in_castedExpression1534);
                    x=chainExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e = factory.createCast(t,x);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:341:4: x= chainExpression
                    {
                    pushFollow(FOLLOW_chainExpression_in_castedExpression1543);
                    x=chainExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "castedExpression"


    // $ANTLR start "chainExpression"
    // XpandParser.g:345:1: chainExpression returns [Expression e] : x= ifExpression ( '->' right= ifExpression )* ;
    public final Expression chainExpression() throws RecognitionException {
        Expression e = null;

        Expression x = null;

        Expression right = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:348:1: (x= ifExpression ( '->' right= ifExpression )* )
            // XpandParser.g:349:2: x= ifExpression ( '->' right= ifExpression )*
            {
            pushFollow(FOLLOW_ifExpression_in_chainExpression1571);
            x=ifExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:349:25: ( '->' right= ifExpression )*
            loop37:
            do {
                int alt37=2;
                int LA37_0 = input.LA(1);

                if ( (LA37_0==ARROW_SYMBOL) ) {
                    alt37=1;
                }


                switch (alt37) {
            	case 1 :
            	    // XpandParser.g:349:27: '->' right= ifExpression
            	    {
            	    match(input,ARROW_SYMBOL,FOLLOW_ARROW_SYMBOL_in_chainExpression1577); if (state.failed) return e;
            	    pushFollow(FOLLOW_ifExpression_in_chainExpression1581);
            	    right=ifExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e =factory.createChainExpression(e,right);
            	    }

            	    }
            	    break;

            	default :
            	    break loop37;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "chainExpression"


    // $ANTLR start "ifExpression"
    // XpandParser.g:353:1: ifExpression returns [Expression e] : (x= switchExpression ( '?' thenPart= switchExpression ':' elsePart= switchExpression )? | 'if' condition= switchExpression 'then' thenPart= switchExpression ( 'else' elsePart= expression )? );
    public final Expression ifExpression() throws RecognitionException {
        Expression e = null;

        Expression x = null;

        Expression thenPart = null;

        Expression elsePart = null;

        Expression condition = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:356:1: (x= switchExpression ( '?' thenPart= switchExpression ':' elsePart= switchExpression )? | 'if' condition= switchExpression 'then' thenPart= switchExpression ( 'else' elsePart= expression )? )
            int alt40=2;
            int LA40_0 = input.LA(1);

            if ( ((LA40_0>=StringLiteral && LA40_0<=Identifier)||LA40_0==LPAREN||LA40_0==MINUS||(LA40_0>=SWITCH && LA40_0<=LBRACE)||LA40_0==BANG||(LA40_0>=GLOBALVAR && LA40_0<=FOR_ALL)||(LA40_0>=COLLECTION && LA40_0<=SET)) ) {
                alt40=1;
            }
            else if ( (LA40_0==IF_LOWER) ) {
                alt40=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 40, 0, input);

                throw nvae;
            }
            switch (alt40) {
                case 1 :
                    // XpandParser.g:357:2: x= switchExpression ( '?' thenPart= switchExpression ':' elsePart= switchExpression )?
                    {
                    pushFollow(FOLLOW_switchExpression_in_ifExpression1611);
                    x=switchExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }
                    // XpandParser.g:357:28: ( '?' thenPart= switchExpression ':' elsePart= switchExpression )?
                    int alt38=2;
                    int LA38_0 = input.LA(1);

                    if ( (LA38_0==QUESTION) ) {
                        alt38=1;
                    }
                    switch (alt38) {
                        case 1 :
                            // XpandParser.g:357:29: '?' thenPart= switchExpression ':' elsePart= switchExpression
                            {
                            match(input,QUESTION,FOLLOW_QUESTION_in_ifExpression1615); if (state.failed) return e;
                            pushFollow(FOLLOW_switchExpression_in_ifExpression1619);
                            thenPart=switchExpression();

                            state._fsp--;
                            if (state.failed) return e;
                            match(input,COLON,FOLLOW_COLON_in_ifExpression1621); if (state.failed) return e;
                            pushFollow(FOLLOW_switchExpression_in_ifExpression1625);
                            elsePart=switchExpression();

                            state._fsp--;
                            if (state.failed) return e;
                            if ( state.backtracking==0 ) {
                              e =factory.createIf(e,thenPart,elsePart);
                            }

                            }
                            break;

                    }


                    }
                    break;
                case 2 :
                    // XpandParser.g:358:3: 'if' condition= switchExpression 'then' thenPart= switchExpression ( 'else' elsePart= expression )?
                    {
                    match(input,IF_LOWER,FOLLOW_IF_LOWER_in_ifExpression1633); if (state.failed) return e;
                    pushFollow(FOLLOW_switchExpression_in_ifExpression1637);
                    condition=switchExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,THEN,FOLLOW_THEN_in_ifExpression1639); if (state.failed) return e;
                    pushFollow(FOLLOW_switchExpression_in_ifExpression1643);
                    thenPart=switchExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    // XpandParser.g:358:68: ( 'else' elsePart= expression )?
                    int alt39=2;
                    int LA39_0 = input.LA(1);

                    if ( (LA39_0==ELSE_LOWER) ) {
                        alt39=1;
                    }
                    switch (alt39) {
                        case 1 :
                            // XpandParser.g:358:69: 'else' elsePart= expression
                            {
                            match(input,ELSE_LOWER,FOLLOW_ELSE_LOWER_in_ifExpression1646); if (state.failed) return e;
                            pushFollow(FOLLOW_expression_in_ifExpression1650);
                            elsePart=expression();

                            state._fsp--;
                            if (state.failed) return e;

                            }
                            break;

                    }

                    if ( state.backtracking==0 ) {
                      e =factory.createIf(condition,thenPart,elsePart);
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "ifExpression"


    // $ANTLR start "switchExpression"
    // XpandParser.g:362:1: switchExpression returns [Expression e=null] : ( 'switch' ( '(' pred= orExpression ')' )? '{' ( 'case' c= orExpression ':' v= orExpression )* 'default' ':' def= orExpression '}' | x= orExpression );
    public final Expression switchExpression() throws RecognitionException {
        Expression e = null;

        Expression pred = null;

        Expression c = null;

        Expression v = null;

        Expression def = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); final List<Case> cases = new BasicEList<Case>(); 
        try {
            // XpandParser.g:365:1: ( 'switch' ( '(' pred= orExpression ')' )? '{' ( 'case' c= orExpression ':' v= orExpression )* 'default' ':' def= orExpression '}' | x= orExpression )
            int alt43=2;
            int LA43_0 = input.LA(1);

            if ( (LA43_0==SWITCH) ) {
                alt43=1;
            }
            else if ( ((LA43_0>=StringLiteral && LA43_0<=Identifier)||LA43_0==LPAREN||LA43_0==MINUS||LA43_0==LBRACE||LA43_0==BANG||(LA43_0>=GLOBALVAR && LA43_0<=FOR_ALL)||(LA43_0>=COLLECTION && LA43_0<=SET)) ) {
                alt43=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 43, 0, input);

                throw nvae;
            }
            switch (alt43) {
                case 1 :
                    // XpandParser.g:366:4: 'switch' ( '(' pred= orExpression ')' )? '{' ( 'case' c= orExpression ':' v= orExpression )* 'default' ':' def= orExpression '}'
                    {
                    match(input,SWITCH,FOLLOW_SWITCH_in_switchExpression1680); if (state.failed) return e;
                    // XpandParser.g:366:13: ( '(' pred= orExpression ')' )?
                    int alt41=2;
                    int LA41_0 = input.LA(1);

                    if ( (LA41_0==LPAREN) ) {
                        alt41=1;
                    }
                    switch (alt41) {
                        case 1 :
                            // XpandParser.g:366:14: '(' pred= orExpression ')'
                            {
                            match(input,LPAREN,FOLLOW_LPAREN_in_switchExpression1683); if (state.failed) return e;
                            pushFollow(FOLLOW_orExpression_in_switchExpression1689);
                            pred=orExpression();

                            state._fsp--;
                            if (state.failed) return e;
                            match(input,RPAREN,FOLLOW_RPAREN_in_switchExpression1691); if (state.failed) return e;

                            }
                            break;

                    }

                    match(input,LBRACE,FOLLOW_LBRACE_in_switchExpression1698); if (state.failed) return e;
                    // XpandParser.g:368:4: ( 'case' c= orExpression ':' v= orExpression )*
                    loop42:
                    do {
                        int alt42=2;
                        int LA42_0 = input.LA(1);

                        if ( (LA42_0==CASE) ) {
                            alt42=1;
                        }


                        switch (alt42) {
                    	case 1 :
                    	    // XpandParser.g:369:6: 'case' c= orExpression ':' v= orExpression
                    	    {
                    	    match(input,CASE,FOLLOW_CASE_in_switchExpression1711); if (state.failed) return e;
                    	    pushFollow(FOLLOW_orExpression_in_switchExpression1715);
                    	    c=orExpression();

                    	    state._fsp--;
                    	    if (state.failed) return e;
                    	    match(input,COLON,FOLLOW_COLON_in_switchExpression1718); if (state.failed) return e;
                    	    pushFollow(FOLLOW_orExpression_in_switchExpression1723);
                    	    v=orExpression();

                    	    state._fsp--;
                    	    if (state.failed) return e;
                    	    if ( state.backtracking==0 ) {
                    	      Case _case = factory.createCase(c, v); if (_case!=null) cases.add(_case);
                    	    }

                    	    }
                    	    break;

                    	default :
                    	    break loop42;
                        }
                    } while (true);

                    match(input,DEFAULT,FOLLOW_DEFAULT_in_switchExpression1741); if (state.failed) return e;
                    match(input,COLON,FOLLOW_COLON_in_switchExpression1743); if (state.failed) return e;
                    pushFollow(FOLLOW_orExpression_in_switchExpression1749);
                    def=orExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,RBRACE,FOLLOW_RBRACE_in_switchExpression1754); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e = factory.createSwitchExpression(pred,cases,def);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:375:4: x= orExpression
                    {
                    pushFollow(FOLLOW_orExpression_in_switchExpression1766);
                    x=orExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "switchExpression"


    // $ANTLR start "orExpression"
    // XpandParser.g:379:1: orExpression returns [Expression e] : x= andExpression (name= '||' r= andExpression )* ;
    public final Expression orExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:382:1: (x= andExpression (name= '||' r= andExpression )* )
            // XpandParser.g:383:4: x= andExpression (name= '||' r= andExpression )*
            {
            pushFollow(FOLLOW_andExpression_in_orExpression1795);
            x=andExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:383:28: (name= '||' r= andExpression )*
            loop44:
            do {
                int alt44=2;
                int LA44_0 = input.LA(1);

                if ( (LA44_0==OR) ) {
                    alt44=1;
                }


                switch (alt44) {
            	case 1 :
            	    // XpandParser.g:383:29: name= '||' r= andExpression
            	    {
            	    name=(Token)match(input,OR,FOLLOW_OR_in_orExpression1802); if (state.failed) return e;
            	    pushFollow(FOLLOW_andExpression_in_orExpression1806);
            	    r=andExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBooleanOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop44;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "orExpression"


    // $ANTLR start "andExpression"
    // XpandParser.g:387:1: andExpression returns [Expression e] : x= impliesExpression (name= '&&' r= impliesExpression )* ;
    public final Expression andExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:390:1: (x= impliesExpression (name= '&&' r= impliesExpression )* )
            // XpandParser.g:391:2: x= impliesExpression (name= '&&' r= impliesExpression )*
            {
            pushFollow(FOLLOW_impliesExpression_in_andExpression1838);
            x=impliesExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:391:30: (name= '&&' r= impliesExpression )*
            loop45:
            do {
                int alt45=2;
                int LA45_0 = input.LA(1);

                if ( (LA45_0==AND) ) {
                    alt45=1;
                }


                switch (alt45) {
            	case 1 :
            	    // XpandParser.g:391:31: name= '&&' r= impliesExpression
            	    {
            	    name=(Token)match(input,AND,FOLLOW_AND_in_andExpression1845); if (state.failed) return e;
            	    pushFollow(FOLLOW_impliesExpression_in_andExpression1849);
            	    r=impliesExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBooleanOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop45;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "andExpression"


    // $ANTLR start "impliesExpression"
    // XpandParser.g:395:1: impliesExpression returns [Expression e] : x= relationalExpression (name= 'implies' r= relationalExpression )* ;
    public final Expression impliesExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:398:1: (x= relationalExpression (name= 'implies' r= relationalExpression )* )
            // XpandParser.g:399:2: x= relationalExpression (name= 'implies' r= relationalExpression )*
            {
            pushFollow(FOLLOW_relationalExpression_in_impliesExpression1880);
            x=relationalExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:399:33: (name= 'implies' r= relationalExpression )*
            loop46:
            do {
                int alt46=2;
                int LA46_0 = input.LA(1);

                if ( (LA46_0==IMPLIES) ) {
                    alt46=1;
                }


                switch (alt46) {
            	case 1 :
            	    // XpandParser.g:399:34: name= 'implies' r= relationalExpression
            	    {
            	    name=(Token)match(input,IMPLIES,FOLLOW_IMPLIES_in_impliesExpression1887); if (state.failed) return e;
            	    pushFollow(FOLLOW_relationalExpression_in_impliesExpression1891);
            	    r=relationalExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBooleanOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop46;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "impliesExpression"


    // $ANTLR start "relationalExpression"
    // XpandParser.g:403:1: relationalExpression returns [Expression e] : x= additiveExpression (name= ( '==' | '!=' | '>=' | '<=' | '>' | '<' ) r= additiveExpression )* ;
    public final Expression relationalExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:406:1: (x= additiveExpression (name= ( '==' | '!=' | '>=' | '<=' | '>' | '<' ) r= additiveExpression )* )
            // XpandParser.g:407:2: x= additiveExpression (name= ( '==' | '!=' | '>=' | '<=' | '>' | '<' ) r= additiveExpression )*
            {
            pushFollow(FOLLOW_additiveExpression_in_relationalExpression1923);
            x=additiveExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:408:2: (name= ( '==' | '!=' | '>=' | '<=' | '>' | '<' ) r= additiveExpression )*
            loop47:
            do {
                int alt47=2;
                int LA47_0 = input.LA(1);

                if ( ((LA47_0>=EQ && LA47_0<=LT)) ) {
                    alt47=1;
                }


                switch (alt47) {
            	case 1 :
            	    // XpandParser.g:408:3: name= ( '==' | '!=' | '>=' | '<=' | '>' | '<' ) r= additiveExpression
            	    {
            	    name=input.LT(1);
            	    if ( (input.LA(1)>=EQ && input.LA(1)<=LT) ) {
            	        input.consume();
            	        state.errorRecovery=false;state.failed=false;
            	    }
            	    else {
            	        if (state.backtracking>0) {state.failed=true; return e;}
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        throw mse;
            	    }

            	    pushFollow(FOLLOW_additiveExpression_in_relationalExpression1957);
            	    r=additiveExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBinaryOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop47;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "relationalExpression"


    // $ANTLR start "additiveExpression"
    // XpandParser.g:412:1: additiveExpression returns [Expression e] : x= multiplicativeExpression (name= ( '+' | '-' ) r= multiplicativeExpression )* ;
    public final Expression additiveExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:415:1: (x= multiplicativeExpression (name= ( '+' | '-' ) r= multiplicativeExpression )* )
            // XpandParser.g:416:2: x= multiplicativeExpression (name= ( '+' | '-' ) r= multiplicativeExpression )*
            {
            pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression1986);
            x=multiplicativeExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:417:4: (name= ( '+' | '-' ) r= multiplicativeExpression )*
            loop48:
            do {
                int alt48=2;
                int LA48_0 = input.LA(1);

                if ( (LA48_0==MINUS) ) {
                    int LA48_2 = input.LA(2);

                    if ( ((LA48_2>=StringLiteral && LA48_2<=Identifier)||LA48_2==LPAREN||LA48_2==MINUS||LA48_2==LBRACE||LA48_2==BANG||(LA48_2>=GLOBALVAR && LA48_2<=FOR_ALL)||(LA48_2>=COLLECTION && LA48_2<=SET)) ) {
                        alt48=1;
                    }


                }
                else if ( (LA48_0==PLUS) ) {
                    alt48=1;
                }


                switch (alt48) {
            	case 1 :
            	    // XpandParser.g:417:5: name= ( '+' | '-' ) r= multiplicativeExpression
            	    {
            	    name=input.LT(1);
            	    if ( input.LA(1)==MINUS||input.LA(1)==PLUS ) {
            	        input.consume();
            	        state.errorRecovery=false;state.failed=false;
            	    }
            	    else {
            	        if (state.backtracking>0) {state.failed=true; return e;}
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        throw mse;
            	    }

            	    pushFollow(FOLLOW_multiplicativeExpression_in_additiveExpression2005);
            	    r=multiplicativeExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBinaryOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop48;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "additiveExpression"


    // $ANTLR start "multiplicativeExpression"
    // XpandParser.g:421:1: multiplicativeExpression returns [Expression e] : x= unaryExpression (name= ( '*' | '/' ) r= unaryExpression )* ;
    public final Expression multiplicativeExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;

        Expression r = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:424:1: (x= unaryExpression (name= ( '*' | '/' ) r= unaryExpression )* )
            // XpandParser.g:425:2: x= unaryExpression (name= ( '*' | '/' ) r= unaryExpression )*
            {
            pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression2034);
            x=unaryExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:426:2: (name= ( '*' | '/' ) r= unaryExpression )*
            loop49:
            do {
                int alt49=2;
                int LA49_0 = input.LA(1);

                if ( (LA49_0==STAR||LA49_0==SLASH) ) {
                    alt49=1;
                }


                switch (alt49) {
            	case 1 :
            	    // XpandParser.g:426:3: name= ( '*' | '/' ) r= unaryExpression
            	    {
            	    name=input.LT(1);
            	    if ( input.LA(1)==STAR||input.LA(1)==SLASH ) {
            	        input.consume();
            	        state.errorRecovery=false;state.failed=false;
            	    }
            	    else {
            	        if (state.backtracking>0) {state.failed=true; return e;}
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        throw mse;
            	    }

            	    pushFollow(FOLLOW_unaryExpression_in_multiplicativeExpression2052);
            	    r=unaryExpression();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	      e = factory.createBinaryOperation(id(name),e,r);
            	    }

            	    }
            	    break;

            	default :
            	    break loop49;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "multiplicativeExpression"


    // $ANTLR start "unaryExpression"
    // XpandParser.g:430:1: unaryExpression returns [Expression e] : (x= infixExpression | name= '!' x= infixExpression | name= '-' x= infixExpression );
    public final Expression unaryExpression() throws RecognitionException {
        Expression e = null;

        Token name=null;
        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:433:1: (x= infixExpression | name= '!' x= infixExpression | name= '-' x= infixExpression )
            int alt50=3;
            switch ( input.LA(1) ) {
            case StringLiteral:
            case IntLiteral:
            case Identifier:
            case LPAREN:
            case LBRACE:
            case GLOBALVAR:
            case NEW:
            case FALSE:
            case TRUE:
            case NULL:
            case TYPE_SELECT:
            case COLLECT:
            case SELECT:
            case SELECT_FIRST:
            case REJECT:
            case EXISTS:
            case NOT_EXISTS:
            case SORT_BY:
            case FOR_ALL:
            case COLLECTION:
            case LIST:
            case SET:
                {
                alt50=1;
                }
                break;
            case BANG:
                {
                alt50=2;
                }
                break;
            case MINUS:
                {
                alt50=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 50, 0, input);

                throw nvae;
            }

            switch (alt50) {
                case 1 :
                    // XpandParser.g:434:2: x= infixExpression
                    {
                    pushFollow(FOLLOW_infixExpression_in_unaryExpression2081);
                    x=infixExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:435:3: name= '!' x= infixExpression
                    {
                    name=(Token)match(input,BANG,FOLLOW_BANG_in_unaryExpression2089); if (state.failed) return e;
                    pushFollow(FOLLOW_infixExpression_in_unaryExpression2093);
                    x=infixExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e = factory.createOperationCall(id(name),x);
                    }

                    }
                    break;
                case 3 :
                    // XpandParser.g:436:3: name= '-' x= infixExpression
                    {
                    name=(Token)match(input,MINUS,FOLLOW_MINUS_in_unaryExpression2101); if (state.failed) return e;
                    pushFollow(FOLLOW_infixExpression_in_unaryExpression2105);
                    x=infixExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e = factory.createOperationCall(id(name),x);
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "unaryExpression"


    // $ANTLR start "infixExpression"
    // XpandParser.g:440:1: infixExpression returns [Expression e] : x= primaryExpression ( '.' op= featureCall )* ;
    public final Expression infixExpression() throws RecognitionException {
        Expression e = null;

        Expression x = null;

        FeatureCall op = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:443:1: (x= primaryExpression ( '.' op= featureCall )* )
            // XpandParser.g:444:2: x= primaryExpression ( '.' op= featureCall )*
            {
            pushFollow(FOLLOW_primaryExpression_in_infixExpression2132);
            x=primaryExpression();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =x;
            }
            // XpandParser.g:444:30: ( '.' op= featureCall )*
            loop51:
            do {
                int alt51=2;
                int LA51_0 = input.LA(1);

                if ( (LA51_0==DOT) ) {
                    alt51=1;
                }


                switch (alt51) {
            	case 1 :
            	    // XpandParser.g:444:32: '.' op= featureCall
            	    {
            	    match(input,DOT,FOLLOW_DOT_in_infixExpression2138); if (state.failed) return e;
            	    pushFollow(FOLLOW_featureCall_in_infixExpression2142);
            	    op=featureCall();

            	    state._fsp--;
            	    if (state.failed) return e;
            	    if ( state.backtracking==0 ) {
            	       if (op!=null) { op.setTarget(e);e =op; }
            	    }

            	    }
            	    break;

            	default :
            	    break loop51;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "infixExpression"


    // $ANTLR start "primaryExpression"
    // XpandParser.g:448:1: primaryExpression returns [Expression e] : (c= StringLiteral | x= featureCall | x= booleanLiteral | x= numberLiteral | x= nullLiteral | x= listLiteral | x= constructorCall | x= globalVarExpression | x= paranthesizedExpression );
    public final Expression primaryExpression() throws RecognitionException {
        Expression e = null;

        Token c=null;
        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:451:1: (c= StringLiteral | x= featureCall | x= booleanLiteral | x= numberLiteral | x= nullLiteral | x= listLiteral | x= constructorCall | x= globalVarExpression | x= paranthesizedExpression )
            int alt52=9;
            switch ( input.LA(1) ) {
            case StringLiteral:
                {
                alt52=1;
                }
                break;
            case Identifier:
            case TYPE_SELECT:
            case COLLECT:
            case SELECT:
            case SELECT_FIRST:
            case REJECT:
            case EXISTS:
            case NOT_EXISTS:
            case SORT_BY:
            case FOR_ALL:
            case COLLECTION:
            case LIST:
            case SET:
                {
                alt52=2;
                }
                break;
            case FALSE:
            case TRUE:
                {
                alt52=3;
                }
                break;
            case IntLiteral:
                {
                alt52=4;
                }
                break;
            case NULL:
                {
                alt52=5;
                }
                break;
            case LBRACE:
                {
                alt52=6;
                }
                break;
            case NEW:
                {
                alt52=7;
                }
                break;
            case GLOBALVAR:
                {
                alt52=8;
                }
                break;
            case LPAREN:
                {
                alt52=9;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 52, 0, input);

                throw nvae;
            }

            switch (alt52) {
                case 1 :
                    // XpandParser.g:452:4: c= StringLiteral
                    {
                    c=(Token)match(input,StringLiteral,FOLLOW_StringLiteral_in_primaryExpression2177); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                       e = factory.createStringLiteral(id(c));
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:453:5: x= featureCall
                    {
                    pushFollow(FOLLOW_featureCall_in_primaryExpression2188);
                    x=featureCall();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 3 :
                    // XpandParser.g:454:5: x= booleanLiteral
                    {
                    pushFollow(FOLLOW_booleanLiteral_in_primaryExpression2198);
                    x=booleanLiteral();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 4 :
                    // XpandParser.g:455:5: x= numberLiteral
                    {
                    pushFollow(FOLLOW_numberLiteral_in_primaryExpression2208);
                    x=numberLiteral();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 5 :
                    // XpandParser.g:456:5: x= nullLiteral
                    {
                    pushFollow(FOLLOW_nullLiteral_in_primaryExpression2218);
                    x=nullLiteral();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 6 :
                    // XpandParser.g:457:5: x= listLiteral
                    {
                    pushFollow(FOLLOW_listLiteral_in_primaryExpression2228);
                    x=listLiteral();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 7 :
                    // XpandParser.g:458:5: x= constructorCall
                    {
                    pushFollow(FOLLOW_constructorCall_in_primaryExpression2238);
                    x=constructorCall();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 8 :
                    // XpandParser.g:459:5: x= globalVarExpression
                    {
                    pushFollow(FOLLOW_globalVarExpression_in_primaryExpression2248);
                    x=globalVarExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;
                case 9 :
                    // XpandParser.g:460:5: x= paranthesizedExpression
                    {
                    pushFollow(FOLLOW_paranthesizedExpression_in_primaryExpression2258);
                    x=paranthesizedExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "primaryExpression"


    // $ANTLR start "paranthesizedExpression"
    // XpandParser.g:463:1: paranthesizedExpression returns [Expression e] : '(' x= expression ')' ;
    public final Expression paranthesizedExpression() throws RecognitionException {
        Expression e = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:466:1: ( '(' x= expression ')' )
            // XpandParser.g:467:5: '(' x= expression ')'
            {
            match(input,LPAREN,FOLLOW_LPAREN_in_paranthesizedExpression2285); if (state.failed) return e;
            pushFollow(FOLLOW_expression_in_paranthesizedExpression2289);
            x=expression();

            state._fsp--;
            if (state.failed) return e;
            match(input,RPAREN,FOLLOW_RPAREN_in_paranthesizedExpression2291); if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =factory.createParanthesizedExpression(x);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "paranthesizedExpression"


    // $ANTLR start "globalVarExpression"
    // XpandParser.g:471:1: globalVarExpression returns [GlobalVarExpression e] : 'GLOBALVAR' name= identifier ;
    public final GlobalVarExpression globalVarExpression() throws RecognitionException {
        GlobalVarExpression e = null;

        Identifier name = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:474:1: ( 'GLOBALVAR' name= identifier )
            // XpandParser.g:475:5: 'GLOBALVAR' name= identifier
            {
            match(input,GLOBALVAR,FOLLOW_GLOBALVAR_in_globalVarExpression2320); if (state.failed) return e;
            pushFollow(FOLLOW_identifier_in_globalVarExpression2324);
            name=identifier();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e = factory.createGlobalVarExpression(name);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "globalVarExpression"


    // $ANTLR start "featureCall"
    // XpandParser.g:478:1: featureCall returns [FeatureCall e] : (id1= identifier '(' (l= parameterList )? ')' | t= type | x= collectionExpression );
    public final FeatureCall featureCall() throws RecognitionException {
        FeatureCall e = null;

        Identifier id1 = null;

        List<Expression> l = null;

        Identifier t = null;

        FeatureCall x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:481:1: (id1= identifier '(' (l= parameterList )? ')' | t= type | x= collectionExpression )
            int alt54=3;
            switch ( input.LA(1) ) {
            case Identifier:
                {
                int LA54_1 = input.LA(2);

                if ( (LA54_1==LPAREN) ) {
                    alt54=1;
                }
                else if ( (LA54_1==EOF||LA54_1==TEXT||LA54_1==Identifier||(LA54_1>=COMMA && LA54_1<=RPAREN)||LA54_1==DOUBLE_COLON||LA54_1==MINUS||(LA54_1>=SEPARATOR && LA54_1<=ONFILECLOSE)||LA54_1==AS||(LA54_1>=CEND && LA54_1<=DISABLE)||(LA54_1>=COLON && LA54_1<=QUESTION)||(LA54_1>=THEN && LA54_1<=ELSE_LOWER)||(LA54_1>=CASE && LA54_1<=SLASH)||LA54_1==DOT) ) {
                    alt54=2;
                }
                else {
                    if (state.backtracking>0) {state.failed=true; return e;}
                    NoViableAltException nvae =
                        new NoViableAltException("", 54, 1, input);

                    throw nvae;
                }
                }
                break;
            case COLLECTION:
            case LIST:
            case SET:
                {
                alt54=2;
                }
                break;
            case TYPE_SELECT:
            case COLLECT:
            case SELECT:
            case SELECT_FIRST:
            case REJECT:
            case EXISTS:
            case NOT_EXISTS:
            case SORT_BY:
            case FOR_ALL:
                {
                alt54=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 54, 0, input);

                throw nvae;
            }

            switch (alt54) {
                case 1 :
                    // XpandParser.g:482:2: id1= identifier '(' (l= parameterList )? ')'
                    {
                    pushFollow(FOLLOW_identifier_in_featureCall2351);
                    id1=identifier();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,LPAREN,FOLLOW_LPAREN_in_featureCall2353); if (state.failed) return e;
                    // XpandParser.g:482:21: (l= parameterList )?
                    int alt53=2;
                    int LA53_0 = input.LA(1);

                    if ( ((LA53_0>=StringLiteral && LA53_0<=Identifier)||LA53_0==LPAREN||LA53_0==MINUS||LA53_0==LET_LOWER||LA53_0==IF_LOWER||(LA53_0>=SWITCH && LA53_0<=LBRACE)||LA53_0==BANG||(LA53_0>=GLOBALVAR && LA53_0<=FOR_ALL)||(LA53_0>=COLLECTION && LA53_0<=SET)) ) {
                        alt53=1;
                    }
                    switch (alt53) {
                        case 1 :
                            // XpandParser.g:482:22: l= parameterList
                            {
                            pushFollow(FOLLOW_parameterList_in_featureCall2358);
                            l=parameterList();

                            state._fsp--;
                            if (state.failed) return e;

                            }
                            break;

                    }

                    match(input,RPAREN,FOLLOW_RPAREN_in_featureCall2362); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e = factory.createOperationCall(id1,l);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:483:5: t= type
                    {
                    pushFollow(FOLLOW_type_in_featureCall2372);
                    t=type();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =factory.createFeatureCall(t,null);
                    }

                    }
                    break;
                case 3 :
                    // XpandParser.g:484:5: x= collectionExpression
                    {
                    pushFollow(FOLLOW_collectionExpression_in_featureCall2383);
                    x=collectionExpression();

                    state._fsp--;
                    if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =x;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "featureCall"


    // $ANTLR start "listLiteral"
    // XpandParser.g:488:1: listLiteral returns [Expression e] : '{' (l= parameterList )? '}' ;
    public final Expression listLiteral() throws RecognitionException {
        Expression e = null;

        List<Expression> l = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:491:1: ( '{' (l= parameterList )? '}' )
            // XpandParser.g:492:2: '{' (l= parameterList )? '}'
            {
            match(input,LBRACE,FOLLOW_LBRACE_in_listLiteral2409); if (state.failed) return e;
            // XpandParser.g:492:6: (l= parameterList )?
            int alt55=2;
            int LA55_0 = input.LA(1);

            if ( ((LA55_0>=StringLiteral && LA55_0<=Identifier)||LA55_0==LPAREN||LA55_0==MINUS||LA55_0==LET_LOWER||LA55_0==IF_LOWER||(LA55_0>=SWITCH && LA55_0<=LBRACE)||LA55_0==BANG||(LA55_0>=GLOBALVAR && LA55_0<=FOR_ALL)||(LA55_0>=COLLECTION && LA55_0<=SET)) ) {
                alt55=1;
            }
            switch (alt55) {
                case 1 :
                    // XpandParser.g:492:7: l= parameterList
                    {
                    pushFollow(FOLLOW_parameterList_in_listLiteral2414);
                    l=parameterList();

                    state._fsp--;
                    if (state.failed) return e;

                    }
                    break;

            }

            match(input,RBRACE,FOLLOW_RBRACE_in_listLiteral2418); if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e =factory.createListLiteral(l);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "listLiteral"


    // $ANTLR start "constructorCall"
    // XpandParser.g:495:1: constructorCall returns [Expression e] : 'new' t= simpleType ;
    public final Expression constructorCall() throws RecognitionException {
        Expression e = null;

        Identifier t = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:498:1: ( 'new' t= simpleType )
            // XpandParser.g:499:2: 'new' t= simpleType
            {
            match(input,NEW,FOLLOW_NEW_in_constructorCall2443); if (state.failed) return e;
            pushFollow(FOLLOW_simpleType_in_constructorCall2447);
            t=simpleType();

            state._fsp--;
            if (state.failed) return e;
            if ( state.backtracking==0 ) {
              e = factory.createConstructorCall(t);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "constructorCall"


    // $ANTLR start "booleanLiteral"
    // XpandParser.g:504:1: booleanLiteral returns [Expression e=factory.createBooleanLiteral(id(input.LT(1)))] : ( 'false' | 'true' );
    public final Expression booleanLiteral() throws RecognitionException {
        Expression e = factory.createBooleanLiteral(id(input.LT(1)));

         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:507:1: ( 'false' | 'true' )
            // XpandParser.g:
            {
            if ( (input.LA(1)>=FALSE && input.LA(1)<=TRUE) ) {
                input.consume();
                state.errorRecovery=false;state.failed=false;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                MismatchedSetException mse = new MismatchedSetException(null,input);
                throw mse;
            }


            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "booleanLiteral"


    // $ANTLR start "nullLiteral"
    // XpandParser.g:511:1: nullLiteral returns [Expression e=factory.createNullLiteral(id(input.LT(1)))] : 'null' ;
    public final Expression nullLiteral() throws RecognitionException {
        Expression e = factory.createNullLiteral(id(input.LT(1)));

         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:514:1: ( 'null' )
            // XpandParser.g:515:2: 'null'
            {
            match(input,NULL,FOLLOW_NULL_in_nullLiteral2499); if (state.failed) return e;

            }

            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "nullLiteral"


    // $ANTLR start "numberLiteral"
    // XpandParser.g:518:1: numberLiteral returns [Expression e] : (a= IntLiteral | a= IntLiteral b= '.' c= IntLiteral );
    public final Expression numberLiteral() throws RecognitionException {
        Expression e = null;

        Token a=null;
        Token b=null;
        Token c=null;

         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:521:1: (a= IntLiteral | a= IntLiteral b= '.' c= IntLiteral )
            int alt56=2;
            int LA56_0 = input.LA(1);

            if ( (LA56_0==IntLiteral) ) {
                int LA56_1 = input.LA(2);

                if ( (LA56_1==DOT) ) {
                    int LA56_2 = input.LA(3);

                    if ( (LA56_2==IntLiteral) ) {
                        alt56=2;
                    }
                    else if ( (LA56_2==Identifier||(LA56_2>=TYPE_SELECT && LA56_2<=FOR_ALL)||(LA56_2>=COLLECTION && LA56_2<=SET)) ) {
                        alt56=1;
                    }
                    else {
                        if (state.backtracking>0) {state.failed=true; return e;}
                        NoViableAltException nvae =
                            new NoViableAltException("", 56, 2, input);

                        throw nvae;
                    }
                }
                else if ( (LA56_1==EOF||LA56_1==TEXT||LA56_1==Identifier||(LA56_1>=COMMA && LA56_1<=RPAREN)||LA56_1==MINUS||(LA56_1>=SEPARATOR && LA56_1<=ONFILECLOSE)||LA56_1==AS||(LA56_1>=CEND && LA56_1<=DISABLE)||(LA56_1>=COLON && LA56_1<=QUESTION)||(LA56_1>=THEN && LA56_1<=ELSE_LOWER)||(LA56_1>=CASE && LA56_1<=SLASH)) ) {
                    alt56=1;
                }
                else {
                    if (state.backtracking>0) {state.failed=true; return e;}
                    NoViableAltException nvae =
                        new NoViableAltException("", 56, 1, input);

                    throw nvae;
                }
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 56, 0, input);

                throw nvae;
            }
            switch (alt56) {
                case 1 :
                    // XpandParser.g:522:4: a= IntLiteral
                    {
                    a=(Token)match(input,IntLiteral,FOLLOW_IntLiteral_in_numberLiteral2526); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =factory.createIntegerLiteral(id(a));
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:523:4: a= IntLiteral b= '.' c= IntLiteral
                    {
                    a=(Token)match(input,IntLiteral,FOLLOW_IntLiteral_in_numberLiteral2535); if (state.failed) return e;
                    b=(Token)match(input,DOT,FOLLOW_DOT_in_numberLiteral2539); if (state.failed) return e;
                    c=(Token)match(input,IntLiteral,FOLLOW_IntLiteral_in_numberLiteral2543); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                      e =factory.createRealLiteral(id(a).append(id(b)).append(id(c)));
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "numberLiteral"


    // $ANTLR start "collectionExpression"
    // XpandParser.g:527:1: collectionExpression returns [FeatureCall e] : (name= 'typeSelect' '(' t= type ')' | name= ( 'collect' | 'select' | 'selectFirst' | 'reject' | 'exists' | 'notExists' | 'sortBy' | 'forAll' ) '(' (var= identifier '|' )? x= expression ')' );
    public final FeatureCall collectionExpression() throws RecognitionException {
        FeatureCall e = null;

        Token name=null;
        Identifier t = null;

        Identifier var = null;

        Expression x = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:530:1: (name= 'typeSelect' '(' t= type ')' | name= ( 'collect' | 'select' | 'selectFirst' | 'reject' | 'exists' | 'notExists' | 'sortBy' | 'forAll' ) '(' (var= identifier '|' )? x= expression ')' )
            int alt58=2;
            int LA58_0 = input.LA(1);

            if ( (LA58_0==TYPE_SELECT) ) {
                alt58=1;
            }
            else if ( ((LA58_0>=COLLECT && LA58_0<=FOR_ALL)) ) {
                alt58=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return e;}
                NoViableAltException nvae =
                    new NoViableAltException("", 58, 0, input);

                throw nvae;
            }
            switch (alt58) {
                case 1 :
                    // XpandParser.g:531:3: name= 'typeSelect' '(' t= type ')'
                    {
                    name=(Token)match(input,TYPE_SELECT,FOLLOW_TYPE_SELECT_in_collectionExpression2572); if (state.failed) return e;
                    match(input,LPAREN,FOLLOW_LPAREN_in_collectionExpression2576); if (state.failed) return e;
                    pushFollow(FOLLOW_type_in_collectionExpression2580);
                    t=type();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,RPAREN,FOLLOW_RPAREN_in_collectionExpression2582); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                       e = factory.createTypeSelectExpression(id(name),t);
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:534:5: name= ( 'collect' | 'select' | 'selectFirst' | 'reject' | 'exists' | 'notExists' | 'sortBy' | 'forAll' ) '(' (var= identifier '|' )? x= expression ')'
                    {
                    name=input.LT(1);
                    if ( (input.LA(1)>=COLLECT && input.LA(1)<=FOR_ALL) ) {
                        input.consume();
                        state.errorRecovery=false;state.failed=false;
                    }
                    else {
                        if (state.backtracking>0) {state.failed=true; return e;}
                        MismatchedSetException mse = new MismatchedSetException(null,input);
                        throw mse;
                    }

                    match(input,LPAREN,FOLLOW_LPAREN_in_collectionExpression2645); if (state.failed) return e;
                    // XpandParser.g:541:19: (var= identifier '|' )?
                    int alt57=2;
                    int LA57_0 = input.LA(1);

                    if ( (LA57_0==Identifier) ) {
                        int LA57_1 = input.LA(2);

                        if ( (LA57_1==BAR) ) {
                            alt57=1;
                        }
                    }
                    switch (alt57) {
                        case 1 :
                            // XpandParser.g:541:20: var= identifier '|'
                            {
                            pushFollow(FOLLOW_identifier_in_collectionExpression2650);
                            var=identifier();

                            state._fsp--;
                            if (state.failed) return e;
                            match(input,BAR,FOLLOW_BAR_in_collectionExpression2652); if (state.failed) return e;

                            }
                            break;

                    }

                    pushFollow(FOLLOW_expression_in_collectionExpression2658);
                    x=expression();

                    state._fsp--;
                    if (state.failed) return e;
                    match(input,RPAREN,FOLLOW_RPAREN_in_collectionExpression2660); if (state.failed) return e;
                    if ( state.backtracking==0 ) {
                       e = factory.createCollectionExpression(id(name),var,x);
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(e, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return e;
    }
    // $ANTLR end "collectionExpression"


    // $ANTLR start "declaredParameterList"
    // XpandParser.g:547:1: declaredParameterList returns [List<DeclaredParameter> l = new BasicEList<DeclaredParameter>()] : dp= declaredParameter ( ',' dp1= declaredParameter )* ;
    public final List<DeclaredParameter> declaredParameterList() throws RecognitionException {
        List<DeclaredParameter> l =  new BasicEList<DeclaredParameter>();

        DeclaredParameter dp = null;

        DeclaredParameter dp1 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:550:1: (dp= declaredParameter ( ',' dp1= declaredParameter )* )
            // XpandParser.g:551:2: dp= declaredParameter ( ',' dp1= declaredParameter )*
            {
            pushFollow(FOLLOW_declaredParameter_in_declaredParameterList2692);
            dp=declaredParameter();

            state._fsp--;
            if (state.failed) return l;
            if ( state.backtracking==0 ) {
              if (dp!=null) l.add(dp);
            }
            // XpandParser.g:551:50: ( ',' dp1= declaredParameter )*
            loop59:
            do {
                int alt59=2;
                int LA59_0 = input.LA(1);

                if ( (LA59_0==COMMA) ) {
                    int LA59_1 = input.LA(2);

                    if ( (LA59_1==Identifier||(LA59_1>=COLLECTION && LA59_1<=SET)) ) {
                        alt59=1;
                    }


                }


                switch (alt59) {
            	case 1 :
            	    // XpandParser.g:551:51: ',' dp1= declaredParameter
            	    {
            	    match(input,COMMA,FOLLOW_COMMA_in_declaredParameterList2696); if (state.failed) return l;
            	    pushFollow(FOLLOW_declaredParameter_in_declaredParameterList2700);
            	    dp1=declaredParameter();

            	    state._fsp--;
            	    if (state.failed) return l;
            	    if ( state.backtracking==0 ) {
            	      if (dp1!=null) l.add(dp1);
            	    }

            	    }
            	    break;

            	default :
            	    break loop59;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(dp, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return l;
    }
    // $ANTLR end "declaredParameterList"


    // $ANTLR start "declaredParameter"
    // XpandParser.g:554:1: declaredParameter returns [DeclaredParameter dp] : t= type name= identifier ;
    public final DeclaredParameter declaredParameter() throws RecognitionException {
        DeclaredParameter dp = null;

        Identifier t = null;

        Identifier name = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:557:1: (t= type name= identifier )
            // XpandParser.g:558:2: t= type name= identifier
            {
            pushFollow(FOLLOW_type_in_declaredParameter2728);
            t=type();

            state._fsp--;
            if (state.failed) return dp;
            pushFollow(FOLLOW_identifier_in_declaredParameter2732);
            name=identifier();

            state._fsp--;
            if (state.failed) return dp;
            if ( state.backtracking==0 ) {
              dp = factory.createDeclaredParameter(t,name);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(dp, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return dp;
    }
    // $ANTLR end "declaredParameter"


    // $ANTLR start "parameterList"
    // XpandParser.g:561:1: parameterList returns [List<Expression> list = new BasicEList<Expression>()] : a= expression ( ',' b= expression )* ;
    public final List<Expression> parameterList() throws RecognitionException {
        List<Expression> list =  new BasicEList<Expression>();

        Expression a = null;

        Expression b = null;


        try {
            // XpandParser.g:561:79: (a= expression ( ',' b= expression )* )
            // XpandParser.g:562:5: a= expression ( ',' b= expression )*
            {
            pushFollow(FOLLOW_expression_in_parameterList2754);
            a=expression();

            state._fsp--;
            if (state.failed) return list;
            if ( state.backtracking==0 ) {
              if (a!=null) list.add(a);
            }
            // XpandParser.g:562:47: ( ',' b= expression )*
            loop60:
            do {
                int alt60=2;
                int LA60_0 = input.LA(1);

                if ( (LA60_0==COMMA) ) {
                    alt60=1;
                }


                switch (alt60) {
            	case 1 :
            	    // XpandParser.g:562:48: ',' b= expression
            	    {
            	    match(input,COMMA,FOLLOW_COMMA_in_parameterList2759); if (state.failed) return list;
            	    pushFollow(FOLLOW_expression_in_parameterList2763);
            	    b=expression();

            	    state._fsp--;
            	    if (state.failed) return list;
            	    if ( state.backtracking==0 ) {
            	      if(b!=null) list.add(b);
            	    }

            	    }
            	    break;

            	default :
            	    break loop60;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return list;
    }
    // $ANTLR end "parameterList"


    // $ANTLR start "type"
    // XpandParser.g:567:1: type returns [Identifier id] : (a= collectionType | b= simpleType );
    public final Identifier type() throws RecognitionException {
        Identifier id = null;

        Identifier a = null;

        Identifier b = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:570:1: (a= collectionType | b= simpleType )
            int alt61=2;
            int LA61_0 = input.LA(1);

            if ( ((LA61_0>=COLLECTION && LA61_0<=SET)) ) {
                alt61=1;
            }
            else if ( (LA61_0==Identifier) ) {
                alt61=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return id;}
                NoViableAltException nvae =
                    new NoViableAltException("", 61, 0, input);

                throw nvae;
            }
            switch (alt61) {
                case 1 :
                    // XpandParser.g:571:2: a= collectionType
                    {
                    pushFollow(FOLLOW_collectionType_in_type2797);
                    a=collectionType();

                    state._fsp--;
                    if (state.failed) return id;
                    if ( state.backtracking==0 ) {
                      id =a;
                    }

                    }
                    break;
                case 2 :
                    // XpandParser.g:572:2: b= simpleType
                    {
                    pushFollow(FOLLOW_simpleType_in_type2807);
                    b=simpleType();

                    state._fsp--;
                    if (state.failed) return id;
                    if ( state.backtracking==0 ) {
                      id =b;
                    }

                    }
                    break;

            }
            if ( state.backtracking==0 ) {
               addLocation(id, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return id;
    }
    // $ANTLR end "type"


    // $ANTLR start "collectionType"
    // XpandParser.g:575:1: collectionType returns [Identifier id ] : cl= ( 'Collection' | 'List' | 'Set' ) (b= '[' id1= simpleType c= ']' )? ;
    public final Identifier collectionType() throws RecognitionException {
        Identifier id = null;

        Token cl=null;
        Token b=null;
        Token c=null;
        Identifier id1 = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:578:1: (cl= ( 'Collection' | 'List' | 'Set' ) (b= '[' id1= simpleType c= ']' )? )
            // XpandParser.g:579:3: cl= ( 'Collection' | 'List' | 'Set' ) (b= '[' id1= simpleType c= ']' )?
            {
            cl=input.LT(1);
            if ( (input.LA(1)>=COLLECTION && input.LA(1)<=SET) ) {
                input.consume();
                state.errorRecovery=false;state.failed=false;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return id;}
                MismatchedSetException mse = new MismatchedSetException(null,input);
                throw mse;
            }

            if ( state.backtracking==0 ) {
              id = id(cl);
            }
            // XpandParser.g:580:3: (b= '[' id1= simpleType c= ']' )?
            int alt62=2;
            int LA62_0 = input.LA(1);

            if ( (LA62_0==LBRACKET) ) {
                alt62=1;
            }
            switch (alt62) {
                case 1 :
                    // XpandParser.g:580:4: b= '[' id1= simpleType c= ']'
                    {
                    b=(Token)match(input,LBRACKET,FOLLOW_LBRACKET_in_collectionType2858); if (state.failed) return id;
                    pushFollow(FOLLOW_simpleType_in_collectionType2862);
                    id1=simpleType();

                    state._fsp--;
                    if (state.failed) return id;
                    c=(Token)match(input,RBRACKET,FOLLOW_RBRACKET_in_collectionType2866); if (state.failed) return id;
                    if ( state.backtracking==0 ) {
                       id.append(id(b));id.append(id1);id.append(id(c));
                    }

                    }
                    break;

            }


            }

            if ( state.backtracking==0 ) {
               addLocation(id, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return id;
    }
    // $ANTLR end "collectionType"


    // $ANTLR start "simpleType"
    // XpandParser.g:583:1: simpleType returns [Identifier id] : x= identifier (d= '::' end= identifier )* ;
    public final Identifier simpleType() throws RecognitionException {
        Identifier id = null;

        Token d=null;
        Identifier x = null;

        Identifier end = null;


         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:586:1: (x= identifier (d= '::' end= identifier )* )
            // XpandParser.g:587:2: x= identifier (d= '::' end= identifier )*
            {
            pushFollow(FOLLOW_identifier_in_simpleType2894);
            x=identifier();

            state._fsp--;
            if (state.failed) return id;
            if ( state.backtracking==0 ) {
              id =x;
            }
            // XpandParser.g:588:2: (d= '::' end= identifier )*
            loop63:
            do {
                int alt63=2;
                int LA63_0 = input.LA(1);

                if ( (LA63_0==DOUBLE_COLON) ) {
                    alt63=1;
                }


                switch (alt63) {
            	case 1 :
            	    // XpandParser.g:588:3: d= '::' end= identifier
            	    {
            	    d=(Token)match(input,DOUBLE_COLON,FOLLOW_DOUBLE_COLON_in_simpleType2902); if (state.failed) return id;
            	    pushFollow(FOLLOW_identifier_in_simpleType2906);
            	    end=identifier();

            	    state._fsp--;
            	    if (state.failed) return id;
            	    if ( state.backtracking==0 ) {
            	      id.append(id(d)); id.append(end);
            	    }

            	    }
            	    break;

            	default :
            	    break loop63;
                }
            } while (true);


            }

            if ( state.backtracking==0 ) {
               addLocation(id, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return id;
    }
    // $ANTLR end "simpleType"


    // $ANTLR start "identifier"
    // XpandParser.g:591:1: identifier returns [Identifier r] : x= Identifier ;
    public final Identifier identifier() throws RecognitionException {
        Identifier r = null;

        Token x=null;

         final CommonToken startToken = (CommonToken) input.LT(1); 
        try {
            // XpandParser.g:594:1: (x= Identifier )
            // XpandParser.g:595:4: x= Identifier
            {
            x=(Token)match(input,Identifier,FOLLOW_Identifier_in_identifier2937); if (state.failed) return r;
            if ( state.backtracking==0 ) {
              r =id(x);
            }

            }

            if ( state.backtracking==0 ) {
               addLocation(r, startToken, /*endToken*/ (CommonToken) input.LT(-1)); 
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return r;
    }
    // $ANTLR end "identifier"

    // $ANTLR start synpred1_XpandParser
    public final void synpred1_XpandParser_fragment() throws RecognitionException {   
        // XpandParser.g:339:5: ( '(' type ')' castedExpression )
        // XpandParser.g:339:6: '(' type ')' castedExpression
        {
        match(input,LPAREN,FOLLOW_LPAREN_in_synpred1_XpandParser1513); if (state.failed) return ;
        pushFollow(FOLLOW_type_in_synpred1_XpandParser1515);
        type();

        state._fsp--;
        if (state.failed) return ;
        match(input,RPAREN,FOLLOW_RPAREN_in_synpred1_XpandParser1517); if (state.failed) return ;
        pushFollow(FOLLOW_castedExpression_in_synpred1_XpandParser1519);
        castedExpression();

        state._fsp--;
        if (state.failed) return ;

        }
    }
    // $ANTLR end synpred1_XpandParser

    // Delegated rules

    public final boolean synpred1_XpandParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred1_XpandParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }


    protected DFA17 dfa17 = new DFA17(this);
    protected DFA36 dfa36 = new DFA36(this);
    static final String DFA17_eotS =
        "\13\uffff";
    static final String DFA17_eofS =
        "\13\uffff";
    static final String DFA17_minS =
        "\1\7\12\uffff";
    static final String DFA17_maxS =
        "\1\156\12\uffff";
    static final String DFA17_acceptS =
        "\1\uffff\1\1\1\2\1\3\1\4\1\5\1\6\1\7\1\10\1\11\1\12";
    static final String DFA17_specialS =
        "\13\uffff}>";
    static final String[] DFA17_transitionS = {
            "\3\1\16\uffff\1\1\3\uffff\1\12\5\uffff\3\1\1\3\2\uffff\1\2\4"+
            "\uffff\1\4\3\uffff\1\5\1\uffff\1\6\5\uffff\1\7\1\uffff\1\7\1"+
            "\uffff\1\10\2\uffff\1\11\2\uffff\1\1\4\uffff\1\1\2\uffff\2\1"+
            "\16\uffff\1\1\1\uffff\16\1\1\uffff\3\1",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    static final short[] DFA17_eot = DFA.unpackEncodedString(DFA17_eotS);
    static final short[] DFA17_eof = DFA.unpackEncodedString(DFA17_eofS);
    static final char[] DFA17_min = DFA.unpackEncodedStringToUnsignedChars(DFA17_minS);
    static final char[] DFA17_max = DFA.unpackEncodedStringToUnsignedChars(DFA17_maxS);
    static final short[] DFA17_accept = DFA.unpackEncodedString(DFA17_acceptS);
    static final short[] DFA17_special = DFA.unpackEncodedString(DFA17_specialS);
    static final short[][] DFA17_transition;

    static {
        int numStates = DFA17_transitionS.length;
        DFA17_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA17_transition[i] = DFA.unpackEncodedString(DFA17_transitionS[i]);
        }
    }

    class DFA17 extends DFA {

        public DFA17(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 17;
            this.eot = DFA17_eot;
            this.eof = DFA17_eof;
            this.min = DFA17_min;
            this.max = DFA17_max;
            this.accept = DFA17_accept;
            this.special = DFA17_special;
            this.transition = DFA17_transition;
        }
        public String getDescription() {
            return "123:1: statement returns [Statement s] : (s1= simpleStatement | s2= fileStatement | s3= foreachStatement | s4= ifStatement | s5= letStatement | s6= protectStatement | s7= optionalStatement | s8= groupStatement | s9= indentRegion | s10= forRegion );";
        }
    }
    static final String DFA36_eotS =
        "\22\uffff";
    static final String DFA36_eofS =
        "\22\uffff";
    static final String DFA36_minS =
        "\1\7\1\0\20\uffff";
    static final String DFA36_maxS =
        "\1\156\1\0\20\uffff";
    static final String DFA36_acceptS =
        "\2\uffff\1\2\16\uffff\1\1";
    static final String DFA36_specialS =
        "\1\uffff\1\0\20\uffff}>";
    static final String[] DFA36_transitionS = {
            "\3\2\16\uffff\1\1\11\uffff\1\2\45\uffff\1\2\2\uffff\2\2\16\uffff"+
            "\1\2\1\uffff\16\2\1\uffff\3\2",
            "\1\uffff",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    static final short[] DFA36_eot = DFA.unpackEncodedString(DFA36_eotS);
    static final short[] DFA36_eof = DFA.unpackEncodedString(DFA36_eofS);
    static final char[] DFA36_min = DFA.unpackEncodedStringToUnsignedChars(DFA36_minS);
    static final char[] DFA36_max = DFA.unpackEncodedStringToUnsignedChars(DFA36_maxS);
    static final short[] DFA36_accept = DFA.unpackEncodedString(DFA36_acceptS);
    static final short[] DFA36_special = DFA.unpackEncodedString(DFA36_specialS);
    static final short[][] DFA36_transition;

    static {
        int numStates = DFA36_transitionS.length;
        DFA36_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA36_transition[i] = DFA.unpackEncodedString(DFA36_transitionS[i]);
        }
    }

    class DFA36 extends DFA {

        public DFA36(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 36;
            this.eot = DFA36_eot;
            this.eof = DFA36_eof;
            this.min = DFA36_min;
            this.max = DFA36_max;
            this.accept = DFA36_accept;
            this.special = DFA36_special;
            this.transition = DFA36_transition;
        }
        public String getDescription() {
            return "335:1: castedExpression returns [Expression e] : ( ( '(' type ')' castedExpression )=> '(' t= type ')' x= chainExpression | x= chainExpression );";
        }
        public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
            TokenStream input = (TokenStream)_input;
        	int _s = s;
            switch ( s ) {
                    case 0 : 
                        int LA36_1 = input.LA(1);

                         
                        int index36_1 = input.index();
                        input.rewind();
                        s = -1;
                        if ( (synpred1_XpandParser()) ) {s = 17;}

                        else if ( (true) ) {s = 2;}

                         
                        input.seek(index36_1);
                        if ( s>=0 ) return s;
                        break;
            }
            if (state.backtracking>0) {state.failed=true; return -1;}
            NoViableAltException nvae =
                new NoViableAltException(getDescription(), 36, _s, input);
            error(nvae);
            throw nvae;
        }
    }
 

    public static final BitSet FOLLOW_LG_in_template53 = new BitSet(new long[]{0x0000000080E00022L});
    public static final BitSet FOLLOW_COMMENT_in_template58 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_template62 = new BitSet(new long[]{0x0000000080E00022L});
    public static final BitSet FOLLOW_anImport_in_template72 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_anExtensionImport_in_template81 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_template88 = new BitSet(new long[]{0x0000000080E00022L});
    public static final BitSet FOLLOW_COMMENT_in_template91 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_template95 = new BitSet(new long[]{0x0000000080E00022L});
    public static final BitSet FOLLOW_define_in_template107 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_around_in_template114 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_template120 = new BitSet(new long[]{0x0000000080800022L});
    public static final BitSet FOLLOW_COMMENT_in_template123 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_template127 = new BitSet(new long[]{0x0000000080800022L});
    public static final BitSet FOLLOW_IMPORT_in_anImport163 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_simpleType_in_anImport167 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_EXTENSION_in_anExtensionImport192 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_simpleType_in_anExtensionImport196 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_AROUND_in_around223 = new BitSet(new long[]{0x0000000004000200L});
    public static final BitSet FOLLOW_pointcut_in_around227 = new BitSet(new long[]{0x0000000011000000L});
    public static final BitSet FOLLOW_LPAREN_in_around233 = new BitSet(new long[]{0x0000000004000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_declaredParameterList_in_around238 = new BitSet(new long[]{0x000000000A000000L});
    public static final BitSet FOLLOW_COMMA_in_around241 = new BitSet(new long[]{0x0000000004000000L});
    public static final BitSet FOLLOW_STAR_in_around245 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_STAR_in_around254 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_around258 = new BitSet(new long[]{0x0000000010000000L});
    public static final BitSet FOLLOW_FOR_in_around262 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_around266 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_around274 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_ENDAROUND_in_around279 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_STAR_in_pointcut310 = new BitSet(new long[]{0x0000000044000202L});
    public static final BitSet FOLLOW_identifier_in_pointcut316 = new BitSet(new long[]{0x0000000044000202L});
    public static final BitSet FOLLOW_STAR_in_pointcut325 = new BitSet(new long[]{0x0000000044000202L});
    public static final BitSet FOLLOW_identifier_in_pointcut331 = new BitSet(new long[]{0x0000000044000202L});
    public static final BitSet FOLLOW_DOUBLE_COLON_in_pointcut337 = new BitSet(new long[]{0x0000000044000202L});
    public static final BitSet FOLLOW_DEFINE_in_define366 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_define370 = new BitSet(new long[]{0x0000000011000000L});
    public static final BitSet FOLLOW_LPAREN_in_define373 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_declaredParameterList_in_define377 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_define379 = new BitSet(new long[]{0x0000000010000000L});
    public static final BitSet FOLLOW_FOR_in_define383 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_define387 = new BitSet(new long[]{0x0000000500000040L});
    public static final BitSet FOLLOW_FRAGMENT_in_define396 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_define400 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_define409 = new BitSet(new long[]{0x0000000200000000L});
    public static final BitSet FOLLOW_ENDDEFINE_in_define415 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_textSequence_in_sequence439 = new BitSet(new long[]{0x2A0A213C11000382L,0x000077FFE8001909L});
    public static final BitSet FOLLOW_statement_in_sequence448 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_textSequence_in_sequence457 = new BitSet(new long[]{0x2A0A213C11000382L,0x000077FFE8001909L});
    public static final BitSet FOLLOW_simpleStatement_in_statement495 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_fileStatement_in_statement503 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_foreachStatement_in_statement511 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ifStatement_in_statement519 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_letStatement_in_statement527 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_protectStatement_in_statement535 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_optionalStatement_in_statement543 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_groupStatement_in_statement551 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_indentRegion_in_statement559 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_forRegion_in_statement567 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_OPTIONAL_in_optionalStatement587 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_optionalStatement591 = new BitSet(new long[]{0x0400000000000000L});
    public static final BitSet FOLLOW_ENDOPTIONAL_in_optionalStatement593 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_SKIP_in_optionalStatement599 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_optionalStatement603 = new BitSet(new long[]{0x1000000000000000L});
    public static final BitSet FOLLOW_ENDSKIP_in_optionalStatement605 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_GROUP_in_groupStatement625 = new BitSet(new long[]{0x0000004400000040L});
    public static final BitSet FOLLOW_SEPARATOR_in_groupStatement628 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_groupStatement632 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_groupStatement640 = new BitSet(new long[]{0xC000000000000000L});
    public static final BitSet FOLLOW_NEXT_in_groupStatement646 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_groupStatement650 = new BitSet(new long[]{0xC000000000000000L});
    public static final BitSet FOLLOW_ENDGROUP_in_groupStatement657 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_INDENT_in_indentRegion674 = new BitSet(new long[]{0x00000004000000C0L});
    public static final BitSet FOLLOW_StringLiteral_in_indentRegion679 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_indentRegion687 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000002L});
    public static final BitSet FOLLOW_ENDINDENT_in_indentRegion690 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FOR_in_forRegion707 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_forRegion711 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_forRegion717 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000004L});
    public static final BitSet FOLLOW_ENDFOR_in_forRegion720 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_text_in_textSequence740 = new BitSet(new long[]{0x0000000000000022L});
    public static final BitSet FOLLOW_COMMENT_in_textSequence747 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_text_in_textSequence751 = new BitSet(new long[]{0x0000000000000022L});
    public static final BitSet FOLLOW_MINUS_in_text780 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_TEXT_in_text786 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_errorStatement_in_simpleStatement813 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expandStatement_in_simpleStatement821 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expressionStmt_in_simpleStatement829 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ERROR_in_errorStatement854 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_errorStatement858 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_EXPAND_in_expandStatement883 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_definitionName_in_expandStatement887 = new BitSet(new long[]{0x000000A011000002L});
    public static final BitSet FOLLOW_LPAREN_in_expandStatement890 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_parameterList_in_expandStatement894 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_expandStatement896 = new BitSet(new long[]{0x000000A010000002L});
    public static final BitSet FOLLOW_FOR_in_expandStatement902 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_expandStatement906 = new BitSet(new long[]{0x0000008000000002L});
    public static final BitSet FOLLOW_FOREACH_in_expandStatement916 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_expandStatement920 = new BitSet(new long[]{0x000000C000000002L});
    public static final BitSet FOLLOW_SEPARATOR_in_expandStatement923 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_expandStatement927 = new BitSet(new long[]{0x0000008000000002L});
    public static final BitSet FOLLOW_ONFILECLOSE_in_expandStatement939 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_simpleType_in_definitionName975 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expression_in_expressionStmt1002 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FILE_in_fileStatement1027 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_fileStatement1031 = new BitSet(new long[]{0x0000000400000240L});
    public static final BitSet FOLLOW_identifier_in_fileStatement1036 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_fileStatement1044 = new BitSet(new long[]{0x0000020000000000L});
    public static final BitSet FOLLOW_ENDFILE_in_fileStatement1048 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FOREACH_in_foreachStatement1076 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_foreachStatement1080 = new BitSet(new long[]{0x0000040000000000L});
    public static final BitSet FOLLOW_AS_in_foreachStatement1082 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_foreachStatement1086 = new BitSet(new long[]{0x0000084400000040L});
    public static final BitSet FOLLOW_ITERATOR_in_foreachStatement1089 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_foreachStatement1093 = new BitSet(new long[]{0x0000004400000040L});
    public static final BitSet FOLLOW_SEPARATOR_in_foreachStatement1098 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_foreachStatement1102 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_foreachStatement1112 = new BitSet(new long[]{0x0000100000000000L});
    public static final BitSet FOLLOW_ENDFOREACH_in_foreachStatement1117 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IF_in_ifStatement1148 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_ifStatement1152 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_ifStatement1158 = new BitSet(new long[]{0x0001C00000000000L});
    public static final BitSet FOLLOW_elseIfStatement_in_ifStatement1170 = new BitSet(new long[]{0x0001C00000000000L});
    public static final BitSet FOLLOW_elseStatement_in_ifStatement1181 = new BitSet(new long[]{0x0000400000000000L});
    public static final BitSet FOLLOW_ENDIF_in_ifStatement1193 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ELSEIF_in_elseIfStatement1216 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_elseIfStatement1220 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_elseIfStatement1226 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ELSE_in_elseStatement1256 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_elseStatement1262 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LET_in_letStatement1292 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_letStatement1296 = new BitSet(new long[]{0x0000040000000000L});
    public static final BitSet FOLLOW_AS_in_letStatement1298 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_letStatement1302 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_letStatement1310 = new BitSet(new long[]{0x0004000000000000L});
    public static final BitSet FOLLOW_ENDLET_in_letStatement1315 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PROTECT_in_protectStatement1343 = new BitSet(new long[]{0x0010000000000000L});
    public static final BitSet FOLLOW_CSTART_in_protectStatement1348 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_protectStatement1352 = new BitSet(new long[]{0x0020000000000000L});
    public static final BitSet FOLLOW_CEND_in_protectStatement1357 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_protectStatement1361 = new BitSet(new long[]{0x0040000000000000L});
    public static final BitSet FOLLOW_ID_in_protectStatement1374 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_protectStatement1378 = new BitSet(new long[]{0x0080000400000040L});
    public static final BitSet FOLLOW_DISABLE_in_protectStatement1383 = new BitSet(new long[]{0x0000000400000040L});
    public static final BitSet FOLLOW_sequence_in_protectStatement1392 = new BitSet(new long[]{0x0100000000000000L});
    public static final BitSet FOLLOW_ENDPROTECT_in_protectStatement1396 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_letExpression_in_expression1427 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LET_LOWER_in_letExpression1455 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_letExpression1459 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000010L});
    public static final BitSet FOLLOW_EQUALS_in_letExpression1461 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_castedExpression_in_letExpression1465 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000020L});
    public static final BitSet FOLLOW_COLON_in_letExpression1467 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_letExpression1471 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_castedExpression_in_letExpression1484 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_castedExpression1524 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_castedExpression1528 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_castedExpression1530 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_chainExpression_in_castedExpression1534 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_chainExpression_in_castedExpression1543 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ifExpression_in_chainExpression1571 = new BitSet(new long[]{0x0000000000000002L,0x0000000000000040L});
    public static final BitSet FOLLOW_ARROW_SYMBOL_in_chainExpression1577 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_ifExpression_in_chainExpression1581 = new BitSet(new long[]{0x0000000000000002L,0x0000000000000040L});
    public static final BitSet FOLLOW_switchExpression_in_ifExpression1611 = new BitSet(new long[]{0x0000000000000002L,0x0000000000000080L});
    public static final BitSet FOLLOW_QUESTION_in_ifExpression1615 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_switchExpression_in_ifExpression1619 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000020L});
    public static final BitSet FOLLOW_COLON_in_ifExpression1621 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_switchExpression_in_ifExpression1625 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IF_LOWER_in_ifExpression1633 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_switchExpression_in_ifExpression1637 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000200L});
    public static final BitSet FOLLOW_THEN_in_ifExpression1639 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_switchExpression_in_ifExpression1643 = new BitSet(new long[]{0x0000000000000002L,0x0000000000000400L});
    public static final BitSet FOLLOW_ELSE_LOWER_in_ifExpression1646 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_ifExpression1650 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_SWITCH_in_switchExpression1680 = new BitSet(new long[]{0x0000000001000000L,0x0000000000001000L});
    public static final BitSet FOLLOW_LPAREN_in_switchExpression1683 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_orExpression_in_switchExpression1689 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_switchExpression1691 = new BitSet(new long[]{0x0000000000000000L,0x0000000000001000L});
    public static final BitSet FOLLOW_LBRACE_in_switchExpression1698 = new BitSet(new long[]{0x0000000000000000L,0x0000000000006000L});
    public static final BitSet FOLLOW_CASE_in_switchExpression1711 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_orExpression_in_switchExpression1715 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000020L});
    public static final BitSet FOLLOW_COLON_in_switchExpression1718 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_orExpression_in_switchExpression1723 = new BitSet(new long[]{0x0000000000000000L,0x0000000000006000L});
    public static final BitSet FOLLOW_DEFAULT_in_switchExpression1741 = new BitSet(new long[]{0x0000000000000000L,0x0000000000000020L});
    public static final BitSet FOLLOW_COLON_in_switchExpression1743 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_orExpression_in_switchExpression1749 = new BitSet(new long[]{0x0000000000000000L,0x0000000000008000L});
    public static final BitSet FOLLOW_RBRACE_in_switchExpression1754 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_orExpression_in_switchExpression1766 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_andExpression_in_orExpression1795 = new BitSet(new long[]{0x0000000000000002L,0x0000000000010000L});
    public static final BitSet FOLLOW_OR_in_orExpression1802 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_andExpression_in_orExpression1806 = new BitSet(new long[]{0x0000000000000002L,0x0000000000010000L});
    public static final BitSet FOLLOW_impliesExpression_in_andExpression1838 = new BitSet(new long[]{0x0000000000000002L,0x0000000000020000L});
    public static final BitSet FOLLOW_AND_in_andExpression1845 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_impliesExpression_in_andExpression1849 = new BitSet(new long[]{0x0000000000000002L,0x0000000000020000L});
    public static final BitSet FOLLOW_relationalExpression_in_impliesExpression1880 = new BitSet(new long[]{0x0000000000000002L,0x0000000000040000L});
    public static final BitSet FOLLOW_IMPLIES_in_impliesExpression1887 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_relationalExpression_in_impliesExpression1891 = new BitSet(new long[]{0x0000000000000002L,0x0000000000040000L});
    public static final BitSet FOLLOW_additiveExpression_in_relationalExpression1923 = new BitSet(new long[]{0x0000000000000002L,0x0000000001F80000L});
    public static final BitSet FOLLOW_set_in_relationalExpression1931 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_additiveExpression_in_relationalExpression1957 = new BitSet(new long[]{0x0000000000000002L,0x0000000001F80000L});
    public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression1986 = new BitSet(new long[]{0x0000000400000002L,0x0000000002000000L});
    public static final BitSet FOLLOW_set_in_additiveExpression1996 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_multiplicativeExpression_in_additiveExpression2005 = new BitSet(new long[]{0x0000000400000002L,0x0000000002000000L});
    public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression2034 = new BitSet(new long[]{0x0000000004000002L,0x0000000004000000L});
    public static final BitSet FOLLOW_set_in_multiplicativeExpression2042 = new BitSet(new long[]{0x0000000401000380L,0x000077FFE8001800L});
    public static final BitSet FOLLOW_unaryExpression_in_multiplicativeExpression2052 = new BitSet(new long[]{0x0000000004000002L,0x0000000004000000L});
    public static final BitSet FOLLOW_infixExpression_in_unaryExpression2081 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_BANG_in_unaryExpression2089 = new BitSet(new long[]{0x0000000001000380L,0x000077FFE0001000L});
    public static final BitSet FOLLOW_infixExpression_in_unaryExpression2093 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_MINUS_in_unaryExpression2101 = new BitSet(new long[]{0x0000000001000380L,0x000077FFE0001000L});
    public static final BitSet FOLLOW_infixExpression_in_unaryExpression2105 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_primaryExpression_in_infixExpression2132 = new BitSet(new long[]{0x0000000000000002L,0x0000000010000000L});
    public static final BitSet FOLLOW_DOT_in_infixExpression2138 = new BitSet(new long[]{0x0000000000000200L,0x000077FC00000000L});
    public static final BitSet FOLLOW_featureCall_in_infixExpression2142 = new BitSet(new long[]{0x0000000000000002L,0x0000000010000000L});
    public static final BitSet FOLLOW_StringLiteral_in_primaryExpression2177 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_featureCall_in_primaryExpression2188 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_booleanLiteral_in_primaryExpression2198 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_numberLiteral_in_primaryExpression2208 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_nullLiteral_in_primaryExpression2218 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_listLiteral_in_primaryExpression2228 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_constructorCall_in_primaryExpression2238 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_globalVarExpression_in_primaryExpression2248 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_paranthesizedExpression_in_primaryExpression2258 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_paranthesizedExpression2285 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_paranthesizedExpression2289 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_paranthesizedExpression2291 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_GLOBALVAR_in_globalVarExpression2320 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_globalVarExpression2324 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_identifier_in_featureCall2351 = new BitSet(new long[]{0x0000000001000000L});
    public static final BitSet FOLLOW_LPAREN_in_featureCall2353 = new BitSet(new long[]{0x0000001C09000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_parameterList_in_featureCall2358 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_featureCall2362 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_type_in_featureCall2372 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_collectionExpression_in_featureCall2383 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LBRACE_in_listLiteral2409 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8009908L});
    public static final BitSet FOLLOW_parameterList_in_listLiteral2414 = new BitSet(new long[]{0x0000000000000000L,0x0000000000008000L});
    public static final BitSet FOLLOW_RBRACE_in_listLiteral2418 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NEW_in_constructorCall2443 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_simpleType_in_constructorCall2447 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_set_in_booleanLiteral0 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NULL_in_nullLiteral2499 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IntLiteral_in_numberLiteral2526 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_IntLiteral_in_numberLiteral2535 = new BitSet(new long[]{0x0000000000000000L,0x0000000010000000L});
    public static final BitSet FOLLOW_DOT_in_numberLiteral2539 = new BitSet(new long[]{0x0000000000000100L});
    public static final BitSet FOLLOW_IntLiteral_in_numberLiteral2543 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TYPE_SELECT_in_collectionExpression2572 = new BitSet(new long[]{0x0000000001000000L});
    public static final BitSet FOLLOW_LPAREN_in_collectionExpression2576 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_collectionExpression2580 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_collectionExpression2582 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_set_in_collectionExpression2595 = new BitSet(new long[]{0x0000000001000000L});
    public static final BitSet FOLLOW_LPAREN_in_collectionExpression2645 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_identifier_in_collectionExpression2650 = new BitSet(new long[]{0x0000000000000000L,0x0000080000000000L});
    public static final BitSet FOLLOW_BAR_in_collectionExpression2652 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_collectionExpression2658 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_collectionExpression2660 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_declaredParameter_in_declaredParameterList2692 = new BitSet(new long[]{0x0000000002000002L});
    public static final BitSet FOLLOW_COMMA_in_declaredParameterList2696 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_declaredParameter_in_declaredParameterList2700 = new BitSet(new long[]{0x0000000002000002L});
    public static final BitSet FOLLOW_type_in_declaredParameter2728 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_declaredParameter2732 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expression_in_parameterList2754 = new BitSet(new long[]{0x0000000002000002L});
    public static final BitSet FOLLOW_COMMA_in_parameterList2759 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_expression_in_parameterList2763 = new BitSet(new long[]{0x0000000002000002L});
    public static final BitSet FOLLOW_collectionType_in_type2797 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_simpleType_in_type2807 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_set_in_collectionType2837 = new BitSet(new long[]{0x0000000000000002L,0x0000800000000000L});
    public static final BitSet FOLLOW_LBRACKET_in_collectionType2858 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_simpleType_in_collectionType2862 = new BitSet(new long[]{0x0000000000000000L,0x0001000000000000L});
    public static final BitSet FOLLOW_RBRACKET_in_collectionType2866 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_identifier_in_simpleType2894 = new BitSet(new long[]{0x0000000040000002L});
    public static final BitSet FOLLOW_DOUBLE_COLON_in_simpleType2902 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_identifier_in_simpleType2906 = new BitSet(new long[]{0x0000000040000002L});
    public static final BitSet FOLLOW_Identifier_in_identifier2937 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_synpred1_XpandParser1513 = new BitSet(new long[]{0x0000000000000200L,0x0000700000000000L});
    public static final BitSet FOLLOW_type_in_synpred1_XpandParser1515 = new BitSet(new long[]{0x0000000008000000L});
    public static final BitSet FOLLOW_RPAREN_in_synpred1_XpandParser1517 = new BitSet(new long[]{0x0000001C01000380L,0x000077FFE8001908L});
    public static final BitSet FOLLOW_castedExpression_in_synpred1_XpandParser1519 = new BitSet(new long[]{0x0000000000000002L});

}