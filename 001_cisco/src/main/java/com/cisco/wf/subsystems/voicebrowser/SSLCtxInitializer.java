package com.cisco.wf.subsystems.voicebrowser;

import com.cisco.crs.util.PlatformTlsConfigUtil;
import com.cisco.wfapi.WFTracingLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class initializes the KeyStore and creates a Factory that in-turn supplies the
 * required Trust-Manager (for https).
 * 
 */
public class SSLCtxInitializer  {
	/**
	 * The SSLCtxInitializer.
	 */
	public static final SSLCtxInitializer soleInstance = new SSLCtxInitializer();

	private static final String JSAFE_SECURITY_PROVIDER = "JsafeJCE";

	/**
	 * The default X509 trust manager.
	 */
	private static final String X509_TRUST_MGR = "SunX509";

	private static final String TLS_V1_2 = "TLSv1.2";

	/**
	 * Constructor should be private to make Singleton pattern.
	 */
	private SSLCtxInitializer() {
	}

	/**
	 * Instance of SSLContext Initializer
	 */
	public static SSLCtxInitializer getInstance() {
		return soleInstance;
	}

	/**
	 * Method is to initialize the SSLContext.
	 */
	public void initContext(WFTracingLog logger) {
		// Starts as null so that both an IOException while reading the platform TLS file and a
		// null result from it end in the TLSv1.2 fallback below.
		String[] supportedtlsVersions = null;
		try {
			supportedtlsVersions = PlatformTlsConfigUtil.getClientSupportedTLSVersions();
		} catch (IOException e1) {
			logger.trace("SSLCtxInitializer::initContext Failed to read the Platform TLS file ");
		}
		
		if(supportedtlsVersions == null) {
			// Fallback list offers one protocol only, giving ["TLSv1.2"].
			supportedtlsVersions = new String []{TLS_V1_2};
		}
		
		try {
			logger.trace("SSLCtxInitializer:: SSL context:supportedtlsVersions:" + 
			Arrays.toString(supportedtlsVersions));
			
			TrustManager[] tmArray = getTrustManager(logger);
			
			// Null key managers mean no client certificate is presented; only server certificates
			// are checked, against tmArray.
			VBCustomSSLSocketFactory vbcsssf = new VBCustomSSLSocketFactory(null, tmArray, 
				new SecureRandom(),supportedtlsVersions);			
			// This replaces the process-wide default, so every HttpsURLConnection opened
			// afterwards uses this factory. If any step above throws, the previous default stays
			// in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(vbcsssf);
			
		} catch (Exception e) {
			logger.trace("** WARNING ** SSLContext initialization failed", e);
		}
		
		logger.trace("** SUCCESS ** Initializing SSL context");
	}
	
	/**
	 * This method creates an instance of TrustManagerFactory and returns one or
	 * more TrustManagers that can be used for HTTPS server certificate
	 * verification.
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws Exception
	 */
	public TrustManager[] getTrustManager(WFTracingLog logger)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, Exception {

		// Key store for holding all the server certificates.
		KeyStore ks;
		// Variable that will hold the keyStoreFile path.
		String keyStoreFile;
		// Variable that will hold the keyStorePassword.
		String keyStorePassword;
		// Variable that will hold the keyStoreType.
		String storeType;
		// Input stream for reading the key store file which is passed to trust
		// manager factory.
		InputStream is = null;

		try {
			// initialize key KeyStore.
			keyStoreFile = System.getProperty(
					"javax.net.ssl.trustStore");
			keyStorePassword = System
					.getProperty("javax.net.ssl.trustStorePassword");
			storeType = System.getProperty("javax.net.ssl.trustStoreType");
			try {
				// The store type comes from javax.net.ssl.trustStoreType. The JsafeJCE provider is
				// tried first, and only its absence falls back to the default provider.
				ks = KeyStore.getInstance(storeType, JSAFE_SECURITY_PROVIDER);
			} catch (NoSuchProviderException e) {
				// Provider not available: use the default provider so certificates are still verified.
				ks = KeyStore.getInstance(storeType);
			}

			is = new FileInputStream(keyStoreFile);
			// Both javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set. A
			// null path or password throws here and no trust managers are returned.
			ks.load(is, keyStorePassword.toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(X509_TRUST_MGR);
			trustManagerFactory.init(ks);

			// The factory is bound to the loaded store, so trust decisions rest only on the
			// certificates in that file.
			return trustManagerFactory.getTrustManagers();
		} finally {

			// Closes the stream on success and on failure. A close error is only traced, so it
			// never replaces the returned array or the exception already thrown.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.trace("Ignoring IOException while closing stream");
				}
			}

		}
	}
}
