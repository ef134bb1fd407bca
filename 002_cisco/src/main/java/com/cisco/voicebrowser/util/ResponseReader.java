package com.cisco.voicebrowser.util;

import com.cisco.wf.cache.trace._Trace_;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResponseReader
   {


    /**
     * Stays -1 unless a constructor sets it.
     */
    private int responseCode = -1;
    private String responseMessage = null;

    ByteArrayOutputStream outputStream;

    private URL url = null;

    protected static final long EXPIRES_EMPTY_NUM = -100000000;

    /**
     * With this constructor outputStream stays null, so getContent returns an empty array.
     */
    ResponseReader(URL url, int rCode )
    {
        this.url = url;
        responseCode = rCode;
        outputStream = null;
    }

    /**
     * This reads the connection data to the ByteArrayOutputStream
     * stream.
     *
     * @param huc GET on a the Url in the connection
     */
    ResponseReader(HttpURLConnection huc)
    throws IOException
    {

      if (_Trace_.isDebugEnabled())
      {
        _Trace_.debug("ResponseReader "+this.hashCode() +".init("+ huc.getURL() +") ENTER");
      }

      // Content is read before the code and message. If getInputStream throws, for example on an
      // error status, the constructor fails and the code is never recorded.
      readContent(huc);

      url = huc.getURL();
      responseCode = huc.getResponseCode();
      responseMessage = huc.getResponseMessage();

      if (_Trace_.isDebugEnabled())
      {
        _Trace_.debug("ResponseReader "+this.hashCode() +".init() EXIT");
      }
    }

    protected void readContent(HttpURLConnection huc)
    throws IOException
    {
      if (_Trace_.isDebugEnabled())
      {
        _Trace_.debug("ResponseReader "+this.hashCode() +".readContent() ENTER");
      }
        InputStream is = null;
        try {

            /*
             * Calling huc.getInputStream() will result in getting
             * FileNotFoundException if the file is not found or
             * UnknownServiceException if the server does not support
             * a "GET" method.  Those IOExceptions are not handled
             * here and are passed on to the caller.
             */
            is = new BufferedInputStream(huc.getInputStream());

            // Assigned only after getInputStream succeeds. If that call throws, outputStream stays
            // null.
            outputStream = new ByteArrayOutputStream();
            readMethodStandard(is);

        }
        finally
        {
            if(is != null)
            {
                is.close();
            }
            // Closing a ByteArrayOutputStream has no effect; toByteArray still works afterwards.
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
          if (_Trace_.isDebugEnabled())
          {
        	_Trace_.debug("ResponseReader "+this.hashCode()
        	+"readContent() EXIT");
          }

    }


   /**
     * We read the the input to byte format and put them into a byteArray
     */
    private int readMethodStandard(InputStream is)
    throws IOException
    {
        // Read the whole input into a memory buffer.

        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until end of stream and keeps the whole body in memory.
        // Returns the total number of bytes read.
        int len = 0;
        int readAmount = 0;
        while ((len = is.read(buffer, 0, buffer.length)) != -1)
        {
            outputStream.write(buffer, 0, len);
            readAmount+=len;
        }
        return readAmount;

    }

    public int getResposeCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    /**
     * Return the byte array of the content
     * @return content of the read
     */
    public byte[] getContent()
    {
        // Null when built from a URL and code, or when reading failed before the buffer was
        // created.
        if(outputStream != null)
        {
            return outputStream.toByteArray();
        }
        // return an empty array when if there is no content
        return new byte[]{};
    }

    public URL getUrl()
    {
        return url;
    }
}
