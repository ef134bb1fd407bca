/*
 * Shared constants for the VoiceXML browser. They hold element and attribute names to compare
 * against parsed markup, fixed attribute values, property names, scope-level indices, HTTP Accept
 * and enctype values, format type names, error-message keys and grammar-type codes. Interface
 * fields are implicitly public static final, and the String and int values here are compile-time
 * constants that the compiler inlines into the classes that use them. After changing a value,
 * those classes must be recompiled or they keep the old one.
 */
package com.cisco.voicebrowser;

/**
 * This class defines the constants to be used in the Voice Browser.
 */
public interface VoiceBrowserConsts
{
	int MAX_LOOP_COUNT = 50;    

    /**
     * The connect-timeout and max-transfer-time defaults sit beside the connecttimeout and maxtime
     * attribute names further down.
     */
    int DEFAULT_CONNECT_TIMEOUT    = 60000;
    int DEFAULT_MAX_TRANSFER_TIME  = 0;

    // The following doesn't belong to the VXML spec. We use them for debugging purpose.
    String LOGLEVEL                 = "com.cisco.voicebrowser.loglevel";

    /**
     * Grammar namespace URI, compared as a whole string against an xmlns attribute value.
     */
    String XMLNS_STRING          = "http://www.w3.org/2001/06/grammar";
    /**
     * Separator in prefixed names such as the "xml:base" and "xml:lang" values below.
     */
    String COLON                 = ":";
    /**
     * "#text" is the name the DOM gives every Text node, so a child whose node name equals this is
     * character data, not an element.
     */
    String ELEM_TEXT             = "#text";
    /**
     * Element constants hold tag names exactly as written in the markup, in lower case, so an
     * exact string comparison is case-sensitive.
     */
    String ELEM_ASSIGN           = "assign";
    String ELEM_AUDIO            = "audio";
	String ELEM_BLOCK            = "block";
    String ELEM_BREAK            = "break";    
    String ELEM_CATCH            = "catch";
    String ELEM_CHOICE           = "choice";
    String ELEM_CISCO_TYPEAHEADFLUSH = "cisco-typeaheadflush";
    String ELEM_CLEAR            = "clear";  
    String ELEM_DESC             = "desc";    
    String ELEM_DISCONNECT       = "disconnect";  
    String ELEM_DIV              = "div";
    String ELEM_DTMF             = "dtmf";  
    String ELEM_ELSE             = "else";  
    String ELEM_ELSEIF           = "elseif"; 
    String ELEM_EMPHASIS         = "emphasis";    
    String ELEM_ENUMERATE        = "enumerate";    
    String ELEM_ERROR            = "error"; 
    String ELEM_EXIT             = "exit";    
    String ELEM_FIELD	         = "field";    
	String ELEM_FILLED           = "filled";
    String ELEM_FORM             = "form";
    String ELEM_GOTO             = "goto"; 
	String ELEM_GRAMMAR          = "grammar";   
    String ELEM_HELP             = "help";
    String ELEM_IF               = "if"; 
    String ELEM_INITIAL          = "initial";
    String ELEM_LINK             = "link"; 
    String ELEM_LOG              = "log"; 
	String ELEM_MARK             = "mark";
    String ELEM_MENU             = "menu"; 
    String ELEM_META             = "meta";
    String ELEM_METADATA         = "metadata";
    String ELEM_NOINPUT          = "noinput"; 
    String ELEM_NOMATCH          = "nomatch";	
    String ELEM_OBJECT           = "object";	
    String ELEM_OPTION           = "option";    
    /**
     * Short and long forms such as "p"/"paragraph", "s"/"sentence" and "pros"/"prosody" each have
     * their own constant, so a check against one form does not match the other.
     */
    String ELEM_P                = "p";    
    String ELEM_PARAGRAPH        = "paragraph";    
    String ELEM_PARAM            = "param";      
	String ELEM_PHONEME          = "phoneme";	
    String ELEM_PROMPT           = "prompt"; 
    String ELEM_PROPERTY         = "property";    
    String ELEM_PROS             = "pros"; 
    String ELEM_PROSODY          = "prosody";    
    String ELEM_RECORD           = "record";    
    String ELEM_REPROMPT         = "reprompt";          
    String ELEM_RETURN           = "return";     
    String ELEM_SAYAS            = "say-as";    
    String ELEM_SCRIPT           = "script";   
    String ELEM_S                = "s";    
    String ELEM_SENTENCE         = "sentence";    
    String ELEM_SUBDIALOG        = "subdialog";    
    String ELEM_SUB              = "sub";   
	String ELEM_SUBMIT           = "submit"; 
	String ELEM_THROW            = "throw";
    String ELEM_TRANSFER         = "transfer"; 
    String ELEM_VALUE            = "value";    
    String ELEM_VAR              = "var";  
	String ELEM_DATA             = "data";
    String ELEM_VOICE            = "voice"; 
    String ELEM_VXML             = "vxml";
    
