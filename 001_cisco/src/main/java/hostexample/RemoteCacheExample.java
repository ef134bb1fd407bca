package hostexample;

import com.cisco.voicebrowser.VoiceBrowser;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.browser.cache.management.CacheEntry;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.text.TextCallControlImpl;
import com.cisco.voicebrowser.text.TextDialogServicesImpl;
import com.cisco.wf.subsystems.voicebrowser.SubsystemVB;
import com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVBIntf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.engine.SubsystemContainer;

/**
 * The engine's part for the remote management of the voice browser: the RMI registry on this
 * machine, where SubsystemVB.init() binds its remote object, and an administrator's client that
 * reaches that object through the registry to list and mark the HTTP document cache, change the
 * fetch timeout, and reload or reset the cache settings of the engine's properties file.
 */
public class RemoteCacheExample {

	/** The registry port the subsystem binds at. */
	public static final int REGISTRY_PORT = 6999;

	/** The engine's properties file that the remote calls reload and rewrite. */
	static final File ENGINE_PROPERTIES = new File(PropConfig.PROPERTIES_FILEPATH + PropConfig.PROPERTIES_FILENAME);

	static final String[] CACHE_KEYS = { "com.cisco.voicebrowser.browser.cache.enabled",
			"com.cisco.voicebrowser.browser.cache.size", "com.cisco.voicebrowser.browser.cache.maxfilesize",
			"com.cisco.voicebrowser.dynamic.file.extensions", "com.cisco.voicebrowser.browser.cache.trace.enabled" };

	private static Registry registry;

	/**
	 * Starts the engine with this part on its own: run it in a folder whose VoiceBrowser.properties
	 * has the HTTP cache on (com.cisco.voicebrowser.browser.cache.enabled=true and
	 * com.cisco.voicebrowser.browser.cache.size above 0).
	 */
	public static void main(String[] args) throws Exception {
		createRegistry();
		SubsystemVB subsystem = new SubsystemVB();
		subsystem.setContainer(new SubsystemContainer(null, 0));
		subsystem.init();
		System.out.println("subsystem state " + subsystem.getState());
		if (subsystem.getState() == 2 && !Browser.getCacheConnector().isCacheEnabled()) {
			System.out.println("the HTTP cache is off: run in a folder whose VoiceBrowser.properties sets"
					+ " com.cisco.voicebrowser.browser.cache.enabled=true and com.cisco.voicebrowser.browser.cache.size above 0");
		} else if (subsystem.getState() == 2) {
			run(System.out);
		}
		System.exit(0);
	}

