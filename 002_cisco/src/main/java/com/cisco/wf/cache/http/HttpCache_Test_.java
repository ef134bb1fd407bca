package com.cisco.wf.cache.http;

import com.cisco.voicebrowser.core.BasicContainer;
import com.cisco.wf.cache.trace._Trace_;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * Provides testing for http cache.
 */
public class HttpCache_Test_ {
	protected static final String prfx	= "http://";
	protected static final String host1	= System.getProperty( "cisco.wf.cache.test.host", "203.0.113.10" );
	/**
	 * doc3 lists doc1's documents in reverse on the same host, so the same URLs are requested
	 * again in the opposite order.
	 */
	static final String[] doc1 =
		{ "/vxml/voicexml.dtd", "/vxml/demo.dtd",
		"/audio/(Erasure)_Oh_L'amour_[Pop!_-_20_Hits].wav",
		"/audio/(Orchestral_Manoeuvres_in_the_Dark)_If_You_Leave_[The_Best_of_OMD].wav",
		"/vxml/demo.vxml", "/vxml/pricing.vxml",
		"/audio/(Madonna)_Rain_[Something_To_Remember].wav" };
	protected static final String host2	= System.getProperty( "cisco.wf.cache.test.host2", "203.0.113.10:8080" );
	static final String[] doc2 =
		{ "/VoiceBrowser/musicdemo/main2.jsp",
		"/VoiceBrowser/musicdemo/songs2.jsp?performer=madonna",
		"/VoiceBrowser/musicdemo/song2.jsp?performer=madonna&song=rain" };

	protected static final String host3	= host1;
	static final String[] doc3 =
		{ "/audio/(Madonna)_Rain_[Something_To_Remember].wav",
		"/vxml/pricing.vxml", "/vxml/demo.vxml",
		"/audio/(Orchestral_Manoeuvres_in_the_Dark)_If_You_Leave_[The_Best_of_OMD].wav",
		"/audio/(Erasure)_Oh_L'amour_[Pop!_-_20_Hits].wav",
		"/vxml/demo.dtd", "/vxml/voicexml.dtd" };

	static final String[] hosts =
		{ host1, host2, host3 };
	static final String[][] docs =
		{ doc1, doc2, doc3 };

	protected static final int threads		= 1;
	protected static final int cache_size	= 5000000;;

	public static void main( String args[] ) throws IOException {
		// Trace level and filters are set before any trace output.
		System.setProperty( "cisco.wf.cache.trace.level", "5" );
		String[] filts =
			{ "TACC", "HCE" };
		_Trace_.setFilter( filts );

		_Trace_.debug( "-=-=-=-=-=-=-=-=-=- HttpCache_Test_ STARTED -=-=-=-=-=-=-=-=-=-" );

		String[] urls =
			generateURLs();
		// HttpCache reads its settings from the container
		BasicContainer.getInstance();
		HttpCache hc =
			new HttpCache();
		for ( int i = 0; i < threads; i++ ) {
			// All workers share one HttpCache, so concurrent workers compete for the same entries.
			new Thread( new TestWorker( urls, hc, 500 ) ).start();
		}
		// Workers are not joined, so this line is logged while they may still be fetching.
		_Trace_.debug( "-=-=-=-=-=-=-=-=-=- HttpCache_Test_ ENDED -=-=-=-=-=-=-=-=-=-" );
	}// main()

	protected static String[] generateURLs() {
		String[] retVal =
			null;
		int hostsLen =
			hosts.length;
		int docsLen =
			docs.length;
		if ( hostsLen != docsLen ) {
			throw new RuntimeException( "hosts and docs do not match" );
		}
		int totalDocsLen =
			0;
		// Each list is counted twice because the loop below emits every URL twice: (7 + 3 + 7) × 2
		// = 34 URLs.
		for ( int i = 0; i < docsLen; i++ ) {
			totalDocsLen += docs[i].length;
			totalDocsLen += docs[i].length;
		}
		_Trace_.debug( "-=-=- total documents: " + totalDocsLen );
		int totalDocsPos =
			0;
		retVal =
			new String[totalDocsLen];
		int localDocsLen;
		for ( int i = 0; i < hostsLen; i++ ) {
			localDocsLen =
				docs[i].length;
			// The second pass repeats each host's URLs, so those requests can be answered from the
			// cache.
			for ( int mid = 0; mid < 2; mid++ )
				for ( int j = 0; j < localDocsLen; j++ ) {
					String url =
						prfx + hosts[i] + docs[i][j];
					retVal[totalDocsPos++] =
						url;
					_Trace_.debug( "-=-=- added url: " + url );
				}
		}
		return retVal;
	}// generateURLs()

