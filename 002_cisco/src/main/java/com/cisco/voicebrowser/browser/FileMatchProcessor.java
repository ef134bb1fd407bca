/*
 * Scans a buffered file byte by byte for a boundary string, tracking how many leading boundary
 * bytes the latest input matches. open and setBoundary must both run before readAndMatch, and
 * close releases the stream.
 */
package com.cisco.voicebrowser.browser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class FileMatchProcessor
{
    BufferedInputStream in = null;

    String boundary = null;
    int bBytesLen = 0;  // Boundary Length
    byte[] boundaryBytes = null;

    public FileMatchProcessor()
    {
    }

    public FileMatchProcessor(String boundary)
    {
	setBoundary(boundary);
    }

    public FileMatchProcessor(File browseFile, String boundary) throws IOException
    {
	open(browseFile);
	setBoundary(boundary);
    }

    public void close() throws IOException
    {
	if ( in != null ) in.close();
    }

    public void open(File bFile) throws FileNotFoundException
    {
	in = new BufferedInputStream(new FileInputStream(bFile));
    }

    public final void setBoundary(String b)
    {
	boundary = b;
	// Bytes come from the platform default charset, and the cached length marks when a match is
	// complete.
	boundaryBytes = boundary.getBytes();
	bBytesLen = boundaryBytes.length;
    }

    public String getBoundary()
    {
	return boundary;
    }

    public void readAndMatch() throws IOException
    {
	int ch;
	int j = 0;
	while ( (ch = in.read()) >= 0 )
	{
	    if ( ch == boundaryBytes[j] )
	    {
		j++;
		// On a full match the boundary gains a trailing '*' while j keeps the old length, so the
		// next byte is compared against the new '*'.
		if ( j == bBytesLen ) setBoundary(boundary + '*');
	    }
	    else
	    {
		j = fallback(j, ch);
	    }
	}
    }

    // Length of the longest prefix of the boundary that ends the matched bytes followed by ch.
    private int fallback(int j, int ch)
    {
	for ( int k = j; k > 0; k-- )
	{
	    if ( boundaryBytes[k - 1] != ch ) continue;
	    // s is where the k-1 bytes before ch start within the matched prefix; e.g. boundary
	    // "abab", j=3, ch 'a' fails at k=3 and returns 1.
	    int s = j + 1 - k;
	    boolean ok = true;
	    for ( int i = 0; i < k - 1 && ok; i++ ) ok = boundaryBytes[s + i] == boundaryBytes[i];
	    if ( ok ) return k;
	}
	return 0;
    }

}
