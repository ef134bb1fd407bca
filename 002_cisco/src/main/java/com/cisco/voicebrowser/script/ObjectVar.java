/*
 * A form variable created in a dialog scope under the object's name, with a defined flag kept
 * apart from its properties and setNameValue to store any named value as a property on itself.
 */
package com.cisco.voicebrowser.script;

public class ObjectVar extends FormVar
{
  private static final long serialVersionUID = 5283392824619202785L;
  public static final String CLASS_ID_HANDOFF = "com.cisco.callhandoff";
  public static final String SERVICE_DUMMY_OBJ = "dummyobj";
  public static final String SERVICE_VXML_PROBE = "probe";
  public static final String SERVICE_VXML_CCB = "cvp_cc";

  boolean defined = false;
  
  public boolean isDefined()
  {
    return defined;
  }

  public void setDefined(boolean flag)
  {
    defined = flag;
  }  
  public ObjectVar(ScopeObj dialogScope, String objectName)
  {
    super(dialogScope, objectName);
  }
  
  public void setNameValue( String name, Object value)
  {
    put( name, this, value);
  }
}