	/**
	 * Fetches a list of various pages, using HttpCache object
	 * provided
	 */
	protected static class TestWorker implements Runnable {
		static int		threadNo	= 0;

		protected String[] urls		= null;
		protected HttpCache hc		= null;
		protected int	delay		= 0;
		protected int	thread		= 0;

		/**
		 * Creates new TestWorker
		 *
		 * @param urls a String[] of documents
		 * @param hc HttpCache to use
		 * @param delay delay in miliseconds
		 */
		protected TestWorker( String[] urls, HttpCache hc, int delay ) {
			super();
			this.urls		= urls;
			this.hc			= hc;
			this.delay		= delay;
			// Workers are numbered from 1 in creation order.
			this.thread		= ++threadNo;
			_Trace_.debug( "-=-=- TestWorker.init(" + hc + ", " + delay + ") #" + this.thread );
		}// init()

		/**
		 * Fetches each document in the list of docs,
		 * previously provided to the constructor
		 */
		@Override
		public void run() {
			_Trace_.debug( "-=-=- TestWorker.run() ENTER #" + this.thread );
			pause( this.delay );
			InputStream is =
				null;
			OutputStream os =
				null;
			// Each fetched body goes to a per-thread, per-index file, and the cache is dumped
			// after every request.
			for ( int i = 0; i < this.urls.length; i++ ) {
				_Trace_.debug( "-=-=- TestWorker.run()" + this.thread + " iter# " + i );
				try {
					HttpResponse hr =
						( this.hc.get( new URL( this.urls[i] ) ) ).getResponse();
					is =
						hr.getInputStream();
					os =
						getOutputStream( i );
					streamCopy( is, os );
				} catch ( IOException excpt ) {
					_Trace_.error( "-=-=- ERROR: " + excpt + " # " + this.thread );
				} finally {
					if ( is != null ) {
						try {
							is.close();
						} catch ( IOException ioe ) {}
					}
					if ( os != null ) {
						try {
							os.close();
						} catch ( IOException ioe ) {}
					}
				}
				this.hc.dump();
			}
			_Trace_.debug( "-=-=- TestWorker.run() EXIT #" + this.thread );
		}// run()

		/**
		 * Copies one stream to another
		 *
		 * @param is the <code>InputStream</code> to read from
		 * @param os the <code>OutputStream</code> to write to
		 * @throws IOException if any I/O error happens
		 */
		private static void streamCopy( InputStream is, OutputStream os ) throws IOException {
			byte[] buffer =
				new byte[8192];
			int len =
				0;
			while ( ( len = is.read( buffer, 0, buffer.length ) ) != -1 ) {
				os.write( buffer, 0, len );
			}// while
		}// streamCopy/2

		/**
		 * Constructs and returns an <code>OutputStream</code>
		 *
		 * @param request an <code>int</code> to generate file name
		 * @return an <code>OutputStream</code>
		 * @throws IOException if any I/O error happens
		 */
		private OutputStream getOutputStream( int request ) throws IOException {
			return new FileOutputStream( generateFile( request ) );
		}// getOutputStream/1

		/**
		 * Generates the output file for a request
		 *
		 * @param request an <code>int</code> to mark file
		 * @return a <code>File</code> to write to
		 */
		private File generateFile( int request ) {
			// Name format "HttpCache_Test_-<thread>-<index>.http", e.g.
			// "HttpCache_Test_-1-0.http".
			return new File( "HttpCache_Test_-" + this.thread + '-' + request + ".http" );
		}// generateFile/1

		/**
		 * Just pauses current thread <code>time</code> miliseconds
		 *
		 * @param time time to pause (msec.)
		 */
		private static void pause( int time ) {
			// Interruption is ignored; the worker simply starts early.
			try {
				Thread.sleep( time );
			} catch ( InterruptedException ie ) {
				//ignore
			}
		}// pause/1
	}// TestWorker
}// HttpCache_Test_

// END OF FILE
