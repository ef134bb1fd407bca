/*
 * Holds process-wide speech settings in static fields: the ordered list of speech server URLs,
 * whether MRCP TTS servers are configured, and the system codec read once from cluster
 * configuration. Config listeners add to or rebuild the URL list and reset the MRCP flag. Callers
 * read the first URL or its host, parse a URL into an address and the fixed port, or fetch the
 * codec. The list is a concurrent queue, so reads take no lock, while adding a URL and loading the
 * codec are synchronized.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;
import com.cisco.crs.cluster.config.ClusterSpecificConfig;
import com.cisco.crs.mrcp.tts.MRCPTTSServerConfig;
import com.cisco.crs.speech.SpeechServerConfig;
import com.cisco.dialog.RTPProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class VBSpeechConfigUtil {

	/**
	 * Written only by updateMRCPTTSConfig and false until its first run.
	 */
	private static AtomicBoolean isMRCPTTSConfigured = new AtomicBoolean(false);
	/**
	 * Keeps insertion order, so the first server added stays first until the list is cleared.
	 */
	private static ConcurrentLinkedQueue<String> speechServerUrls = new ConcurrentLinkedQueue<String>();
	/**
	 * Null until getAudioFormat first succeeds, then keeps that codec for the life of the process.
	 */
	private static AtomicInteger codec = null;
	private static final String LOCAL_IP = "127.0.0.1";

	public static boolean getIsMRCPTTSConfigured() {
		return isMRCPTTSConfigured.get();
	}

	/**
	 * Returns the head of the queue without removing it, or null when the queue is empty.
	 */
	public static String getFirstSpeechServerUrl() {
		String speechServerUrl = null;
		if(!speechServerUrls.isEmpty())
			speechServerUrl = speechServerUrls.peek();
		return speechServerUrl;
	}

	public static String getFirstSpeechServerHost() {
		String url = getFirstSpeechServerUrl();
		String hostName = null;
		hostName = LOCAL_IP;
		if( !StringUtils.isEmpty( url ) ) {
			try {
				hostName = new URL(url).getHost();
			} catch (MalformedURLException | NullPointerException e) {
				
			}			
		}
		return hostName;
	}

	/**
	 * Synchronized so the contains check and the add act as one step and no URL is added twice;
	 * matching uses String equality, so a difference in case or a trailing slash creates a new
	 * entry.
	 */
	public static synchronized void addSpeechServer(String speechServerUrl) {
		if(!speechServerUrls.contains(speechServerUrl))
			speechServerUrls.add(speechServerUrl);
	}

	/**
	 * The first call reads the codec name from cluster configuration and converts it with
	 * RTPProperties.Payload.fromString; later calls return the cached value. If the first call
	 * throws, codec stays null and the next call tries again.
	 */
	public static synchronized int getAudioFormat() throws ClassNotFoundException, IOException, ConfigException {
		int intCodec = -1;
		if( codec == null ) {
				ClusterSpecificConfig systemParamsConfig = ClusterSpecificConfig.getClusterSpecificConfig();
				codec = new AtomicInteger(RTPProperties.Payload.fromString(systemParamsConfig.getCodec()));
		}
		if(codec != null)
			intCodec = codec.get();
		return intCodec;
	}

	/**
	 * If the configs cannot be read, the old list is kept, except when none are found; in that
	 * case getAllSpeechServerFromConfig has already emptied it.
	 */
	public static void updateSpeechServerList() {
		Config[] configs = getAllSpeechServerFromConfig();
		if(configs == null)
			return;
		// Clearing first drops URLs of deleted servers; between the clear and the re-adds, readers
		// can see an empty list.
		speechServerUrls.clear();
		iterateConfigAndupdateSpeechServerList(configs);
	}

	/**
	 * Any failure to read the MRCP servers leaves isConfigured false, and the finally block stores
	 * that value, so an error counts as not configured.
	 */
	public static void updateMRCPTTSConfig() {
		boolean isConfigured = false;
		try {
			Config[] allMRCPTTSServers = MRCPTTSServerConfig.getAllMRCPTTSServers();
			if( allMRCPTTSServers != null && allMRCPTTSServers.length > 0 ) {
				isConfigured = true;
			}
		} catch (ConfigNotFoundException ex) {
			// Config not found is not an exception. MRCP TTS should be considered
			// as not provisioned for the case.
			isConfigured = false;
		} catch ( ConfigException e ) {
		} catch ( ClassNotFoundException | IOException  e ) {
		} finally {
			isMRCPTTSConfigured.set( isConfigured );
		}
	}

	/**
	 * Returns null on every exception; only ConfigNotFoundException also clears the list.
	 */
	private static Config[] getAllSpeechServerFromConfig() {
		Config[] configs = null;
		try {
			configs = SpeechServerConfig.getAllSpeechServers();
		} catch (ConfigNotFoundException e) {
			speechServerUrls.clear();
		} catch (ClassNotFoundException | IOException e) {
		} catch (ConfigException e) {
		}
		return configs;
	}

	/**
	 * Entries that are not SpeechServerConfig and entries with empty URLs are skipped, and
	 * addSpeechServer drops duplicates.
	 */
	private static void iterateConfigAndupdateSpeechServerList(Config[] configs) {
		for( Config config : configs ) {
			SpeechServerConfig ssc = null;
			if( config instanceof SpeechServerConfig ) {
				ssc = (SpeechServerConfig) config;
			}
			if(ssc != null) {
				String url = ssc.getServerUrl();
				if(!StringUtils.isEmpty(url)) {
					addSpeechServer(url);
				}
			}
		}
	}

	public static String[] parseSpeechServerUrl(String url) throws MalformedURLException, UnknownHostException {
		String[] ipPort = new String[2];
		ipPort[0] = LOCAL_IP;
		if(!StringUtils.isEmpty(url)) {
			URL myUrl = new URL(url);
			InetAddress address = InetAddress.getByName(myUrl.getHost());
			ipPort[0] = address.getHostAddress();
		}
		// the speech server port is fixed
		ipPort[1] = String.valueOf( 55555 );
		return ipPort;
	}

}
