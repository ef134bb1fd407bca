/*
 * Declares the log catalog for the SS_VB subsystem of the MIVR facility: the constructor passes
 * both names and the US locale to the ListLogCatalog superclass, and getContents supplies the
 * message definitions that superclass serves. Public LogParameter constants describe the named
 * fields a log call can fill, and each definition lists which of them it expects.
 */
import com.cisco.log.ListLogCatalog;
import com.cisco.log.LogDefinition;
import com.cisco.log.LogParameter;
import com.cisco.wf.subsystems.voicebrowser.Constants;
import com.cisco.wf.subsystems.voicebrowser.Mnemonics;

import java.util.Locale;

/**
 * The logs for the subsystem VB
 */

public class MIVR_SS_VB extends ListLogCatalog implements Mnemonics, Constants {
	
  /**
   * Each parameter is built from a key, a short description, a value type name and a longer
   * description; here both descriptions are the same.
   */
  public static final LogParameter RESOURCE_ID = new LogParameter("resource_id",
    "The resource ID", "String", "The resource ID");

  public static final LogParameter STRING_MESSAGE = new LogParameter("string_message",
    "A specific description for a trace", "String", "A specific description for a trace");

  public static final LogParameter EXCEPTION_DESCRIPTION = new LogParameter(
		    "exception_description", "A description for the nature of the exception",
		    "String", "A description for the nature of the exception");

  public static final LogParameter ERROR_DESCRIPTION = new LogParameter("error_description",
	    "A description for the nature of the error", "String",
	    "A description for the nature of the error");

  public static final LogParameter THROWABLE_DESCRIPTION = new LogParameter(
	    "throwable_description", "A description for the nature of the throwable",
	    "String", "A description for the nature of the throwable");

  public static final LogParameter VAR_NAME = new LogParameter("var_name",
		"The name of a variable",
		"String", 
		"The name of a variable");
		
  /**
   * Typed as java.lang.Object rather than String, so any value may be passed; PARAM_VALUE follows
   * the same rule.
   */
  public static final LogParameter VAR_VALUE = new LogParameter("var_value",
		"The value of a variable",
		"java.lang.Object",
		"The value of a variable");
  public static final LogParameter PARAM_NAME = new LogParameter("param_name",
	"The name of a parameter", "String", "The name of a parameter");	
	
  public static final LogParameter PARAM_VALUE = new LogParameter("param_value",
	"The value of a parameter", "java.lang.Object", "The value of a parameter");
  
  public MIVR_SS_VB() {
    super("MIVR", "SS_VB", Locale.US);
	}
  
  /**
   * Returns a new array on every call; the unqualified severity names ERROR, INFO and NOTIFY
   * resolve through the superclass or the implemented interfaces.
   */
  protected LogDefinition[] getContents() {

    return new LogDefinition[] {
      new LogDefinition("ERROR_ALLOCATING_RESOURCE", ERROR ,
      "An error has occurred while allocating this resource",
      "If problem persist contact Cisco Technical Assistance Center",
      new LogParameter[] {LogParameter.MODULE_NAME, STRING_MESSAGE }),

      new LogDefinition("VALUE_OF_VAR", INFO,
      "The value of a variable",
      "No actions needed",
      new LogParameter[] {LogParameter.MODULE_NAME, VAR_NAME, VAR_VALUE }),

      new LogDefinition("SS_SHUTDOWN", NOTIFY,
      "VB is shutdown",
      "No actions needed",
      "The VB has completed its shutdown")
    };
  }
}
