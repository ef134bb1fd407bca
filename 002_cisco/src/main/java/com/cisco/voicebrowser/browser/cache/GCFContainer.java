package com.cisco.voicebrowser.browser.cache;

import com.cisco.util.VBLog;
import com.cisco.wf.cache.util.GarbageCollectedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Holds an open stream on a GarbageCollectedFile so that its reference
 * count can be released again when the container is closed
 */
public class GCFContainer
{
	private GarbageCollectedFile gcfFile;
	private InputStream inputStream;
	private VBLog log;
	/**
	 * Opening the stream here is what holds a reference on the file; closeContainer must be called
	 * once to release it.
	 */
	public GCFContainer( GarbageCollectedFile aGCFFile, VBLog aLog) throws IOException
	{
		gcfFile = null;
		inputStream = null;
		log = null;
		gcfFile = aGCFFile;
		log = aLog;
		inputStream = aGCFFile.getInputStream();
		if (log.isEnabled(VBLog.XDEBUG2))
			log.trace("GCFContainer Reference count after opening safe stream" + gcfFile.getReferenceCount());
	}

	public File getFile()
	{
		return gcfFile.getFile();
	}

// call this method to close the GCF container so the reference count can decrement
	public void closeContainer() throws IOException
	{
		inputStream.close();
		if (log.isEnabled(VBLog.XDEBUG2))
			log.trace("GCFContainer Reference count after closing safe stream" + gcfFile.getReferenceCount());
		// Runs only after the stream closed without error; if close throws, unlock is skipped and
		// the reference stays held.
		gcfFile.unlock();
	}
}
