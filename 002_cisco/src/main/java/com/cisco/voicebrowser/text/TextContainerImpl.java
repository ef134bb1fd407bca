/*
 * Text-mode container for the voice browser. init parses command-line options, loads the
 * properties file and opens the trace log. It then sets up text input and output, the temp
 * generator, the prompt context, the base URI, default properties and DTMF pre-processing, moving
 * the state from 0 to 1. destroy closes the prompt context, text IO and log, and sets state 2. The
 * config must load before the log, since the log file name comes from it, and the log must exist
 * before IO setup, which traces through cLog.
 */
package com.cisco.voicebrowser.text;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.util.BasicPromptContext;
import com.cisco.voicebrowser.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

/** This is the overall text based container for the ECE Voice Browser */
public class TextContainerImpl extends Container {
	/**
	 * Used when com.cisco.voicebrowser.temp is not set in the properties.
	 */
	private static final String DEFAULT_TEMP = "/opt/cisco/uccx/temp";
	private static final String DEFAULT_LOGFILE = "voicebrowser.log";
	public static final String PROPERTIES_FILENAME = "VoiceBrowser.properties";

	private PrintStream logStream;
	private String inFilename;
	private String outFilename;
	private String recFilename;
	private String traceType;
	private String baseIO;
	private String baseURI;

	/**
	 * A TextContainerImpl is created only if no container exists yet; the method then returns
	 * whatever the base getInstance returns.
	 */
	public static com.cisco.voicebrowser.core.Container getInstance() {
		if (container == null) {
			container = new TextContainerImpl();
		}
		return com.cisco.voicebrowser.core.Container.getInstance();
	}

	/**
	 * Initialize Container attributes
	 * 
	 * @param shell
	 *            The base application
	 * @param argv
	 *            The command line arguments
	 */
	public void init(Object shell, String[] argv) throws Exception {
		processCommandLine(shell, argv);
		initConfig();
		initLog();
		// initializing
		setState(0);
		// 8 is the trace level
		if (cLog.isEnabled(VBLog.XDEBUG1)) {
			cLog.trace(cfg.toString());
		}
		initTextIO();
		initTempGenerator(cfg.getParameter("com.cisco.voicebrowser.temp", DEFAULT_TEMP));
		initTTS();
		initBaseURI();
		intiDefaultProperties();
		initDTMFPreProcess();

		// initialized
		setState(1);
	}

	/**
	 * Container Attributes deallocation.
	 */
	@Override
	public void destroy() {
		destroyTTS();
		destroyTextIO();
		destroyLog();
		// destroyed
		setState(2);
	}

	/**
	 * Options that take a value consume the next argument; if that argument is missing, printUsage
	 * ends the JVM before argv[i] is read. Unrecognised arguments are skipped, and a repeated
	 * option keeps its last value.
	 */
	private void processCommandLine(Object shell, String[] argv) {
		for (int i = 0; i < argv.length; ++i) {
			String arg = argv[i];
			if (arg.equals("/?")) {
				printUsage(shell);
			} else if (arg.equals("/i")) { // input IO
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				inFilename = argv[i];
			} else if (arg.equals("/o")) { // output IO
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				outFilename = argv[i];
			} else if (arg.equals("/r")) { // record input IO
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				recFilename = argv[i];
			} else if (arg.equals("/t")) {
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				traceType = argv[i];
			} else if (arg.equals("/baseURI")) {
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				baseURI = argv[i];
			} else if (arg.equals("/baseIO")) {
				++i;
				if (i >= argv.length) {
					printUsage(shell);
				}
				baseIO = argv[i];
			}
		}
	}

	private void printUsage(Object shell) {
		System.out.println("Usage: java " + shell.getClass().getName() + " [options]");
		System.out.println("  options:");
		System.out.println("  /?                show help");
		System.out.println("  /i filename       input file");
		System.out.println("  /o filename       output file");
		System.out.println("  /r filename       record input to file");
		System.out.println("  /t [console|file] log traces in a file or print on console");
		System.out.println("  /baseURI uri      a base URI (override baseURI property)");
		System.out.println("  /baseIO pathname  base IO path (orride baseIO property)");
		// Every call, including "/?", ends the process here, so init goes no further.
		System.exit(-1);
	}

