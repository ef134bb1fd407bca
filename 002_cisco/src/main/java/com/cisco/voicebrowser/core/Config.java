package com.cisco.voicebrowser.core;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 *	This class provides access to configuration parameters and a few helpful
 *	conversion methods.
 */
public abstract class Config {

    /**
     *	Gets the value of the named parameter. If the parameter is not
     *	defined, this method returns <code>null</code>.
     *
     *	@param name the parameter name
     *	@return the value of the parameter or <code>null</code> if
     *			the parameter is not defined
     */
    public abstract String getParameter(String name);

    /**
     *	Gets the value of the named parameter, or the default value if
     *	the parameter is not defined.
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the value of the parameter or <code>defaultValue</code>
     *		if the parameter is not defined
     */
    public String getParameter(String name, String defaultValue) {
	// Only null counts as undefined. An empty string is a defined value and is returned instead of
	// the default.
	String cfg = getParameter(name);
	return (cfg != null) ? cfg : defaultValue;
    }

    /** Returns an enumeration of all defined parameter names. */
    public abstract Enumeration getParameterNames();

    /**
     *	Gets the named parameter and converts it to a boolean.
     *	See the {@link java.lang.Boolean#valueOf} for information
     *	on the conversion rules.
     *
     *	@param name the parameter name
     *	@return the boolean value
     *	@exception NullPointerException if the parameter is not defined
     *	@see java.lang.Boolean#valueOf
     */
    public boolean getBooleanParameter(String name) {
	// The required form throws NullPointerException for a missing name rather than returning
	// false.
	String cfg = getParameter(name);
	if (cfg == null) {
	    throw new NullPointerException("Parameter not defined: " + name);
	}
	// Boolean.valueOf is true only for "true" in any case. "yes", "1" or "" give false and never
	// throw.
	return Boolean.valueOf(cfg);
    }

    /**
     *	Gets the named parameter and converts it to a boolean,
     *	or if the parameter is not defined, returns the default value.
     *	See {@link java.lang.Boolean#valueOf} for information on the
     *	conversion rules.
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the boolean value or <code>defaultValue</code> if the
     *			parameter is not defined
     *	@see java.lang.Boolean#valueOf
     */
    public boolean getBooleanParameter(String name, boolean defaultValue) {
	String cfg = getParameter(name);
	// A defined but unrecognised value gives false, not defaultValue. The default applies only
	// when the name is absent.
	return (cfg == null) ? defaultValue : Boolean.valueOf(cfg).booleanValue();
    }

    /**
     *	Gets the named parameter and converts it to an integer.
     *	Parsing semantics are the same as
     *	{@link java.lang.Integer#parseInt(String)}
     *
     *	@return the defined integer
     *	@exception NullPointerException if the parameter is not defined
     *	@see java.lang.Integer#parseInt(String)
     */
    public int getIntegerParameter(String name)
	throws NumberFormatException
    {
	// The 0 passed here is never returned, because required=true turns a missing name into
	// NullPointerException.
	return getIntegerParameter(name, 0, true);
    }

    /**
     *	Gets the named parameter and converts it to an integer.
     *	or if the parameter is not defined, returns the default value.
     *	Parsing semantics are the same as
     *	{@link java.lang.Integer#parseInt(String)}
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the integer value or <code>defaultValue</code>, if the
     *		parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid integer
     *	@see java.lang.Integer#parseInt(String)
     */
    public int getIntegerParameter(String name, int defaultValue)
	throws NumberFormatException
    {
	return getIntegerParameter(name, defaultValue, false);
    }

    /**
     * Shared by both public forms. required decides whether a missing name throws or returns the
     * default. A parse failure is rethrown with the parameter name, but the original message and
     * cause are dropped.
     */
    private int getIntegerParameter(String name, int defaultValue, boolean required)
	throws NumberFormatException
    {
	String cfg = getParameter(name);
	if (cfg == null) {
	    if (required) {
		throw new NullPointerException("Parameter not defined: " + name);
	    }
	    return defaultValue;
	}
	try {
	    // parseInt accepts an optional sign and decimal digits only. " 123", "1.0" and
	    // "2147483648" all throw NumberFormatException.
	    return Integer.parseInt(cfg);
	}
	catch (NumberFormatException e) {
	    throw new NumberFormatException("Error parsing integer parameter " + name);
	}
    }

    /**
     *	Gets the named parameter and converts it to a long.
     *	Parsing semantics are the same as {@link java.lang.Long#parseLong(String)}
     *
     *	@return the defined long
     *	@exception NullPointerException if the parameter is not defined
     *	@see java.lang.Long#parseLong(String)
     */
    public long getLongParameter(String name)
	throws NumberFormatException
    {
	// As with the integer form, the 0L is never returned when required is true.
	return getLongParameter(name, 0L, true);
    }