    String ELEM_FOREACH           = "foreach";

	/**
	 * Attribute constants hold attribute names as written in the markup. Several differ only in
	 * how the Java name is spelled.
	 */
	String ATTR_ACCEPT           = "accept";	
	String ATTR_APPLICATION      = "application";
	String ATTR_ARCHIVE          = "archive";
	String ATTR_AUDIOFETCHHINT	 ="audiofetchhint";	
	String ATTR_AUDIOMAXAGE		 ="audiomaxage";	
	String ATTR_AUDIOMAXSTALE	 ="audiomaxstale";	
	String ATTR_BARGEIN		     ="bargein";	        
	String ATTR_BARGEINTYPE		 ="bargeintype";
	/**
	 * Same value as ATTR_XML_BASE, so either constant matches the same attribute.
	 */
	String ATTR_BASE             = "xml:base";	
	String ATTR_BEEP             = "beep"; 
	String ATTR_BRIDGE           = "bridge";
	String ATTR_CACHING          = "caching";
	String ATTR_CHARSET			 ="charset";
	String ATTR_CISCO_GTD        = "cisco-gtd";	
    String ATTR_CISCO_TYPEAHEADFLUSH = "cisco-typeaheadflush";  
	String ATTR_CLASSID          = "classid";    
	String ATTR_CODEBASE         = "codebase";	    
	String ATTR_CODETYPE         = "codetype";	
	String ATTR_COND             = "cond";
	String ATTR_CONNECTTIMEOUT   = "connecttimeout";
	/**
	 * Same value as ATTR_MAXTIME below.
	 */
	String ATTR_MAX_TIME		 ="maxtime";
	String ATTR_TRANSFER_AUDIO   = "transferaudio";
	String ATTR_CONTENT          = "content";
	String ATTR_COUNT			 ="count";
	String ATTR_DATA             = "data"; 
    String ATTR_DEST		     = "dest";
	String ATTR_DESTEXPR		 ="destexpr";
	String ATTR_DOCUMENTFETCHHINT  = "documentfetchhint";	
	String ATTR_DOCUMENTMAXAGE     = "documentmaxage";	
	String ATTR_DOCUMENTMAXSTALE   = "documentmaxstale";	
	String ATTR_DTMF 		     ="dtmf";
	String ATTR_DTMFTERM 	     ="dtmfterm";
	String ATTR_ENCTYPE          = "enctype";	
	String ATTR_EVENT            = "event";
	String ATTR_EVENTEXPR        = "eventexpr";
	String ATTR_EXPR 		     ="expr";
	String ATTR_EXPRITEM 	     ="expritem";	
	String ATTR_FETCHAUDIO       = "fetchaudio"; 
	String ATTR_FETCHHINT        = "fetchhint";   
	String ATTR_FETCHTIMEOUT     = "fetchtimeout";  
	String ATTR_FINALSILENCE     = "finalsilence";
	String ATTR_FORMAT 		     ="format";
	String ATTR_GENDER           = "gender"; 
	String ATTR_GRAMMARFETCHHINT = "grammarfetchhint";   
	String ATTR_GRAMMARMAXAGE    = "grammarmaxage";
	String ATTR_GRAMMARMAXSTALE  = "grammarmaxstale";
	String ATTR_HTTP_EQUIV       = "http-equiv";  
	String ATTR_ID 		         ="id";
	String ATTR_INTERPRETAS 	 ="interpret-as";
	String ATTR_LABEL 		     ="label";	
	String ATTR_LANG             = "lang";
	String ATTR_LEVEL 		     ="level";
	String ATTR_MAXAGE           = "maxage";
	String ATTR_MAXSTALE         = "maxstale";
	String ATTR_MAXTIME          = "maxtime";
	String ATTR_MESSAGE          = "message";
	String ATTR_MESSAGEEXPR      = "messageexpr";
	String ATTR_METHOD           = "method";
	String ATTR_MODAL            = "modal";	
	String ATTR_MODE             = "mode";
	String ATTR_MSECS            = "msecs";	
    String ATTR_NAME 		     ="name";
	String ATTR_NAMELIST         = "namelist";
	String ATTR_NEXT 		     ="next";
	String ATTR_NEXTITEM         = "nextitem";	
	String ATTR_OBJECTFETCHHINT  = "objectfetchhint";	
	String ATTR_OBJECTMAXAGE     = "objectmaxage";
	String ATTR_OBJECTMAXSTALE   = "objectmaxstale";		
    String ATTR_PHON             = "phon"; 	
	String ATTR_PITCH            = "pitch"; 
	String ATTR_RANGE            = "range";
	String ATTR_RATE             = "rate";
	String ATTR_SCOPE            = "scope";
	String ATTR_SIZE             = "size";
	String ATTR_SLOT             = "slot";
	String ATTR_SRC 		     ="src";
	String ATTR_SRCEXPR         ="srcexpr";
	String ATTR_SCRIPTFETCHHINT ="scriptfetchhint";	
	String ATTR_SCRIPTMAXAGE    ="scriptmaxage";
	String ATTR_SCRIPTMAXSTALE  ="scriptmaxstale";	
	String ATTR_SUB 		     ="sub";
	String ATTR_TIMEOUT 		 ="timeout";
	String ATTR_TYPE             = "type";
	String ATTR_VALUE            = "value";
	String ATTR_VALUETYPE        = "valuetype"; 
	String ATTR_VERSION          = "version";
	String ATTR_VOL              = "vol";
    String ATTR_XML_BASE         = "xml:base";
    String ATTR_XML_LANG         = "xml:lang";
    String ATTR_XMLNS            = "xmlns";
	
