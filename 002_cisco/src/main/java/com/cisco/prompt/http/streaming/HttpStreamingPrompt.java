/*
 * Plays audio fetched over HTTP or HTTPS by copying the response body into the prompt's stream as
 * it is read. The prompt framework calls resolve, which skips the download when the context asks
 * for cleanup and otherwise runs clientDownload, turning any failure into a speech server error on
 * the context. clientDownload reads the body in chunks of at most chunkSize bytes and adds each
 * chunk to the stream. The client and input stream are transient fields shared with stop, which
 * closes the stream from the latest download and then the current client.
 */
package com.cisco.prompt.http.streaming;

import com.cisco.audio.AudioFormat;
import com.cisco.audio.WrongAudioFormatException;
import com.cisco.prompt.AsynchronousPrompt;
import com.cisco.prompt.PromptContext;
import com.cisco.util.VBLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpStreamingPrompt extends AsynchronousPrompt {


	private static final long serialVersionUID = 7553228483808419659L;
	private String url = null;
	private transient VBLog log = null;
	/**
	 * Set by clientDownload from the response entity so that stop can close it.
	 */
	private transient InputStream inputStream ;
	/**
	 * Built when the object is constructed; clientDownload replaces it with a client from
	 * buildHttpClient for any URL starting with "https", and stop closes whichever client is
	 * current.
	 */
	private transient CloseableHttpClient client = HttpClientBuilder.create().build();
	/**
	 * Size of the read buffer and so the largest chunk given to the stream by one read; the buffer
	 * is allocated when a download starts, so setChunkSize only affects later downloads.
	 */
	int chunkSize=8192; 

	public int getChunkSize() {
		return chunkSize;
	}


	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}


	/**
	 * Fixes the audio format by passing code 7 to AudioFormat; the URL is stored as given and is
	 * not checked until a download starts.
	 */
	public HttpStreamingPrompt(String url, VBLog log) throws WrongAudioFormatException {
		super(new AudioFormat(7));
		this.url = url;
		this.log = log;
	}


	/**
	 * Returns the current client field, which an earlier HTTPS download may have replaced; stop
	 * closes the client through this accessor.
	 */
	protected CloseableHttpClient getHttpClient() {
		return client;
	}


	@Override
	protected void resolve( PromptContext context, Stream stream ) {
		// When the context requests cleanup nothing is downloaded and the stream receives no data.
		if ( context.getHttpPromptCleanUpRequired() ) {
			logDebug("HttpStreamingPrompt: cleanup requested for http tts prompts");
			return;
		}
		try {
			logDebug("calling streamFromFile");
			clientDownload( stream );

			logDebug("after streamFromFile");
		} catch (Exception e) {
			// Any failure, including a non-200 status turned into an IOException below, is
			// recorded on the context with the URL and message instead of being thrown to the
			// caller.
			log.trace("HttpStreamingPrompt: download exception:"+e.getMessage());
			context.setSpeechServerErrorResponse( "URL:"+url+" Error message:"+e.getMessage() );
		}
	}



	private void clientDownload(Stream stream) throws KeyManagementException, NoSuchAlgorithmException, ClientProtocolException, IOException, InterruptedException {

		// The test is a prefix match only, so every URL starting with "https" gets a client with
		// an explicit SSL context, while other URLs use the client built at construction.
		if( url.startsWith("https") )
			client = buildHttpClient();

		HttpGet httpGet = new HttpGet(url);
		logDebug("clientDownload: httpGet: "+httpGet);

		if (log!=null && log.isEnabled(VBLog.XDEBUG1) == true) {
			log.trace("HttpStreamingPrompt: URL is : " + url );
		}
		// Returns once the status line and headers arrive; the body is read from the entity below.
		CloseableHttpResponse response = client.execute(httpGet);
		logDebug("clientDownload: response: "+response);
		// A status other than 200 (e.g. 404 for a missing file) has no audio in its body.
		if (response.getStatusLine().getStatusCode() != 200) {
			String statusLine = response.getStatusLine().toString();
			// The response is closed before throwing; resolve then reports the status line text,
			// for example "HTTP/1.1 404 Not Found".
			response.close();
			throw new IOException(statusLine);
		}
		HttpEntity entity = response.getEntity();
		logDebug("clientDownload: entity: "+entity);


		// A 200 response with no entity ends the download without adding anything to the stream.
		if (entity != null) {
			logDebug("clientDownload: inside if: ");
			try {
				
				inputStream = entity.getContent();
				logDebug("clientDownload: inputStream: "+inputStream);

				byte[] buffer = new byte[chunkSize];
				int bytes=0;
				// finalTotalBytes and finalbufferLen are only used for the debug line after the
				// loop.
				int finalTotalBytes=0;
				int i=0;
				int finalbufferLen=0;
				// read returns up to chunkSize bytes and returns -1 at the end of the body; a
				// short read can occur at any point, not only at the end.
				while ((bytes = inputStream.read(buffer)) != -1) {
					logDebug("clientDownload: bytesread: "+ bytes );
					finalTotalBytes = finalTotalBytes +bytes;
					// A short read is copied into an array of exactly that length, so a 3616-byte
					// read with an 8192-byte buffer adds 3616 bytes, not 8192.
					if( bytes < chunkSize){
						byte[] croppedData = Arrays.copyOfRange(buffer, 0, bytes);
						stream.add(croppedData );
						logDebug("clientDownload: addedstream: "+ ++i+" croppedDataLen:"+croppedData.length);
						finalbufferLen = finalbufferLen+croppedData.length;
						
					}else{
						stream.add(buffer );
						logDebug("clientDownload: addedstream: "+ ++i+" buffer:"+buffer.length );
						finalbufferLen = finalbufferLen+buffer.length;
					}
				}
				logDebug(" clientDownload finalTotalBytes:"+ finalTotalBytes+" finalbufferLen:"+finalbufferLen );
			

			}catch (IOException ex) {
				// Read failures are traced and then rethrown, so resolve records them on the
				// context.
				log.trace("HttpStreamingPrompt clientDownload" + ex.getMessage());
				throw ex;
			}

		}
	}


	@Override
	protected void stop( Stream stream ) {
		// If closing the input stream throws, the client is not closed in this call, because both
		// closes share one try block and the IOException is only traced.
		try {
		 	logDebug("inside stop");

			if (inputStream != null)
				inputStream.close();
			getHttpClient().close();
		} catch (IOException e) {
			log.trace("HttpStreamingPrompt exception while closing connection"+ e.getMessage());
		}
	}


	/**
	 * Passes null key and trust manager arrays, so JSSE falls back to its default managers; each
	 * call builds a new client, which belongs to the caller.
	 */
	public static CloseableHttpClient buildHttpClient() throws NoSuchAlgorithmException, KeyManagementException
	{
		// default trust managers verify the server certificate
		SSLContext sc = SSLContext.getInstance("SSL");

		sc.init(null, null, new SecureRandom());
		CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sc).build();
		return httpClient;
	}


	/**
	 * Traces only when a log is present and its XDEBUG5 level is enabled; callers still build the
	 * message string either way.
	 */
	private void logDebug( String text ){
		if ( (log!=null) && log.isEnabled(VBLog.XDEBUG5)) {
			log.trace("HttpStreamingPrompt "+text);
		}
	}
}