    /**
     *	Gets the named parameter and converts it to a long.
     *	or if the parameter is not defined, returns the default value.
     *	Parsing semantics are the same as
     *	{@link java.lang.Long#parseLong(String)}
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the long value or <code>defaultValue</code>, if the
     *		parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid long
     *	@see java.lang.Long#parseLong(String)
     */
    public long getLongParameter(String name, long defaultValue)
	throws NumberFormatException
    {
	return getLongParameter(name, defaultValue, false);
    }

    private long getLongParameter(String name, long defaultValue, boolean required)
	throws NumberFormatException
    {
	String cfg = getParameter(name);
	if (cfg == null) {
	    if (required) {
		throw new NullPointerException("Parameter not defined: " + name);
	    }
	    return defaultValue;
	}
	try {
	    // Same rules as parseInt, with the long range. "-456" parses and "" throws.
	    return Long.parseLong(cfg);
	}
	catch (NumberFormatException e) {
	    throw new NumberFormatException("Error parsing long parameter " + name);
	}
    }

    /**
     *	Gets the named parameter and converts it to a float.
     *	Parsing semantics are the same as
     *	{@link java.lang.Float#valueOf(String)}.
     *
     *	@param name the parameter name
     *	@return the defined float
     *	@exception NullPointerException if the parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid float
     *	@see java.lang.Float#valueOf(String)
     */
    public float getFloatParameter(String name)
	throws NumberFormatException
    {
	// The int 0 widens to float. It is ignored because the parameter is required.
	return getFloatParameter(name, 0, true);
    }

    /**
     *	Gets the named parameter and converts it to a float
     *	or if the parameter is not defined, returns the default value.
     *	Parsing semantics are the same as
     *	{@link java.lang.Float#valueOf(String)}.
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the float value or <code>defaultValue</code>, if the
     *		parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid float
     *	@see java.lang.Float#valueOf(String)
     */
    public float getFloatParameter(String name, float defaultValue)
	throws NumberFormatException
    {
	return getFloatParameter(name, defaultValue, false);
    }

    private float getFloatParameter(String name, float defaultValue, boolean required)
	throws NumberFormatException
    {
	String cfg = getParameter(name);
	if (cfg == null) {
	    if (required) {
		throw new NullPointerException("Parameter not defined: " + name);
	    }
	    return defaultValue;
	}
	try {
	    // Float.valueOf trims whitespace and accepts forms such as "NaN", "Infinity" and a
	    // trailing "f". "-1.2" parses, while "3+1" throws.
	    return Float.valueOf(cfg).floatValue();
	}
	catch (NumberFormatException e) {
	    throw new NumberFormatException("Error parsing float parameter: " + name);
	}
    }

    /**
     *	Gets the named parameter and converts it to a double.
     *	Parsing semantics are the same as
     *	{@link java.lang.Double#valueOf(String)}
     *
     *	@param name the parameter name
     *	@return the defined double
     *	@exception NullPointerException if the parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid double
     *	@see java.lang.Double#valueOf(String)
     */
    public double getDoubleParameter(String name)
	throws NumberFormatException
    {
	return getDoubleParameter(name, 0, true);
    }

    /**
     *	Gets the named parameter and converts it to a double
     *	or if the parameter is not defined, returns the default value.
     *	Parsing semantics are the same as
     *	{@link java.lang.Double#valueOf(String)}.
     *
     *	@param name the parameter name
     *	@param defaultValue the value to use if the parameter is not defined
     *	@return the double value or <code>defaultValue</code>, if the
     *		parameter is not defined
     *	@exception NumberFormatException if the parameter is not a valid double
     *	@see java.lang.Double#valueOf(String)
     */
    public double getDoubleParameter(String name, double defaultValue)
	throws NumberFormatException
    {
	return getDoubleParameter(name, defaultValue, false);
    }

    private double getDoubleParameter(String name, double defaultValue, boolean required)
	throws NumberFormatException
    {
	String cfg = getParameter(name);
	if (cfg == null) {
	    if (required) {
		throw new NullPointerException("Parameter not defined: " + name);
	    }
	    return defaultValue;
	}
	try {
	    // Double.valueOf follows the same rules as the float case. "0.0" parses and "a" throws.
	    return Double.valueOf(cfg).doubleValue();
	}
	catch (NumberFormatException e) {
	    throw new NumberFormatException("Error parsing double parameter: " + name);
	}
    }