	/**
	 * The value is plural "inputmodes" while the Java name is singular. Matching uses the value.
	 */
	String ATTR_INPUTMODE        = "inputmodes";
    /**
     * Unlike its neighbours, this value is a dotted key rather than a plain attribute name.
     */
    String ATTR_SECURELOGGING    = "com.cisco.secureLogging";
    
	String ATTR_DATAMAXAGE			= "datamaxage";
	String ATTR_DATAMAXSTALE		= "datamaxstale";
    String ATTR_ITEM                = "item";
    String ATTR_ARRAY                = "array";
    String ATTR_DISK_WRITE			= "diskwrite";

       
	// These constants are used for specific values
	String ATTR_ACCEPT_EXACT     = "exact";
	/**
	 * The accept, mode, size, scope and bargeintype constants are allowed values of those
	 * attributes, not attribute names.
	 */
	String ATTR_ACCEPT_APPROXIMATE = "approximate";
    String ATTR_MODE_TTS         = "tts";
    String ATTR_MODE_RECORDED    = "recorded";
	/**
	 * Same string as UNIVERSALS_ALL, so a check for "all" matches either constant.
	 */
	String ATTR_MODE_ALL         = "all";
	String ATTR_MODE_ANY         = "any";
	String ATTR_SIZE_NONE        = "none";
	String ATTR_SIZE_SMALL       = "small";
	String ATTR_SIZE_MEDIUM      = "medium";
	String ATTR_SIZE_LARGE       = "large";
    String ATTR_SCOPE_DOCUMENT   = "document";
	String ATTR_SCOPE_DIALOG     = "dialog";	
	String ATTR_BARGEINTYPE_SPEECH = "speech";	
	String ATTR_BARGEINTYPE_HOTWORD = "hotword";
	
