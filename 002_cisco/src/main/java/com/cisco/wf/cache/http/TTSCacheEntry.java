/*
 * A cache entry that keeps synthesized audio in a temporary file instead of in memory, identified
 * by the SSML hash given to it. The constructor copies the bytes into a new file from the shared
 * temp-file factory and always closes the output stream; getFilePath and getSize then read that
 * file. Write failures are only logged, so when no file could be created, the path is null and the
 * size is 0.
 */
package com.cisco.wf.cache.http;

import com.cisco.wf.cache.AbstractCacheEntry;
import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.trace._Trace_;
import com.cisco.wf.cache.util.GarbageCollectedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class TTSCacheEntry extends AbstractCacheEntry implements Cachable
{
    private String hashedSSMLKey;
    private GarbageCollectedFile fcontent = null;

    /**
     * content must not be null: ByteArrayInputStream throws a NullPointerException on null, and
     * this code does not catch it.
     */
    public TTSCacheEntry(byte[] content, String hashedSSMLKey)
    {
        this.hashedSSMLKey = hashedSSMLKey;
        InputStream is = new ByteArrayInputStream(content);
        OutputStream os = null;
        try
        {
            // getWriteTarget sets fcontent as a side effect, so if it fails, fcontent can be null
            // or point to an empty file.
            os = getWriteTarget();
            doWrite(is, os);
        } 
        catch( IOException io )
        {
            logDebug("TTSCacheEntry: Exception on file write" + io.getMessage());
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch( IOException io )
                {
                    logDebug("TTSCacheEntry: Exception on file close" + io.getMessage());
                }
            }
        }
    }

    /**
     * Writes the data from is to os. Does not close either stream.
     * 
     * @param is
     * @param os
     * @throws IOException
     */
    private void doWrite(InputStream is, OutputStream os) throws IOException
    {
        int len;
        // Copies in chunks of 8192 bytes; for example, a 20000-byte clip takes reads of 8192, 8192
        // and 3616 bytes before read returns -1.
        byte[] buffer = new byte[8192];
        while ((len = is.read(buffer, 0, buffer.length)) != -1)
            os.write(buffer, 0, len);
    }
    
    public String getFilePath()
    {
        String filePath = null;
        if(fcontent != null && fcontent.getFile() != null)
        {
            filePath = fcontent.getFile().getPath();
        }
        return filePath;
    }
    
    private OutputStream getWriteTarget() throws IOException
    {
        // Each entry gets its own new temp file from the static factory in HttpResponse.
        fcontent = HttpResponse.gcff.createTempFile();
        this.fcontent.setCacheable(true);
        return fcontent.getOutputStream();
    }

    /* (non-Javadoc)
     * @see com.cisco.wf.cache.Cachable#getIdentifier()
     */
    public Object getIdentifier()
    {
        // This is the SSML hash, the same string TTSCache uses as the store key.
        return hashedSSMLKey;
    }

    /* (non-Javadoc)
     * @see com.cisco.wf.cache.Cachable#getSize()
     */
    public int getSize()
    {
        // Reports 0 when no file was created; otherwise the file's long length is narrowed to int.
        int contentLen = 0;
        if(fcontent != null && fcontent.getFile() != null)
            contentLen = (int)fcontent.getFile().length();
        return contentLen;
    }

    /* (non-Javadoc)
     * @see com.cisco.wf.cache.AbstractCacheEntry#accessed()
     */
    public void accessed()
    {
        super.accessed();
    }
    
    public void setCreatedTime()
    {
        // createdTime is inherited from AbstractCacheEntry; TTSCache.put sets it only after the
        // entry is stored.
        this.createdTime = (new Date()).getTime();
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TTSCacheEntry:");
        buffer.append(" createdTime=" + createdTime);
        buffer.append(" accessedTime=" +accessedTime);
        // The size is read again from the file on each call.
        buffer.append(" size=" + getSize());
        return buffer.toString();
    }
    
    private void logDebug(String msg)
    {
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug(msg);
        }
    }
}