	/**
	 * Creates the engine's RMI registry on the loopback address; call it first, before any other
	 * network use and before SubsystemVB.init(). The subsystem looks the registry up at this host's
	 * address: a hosts file naming only localhost (jdk.net.hosts.file) makes that look-up fail, so
	 * the subsystem falls back to 127.0.0.1, and the remote objects are exported for 127.0.0.1
	 * (java.rmi.server.hostname). Either can also be given on the java command line.
	 */
	public static synchronized Registry createRegistry() throws IOException {
		if (registry == null) {
			if (System.getProperty("jdk.net.hosts.file") == null) {
				File hosts = File.createTempFile("loopback", ".hosts");
				hosts.deleteOnExit();
				Files.write(hosts.toPath(), "127.0.0.1 localhost\n".getBytes(StandardCharsets.US_ASCII));
				System.setProperty("jdk.net.hosts.file", hosts.getPath());
			}
			if (System.getProperty("java.rmi.server.hostname") == null) {
				System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			}
			try {
				if (!InetAddress.getLocalHost().isLoopbackAddress()) {
					throw new IllegalStateException("the subsystem would look up the registry at "
							+ InetAddress.getLocalHost() + ": call createRegistry() before any other network use");
				}
			} catch (UnknownHostException e) {
				// as wanted: the subsystem takes 127.0.0.1
			}
			registry = LocateRegistry.createRegistry(REGISTRY_PORT, null,
					port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
		}
		return registry;
	}

	/**
	 * The administrator's client: the remote object the subsystem bound in the registry.
	 */
	public static RemoteSubsystemVBIntf lookup() throws Exception {
		return (RemoteSubsystemVBIntf) LocateRegistry.getRegistry("127.0.0.1", REGISTRY_PORT)
				.lookup(RemoteSubsystemVBIntf.SERVICE_NAME);
	}

	/**
	 * Lists the cache entries with their sizes, then the count and the totals.
	 */
	public static void printCache(PrintStream out) throws Exception {
		RemoteSubsystemVBIntf vb = lookup();
		for (CacheEntry entry : vb.getAllCacheEntries()) {
			out.println("cache entry " + entry.getUrl() + " " + entry.getSize() + " bytes"
					+ (entry.getIsStale() ? " stale" : ""));
		}
		out.println("cache entries " + vb.getTotalNumberOfEntries() + ", used " + vb.getTotalSizeUsedInKB()
				+ " KB of " + vb.getTotalSizeInKB() + " KB, max file size " + vb.getMaxFileSize());
	}

	/**
	 * Runs voice browser sessions on documents of an http server on this machine and manages the
	 * cache and the fetch timeout through the registry. Needs the registry, the subsystem started
	 * and the HTTP cache on. It provides the engine's properties file for the run (as root), and
	 * puts back afterwards what was there.
	 */
	public static void run(PrintStream out) throws Exception {
		List<File> made = new ArrayList<File>();
		for (File dir = ENGINE_PROPERTIES.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			made.add(0, dir);
		}
		byte[] saved = ENGINE_PROPERTIES.exists() ? Files.readAllBytes(ENGINE_PROPERTIES.toPath()) : null;
		Map<String, Integer> served = new TreeMap<String, Integer>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ExecutorService pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", exchange -> serve(exchange, served));
		server.start();
		try {
			ENGINE_PROPERTIES.getParentFile().mkdirs();
			if (saved == null) {
				Files.write(ENGINE_PROPERTIES.toPath(), new byte[0]);
			}
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			RemoteSubsystemVBIntf vb = lookup();

			out.println("1. session " + session(base + "a.vxml") + ", served " + served);
			printCache(out);

			out.println("2. session " + session(base + "a.vxml") + ", served " + served);
			out.println("setCacheEntryStale b.vxml " + vb.setCacheEntryStale(new URL(base + "b.vxml"))
					+ ", entry stale " + vb.getCacheEntry(new URL(base + "b.vxml")).getIsStale());
			out.println("session " + session(base + "a.vxml") + ", served " + served);
			out.println("setCacheEntriesStale " + vb.setCacheEntriesStale());
			out.println("session " + session(base + "a.vxml") + ", served " + served);

			int fetchTimeout = vb.getFetchTimeout();
			out.println("3. getFetchTimeout " + fetchTimeout);
			out.println("setFetchTimeout 1 " + vb.setFetchTimeout("1") + ", getFetchTimeout " + vb.getFetchTimeout());
			out.println("session " + session(base + "slow.vxml") + " (late.vxml takes 2 s)");
			out.println("setFetchTimeout soon " + vb.setFetchTimeout("soon") + ", getFetchTimeout " + vb.getFetchTimeout());
			vb.setFetchTimeout(Integer.toString(fetchTimeout));

			Properties prop = load();
			String[] values = { "true", "2048", "500", "jsp ircgi nohead", "true" };
			for (int i = 0; i < CACHE_KEYS.length; i++) {
				prop.setProperty(CACHE_KEYS[i], values[i]);
			}
			FileWriter fw = new FileWriter(ENGINE_PROPERTIES);
			try {
				prop.store(fw, "");
			} finally {
				fw.close();
			}
			out.println("4. cache size " + vb.getTotalSizeInKB() + " KB; " + ENGINE_PROPERTIES + " sets 2048 KB and cache trace on");
			vb.setTraceLevel();
			out.println("setTraceLevel: cache size " + vb.getTotalSizeInKB() + " KB");
			out.println("resetBrowserCacheProperties " + vb.resetBrowserCacheProperties());
			prop = load();
			for (String key : CACHE_KEYS) {
				out.println(key + "=" + prop.getProperty(key));
			}
		} finally {
			server.stop(0);
			pool.shutdown();
			if (saved != null) {
				Files.write(ENGINE_PROPERTIES.toPath(), saved);
			} else {
				ENGINE_PROPERTIES.delete();
				for (int i = made.size() - 1; i >= 0; i--) {
					made.get(i).delete();
				}
			}
		}
	}

	/**
	 * One voice browser session, as the engine runs one for a call; returns its exit expression.
	 */
	static Object session(String url) throws Exception {
		VoiceBrowser vb = new VoiceBrowser(0L, new TextCallControlImpl(), new TextDialogServicesImpl(), "");
		vb.invokeVBSession(url, null);
		return vb.getReturnExpr();
	}

	static Properties load() throws IOException {
		Properties prop = new Properties();
		FileReader fr = new FileReader(ENGINE_PROPERTIES);
		try {
			prop.load(fr);
		} finally {
			fr.close();
		}
		return prop;
	}

	/**
	 * The application's documents, fresh for an hour and never changed: a conditional request gets
	 * 304, any other one the document (counted in served).
	 */
	static void serve(HttpExchange exchange, Map<String, Integer> served) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		String body;
		if (name.equals("a.vxml")) {
			body = "<!-- " + "a.vxml ".repeat(150) + "-->\n<form><block><goto next=\"b.vxml\"/></block></form>";
		} else if (name.equals("b.vxml")) {
			body = "<form><block><exit expr=\"'b'\"/></block></form>";
		} else if (name.equals("slow.vxml")) {
			body = "<catch event=\"error.badfetch\"><exit expr=\"'error.badfetch'\"/></catch>"
					+ "<form><block><goto next=\"late.vxml\"/></block></form>";
		} else {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			body = "<form><block><exit expr=\"'late'\"/></block></form>";
		}
		exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
		exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
		if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		synchronized (served) {
			served.merge(name, 1, Integer::sum);
		}
		byte[] bytes = ("<?xml version=\"1.0\"?>\n<vxml version=\"2.0\" xmlns=\"http://www.w3.org/2001/vxml\">\n"
				+ body + "\n</vxml>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/vxml+xml");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