	public String getBaseIO() {
		return baseIO;
	}

	/**
	 * Setup initial trace log file and levels
	 */
	protected void initLog() throws IOException {
		// Two loggers: cLog for container traces and textLog, which is handed to TextOutput.
		this.cLog = new TextVBLogImpl();
		this.textLog = new TextVBLogImpl();
		try {
			String logfile = cfg.getParameter("com.cisco.voicebrowser.logfile", DEFAULT_LOGFILE);
			// "console" in any letter case sends traces to stdout with autoflush; any other value,
			// or no /t at all, writes to the configured log file.
			if ((traceType != null) && traceType.equalsIgnoreCase("console")) {
				logStream = new PrintStream(System.out, true);
			} else {
				// A relative file name resolves against the working directory, and an existing
				// file is overwritten; if it cannot be opened, logStream stays null and destroyLog
				// skips the close.
				logStream = new PrintStream(new FileOutputStream(logfile), true);
			}
			TextVBLogImpl.setOutputStream(logStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void destroyLog() {
		if (logStream != null) {
			logStream.close();
		}
	}

	/**
	 * Set up the text input/output
	 */
	protected void initTextIO() throws IOException {
		tout = new TextOutput(textLog);
		tin = new TextInput();

		// A /baseIO option wins; the property is read only when the option is absent or empty.
		if ((baseIO == null) || (baseIO.length() <= 0)) {
			baseIO = cfg.getParameter("com.cisco.voicebrowser.baseIO", null);
		}

		// Without /i, input is read from the console.
		if (inFilename == null) {
			tin.setConsole();
		} else {
			File f = FileUtil.resolveFile(baseIO, inFilename);
			if (cLog.isEnabled(VBLog.XDEBUG1)) {
				cLog.trace("Set input file: " + f.getAbsolutePath());
			}
			tin.setIn(f);
		}

		if (recFilename != null) {
			File f = FileUtil.resolveFile(baseIO, recFilename);
			cLog.trace("Set record file: " + f.getAbsolutePath());
			tin.setRecordFile(f);
		}

		// Without /o, output goes to System.out.
		if (outFilename == null) {
			tout.setOut(System.out);
		} else {
			File f = FileUtil.resolveFile(baseIO, outFilename);
			if (cLog.isEnabled(VBLog.XDEBUG1)) {
				cLog.trace("Set output file: " + f.getAbsolutePath());
			}
			tout.setOut(new PrintStream(new FileOutputStream(f)));
		}
	}

	protected void destroyTextIO() {
		try {
			// A failure closing the input is ignored so the output is still closed.
			tin.close();
		} catch (IOException e) {
		}
		tout.close();
	}

	/**
	 * Load the configuration parameters
	 */
	protected void initConfig() throws IOException {
		// Loads VoiceBrowser.properties, which every later setup step reads its parameters from.
		cfg = new PropConfig();
		((PropConfig) cfg).loadStandalone(PROPERTIES_FILENAME);
	}

	/**
	 * Initialize the Text Prompt Context
	 */
	protected void initTTS() throws Exception {
		vbPromptContext = new BasicPromptContext();
	}

	protected void destroyTTS() {
	}

	/**
	 * Set up the base URI
	 */
	protected void initBaseURI() {
		// set the base URI
		if ((baseURI == null) || (baseURI.length() <= 0)) {
			// A /baseURI option wins over the property, whose default is empty.
			baseURI = cfg.getParameter("com.cisco.voicebrowser.baseURI", "");
		}
		try {
			// A non-empty value must be a valid URL; MalformedURLException is an IOException, so a
			// bad value is logged below and currentPathURI stays unset.
			if (baseURI.length() > 0) {
				currentPathURI = new URL(baseURI);
			} else {
				// With no base URI, relative documents resolve against a file URL for the working
				// directory.
				File f = new File(".");
				currentPathURI = f.toURL();
			}
			cLog.trace("CurrentPathURI = " + currentPathURI);
		} catch (IOException e) {
			logXdebug5("TextContainerImpl.initBaseURI() Error setting currentPathURI", e);
		}
	}

}