	/**
	 * Values of the universals setting, followed by the built-in grammar names for exit, help and
	 * cancel.
	 */
	String UNIVERSALS_ALL        = "all";
	String UNIVERSALS_NONE       = "none";
	String DEFAULT_EXIT_GRAMMAR  = "exit";
	String DEFAULT_HELP_GRAMMAR  = "help";
	String DEFAULT_CANCEL_GRAMMAR  = "cancel";	
	
	/**
	 * Property names, one per universal grammar.
	 */
	String PROPERTY_UNIVERSAL_EXIT = "universal_exit";
	String PROPERTY_UNIVERSAL_HELP = "universal_help";
	String PROPERTY_UNIVERSAL_CANCEL = "universal_cancel";	
	
	/**
	 * NUM_LEVEL equals the count of the five indices 0 to 4 that follow, from session outward to
	 * field inward. An array sized by NUM_LEVEL can be indexed by any of them, and adding a level
	 * means raising NUM_LEVEL too.
	 */
	int NUM_LEVEL = 5;
	int SESSION_LEVEL = 0;
    int APPLICATION_LEVEL = 1;
    int DOCUMENT_LEVEL = 2;
	int DIALOG_LEVEL  = 3;
	int FIELD_LEVEL = 4;
	
	String _GN_                  = "_XK_ZA56";
	
	String ACCEPT_VXML = "text/vxml, application/vxml, application/vxml+xml, *; q=.2, */*; q=.2";
	String ACCEPT_XML = "application/xml";
	/**
	 * Form encoding for multipart posts; such bodies are split by the boundary string that
	 * ConnectionDetails carries.
	 */
	String ENCTYPE_MULTIPART = "multipart/form-data";
	
	/**
	 * Type names, compared as plain strings. "phone" and "telephone" are separate values, so code
	 * checking one does not accept the other.
	 */
	String BOOLEAN="boolean";
	String DATE="date";
	String DIGITS = "digits";
	String CURRENCY = "currency";
	String NUMBER = "number";
	String PHONE = "phone";
	String TELEPHONE = "telephone";
	String TIME = "time";
	
	// error keys
	String NUANCE_FATAL_ERROR = "NUANCE_FATAL_ERROR";
    /**
     * Each error key's value is identical to its constant name, so the key reads the same in the
     * Java source and at run time.
     */
    String ERROR_MESSAGE = "ERROR_MESSAGE";
	String NUANCE_NONFATAL_ERROR = "NUANCE_NONFATAL_ERROR";
	String MALFORMED_URI_EXCEPTION = "MALFORMED_URI_EXCEPTION";
	String IO_EXCEPTION_IN_FETCHING_URI = "IO_EXCEPTION_IN_FETCHING_URI";
	String URI = "URI";
	String GRAMMAR_PARSE_EXCEPTION = "GRAMMAR_PARSE_EXCEPTION";
	String GRAMMAR_STRING = "GRAMMAR_STRING";
	String GRAMMAR_FILE_NAME = "GRAMMAR_FILE_NAME";
	String STATIC_GRAMMAR_NAME = "STATIC_GRAMMAR_NAME";
	String ERROR_CONNECTING_TO_TTS_SERVER = "ERROR_CONNECTING_TO_TTS_SERVER";
	String TTS_SERVER = "TTS_SERVER";
	String VOICEBROWSER_GENERIC_ERROR = "VOICEBROWSER_GENERIC_ERROR";
	String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";

    String ATTR_AAI = "aai";   
    
	/**
	 * Distinct int codes telling the two grammar kinds apart.
	 */
	int GSL_GRAMMAR_TYPE = 0;
	int STATIC_GRAMMAR_TYPE = 1;	    	    
}