    /**
     *	Prints the current contents of the configuration parameters to
     *	a PrintWriter. This method catches any exception that occurs while
     *	retrieving the configuration parameters.
     *
     *	@param out The PrintWriter to print the parameters to
     */
    public void dump(PrintWriter out) {
	// Each name is read inside its own try, so one failing entry prints its exception and the loop
	// continues with the rest.
	Enumeration e = getParameterNames();
	while (e.hasMoreElements()) {
	    try {
		// A non-String name throws ClassCastException, which is printed in place of that line.
		String name = (String)(e.nextElement());
		String value = getParameter(name);
		out.println("  " + name + "=" + value);
	    }
	    catch (Exception ex) {
		out.println(ex);
	    }
	}
    }

    /**
     *	This method is used for testing and debugging
     */
    public static void main(String[] argv) throws Exception {
	// Autoflush is on, so each println appears at once, even if a later call fails.
	PrintWriter	out = new PrintWriter( System.out, true );

	out.println( "Creating test config" );
	MyConfig mycfg = new MyConfig();
	Properties myprop = mycfg.prop;
	Config cfg = mycfg;
	// The "0" values are the bad cases. str0 prints an empty value with no error, bool0 "yes"
	// prints false without throwing, and int0, long0, float0 and double0 each throw
	// NumberFormatException.
	myprop.put("str0", "");
	myprop.put("bool0", "yes");
	myprop.put("int0", "true");
	myprop.put("long0", "");
	myprop.put("float0", "3+1");
	myprop.put("double0", "a");
	myprop.put("str1", "hello");
	myprop.put("bool1", "true");
	myprop.put("int1", "123");
	myprop.put("long1", "-456");
	myprop.put("float1", "-1.2");
	myprop.put("double1", "0.0");

	out.println( "Dump config" );
	cfg.dump(out);

	out.println("\nGet good parameters");
	try {
	    out.println("  str1   =" + cfg.getParameter("str1"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  bool1  =" + cfg.getBooleanParameter("bool1"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  int1   =" + cfg.getIntegerParameter("int1"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  long1  =" + cfg.getLongParameter("long1"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  float1 =" + cfg.getFloatParameter("float1"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  double1=" + cfg.getDoubleParameter("double1"));
	} catch (Exception e) { out.println(e); }

	out.println("\nGet bad parameters");
	try {
	    out.println("  str0   =" + cfg.getParameter("str0"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  bool0  =" + cfg.getBooleanParameter("bool0"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  int0   =" + cfg.getIntegerParameter("int0"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  long0  =" + cfg.getLongParameter("long0"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  float0 =" + cfg.getFloatParameter("float0"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  double0=" + cfg.getDoubleParameter("double0"));
	} catch (Exception e) { out.println(e); }

	out.println("\nGet parameters with default");
	// No "*2" names are defined, so every call in this block returns the supplied default.
	try {
	    out.println("  str2   =" + cfg.getParameter("str2", "7"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  bool2  =" + cfg.getBooleanParameter("bool2", false));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  int2   =" + cfg.getIntegerParameter("int2", 7));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  long2  =" + cfg.getLongParameter("long2", 7));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  float2 =" + cfg.getFloatParameter("float2", (float)7.7));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  double2=" + cfg.getDoubleParameter("double2", 7.7));
	} catch (Exception e) { out.println(e); }

	out.println("\nGet non-exist parameters");
	// The same undefined names without defaults: getParameter prints null, and every typed getter
	// throws NullPointerException.
	try {
	    out.println("  str2   =" + cfg.getParameter("str2"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  bool2  =" + cfg.getBooleanParameter("bool2"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  int2   =" + cfg.getIntegerParameter("int2"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  long2  =" + cfg.getLongParameter("long2"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  float2 =" + cfg.getFloatParameter("float2"));
	} catch (Exception e) { out.println(e); }
	try {
	    out.println("  double2=" + cfg.getDoubleParameter("double2"));
	} catch (Exception e) { out.println(e); }
    }

    /** Internal class for testing */
    private static class MyConfig extends Config {
	/**
	 * main fills this directly through mycfg.prop. That access is allowed because MyConfig is
	 * nested in Config.
	 */
	private Properties	prop = new Properties();

	public MyConfig() {
	}

	public String getParameter(String name) {
	    return prop.getProperty(name);
	}

	/**
	 * Names come from the Properties keys. main puts only Strings, which dump() relies on.
	 */
	public Enumeration getParameterNames() {
	    return prop.propertyNames();
	}
    }
}
