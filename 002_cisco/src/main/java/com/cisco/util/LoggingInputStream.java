package com.cisco.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 *
 * Wraps an InputStream to allow logging.  The InputStream contents is not altered.
 * The stream content is logged to the VBLog.trace() when the stream is 
 * closed.  Note that data is copied in memory (in a ByteArrayOutputStream), so this
 * should not be used in production.
 */

public class LoggingInputStream extends InputStream 
{
   private final VBLog log;
   private final ByteArrayOutputStream baos;
   private final InputStream in;
   private final String prefix;
   
   // don't allow default constructor
   private LoggingInputStream() 
   {
      super();
      log = null;
      in = null;
      prefix = null;
      baos = null;
   }
   
   
   /*
    * Constructor.
    * 
    * @param in     The InputStream to wrap.
    * @param log    The VBLog to send the logging message
    * @param prefix A prefix for the logging message
    */ 
   public LoggingInputStream(InputStream in, VBLog log, String prefix) throws IOException 
   {
      this.log = log;
      this.in = in;
      this.prefix = prefix;
      
      // allocate the in memory logging buffer using the byte count available from the wrapped stream
      baos = new ByteArrayOutputStream(this.in.available());
   }

   @Override
   public int read() throws IOException {
      // Only the single-byte read is overridden. InputStream's default bulk read calls this
      // method, so every byte the caller receives also lands in the log buffer.
      int b = in.read();
      // -1 marks end of stream and is not a data byte, so it is not recorded.
      if (b != -1) {
         baos.write(b);
      }
      return b;
   }

   @Override
   public int available() throws IOException {
      return in.available();
   }

   @Override
   public void close() throws IOException {
      // Only bytes actually read are logged, not any unread remainder. If closing the wrapped
      // stream throws, nothing is logged. The buffer is turned into text with the platform default
      // charset.
      in.close();
      baos.close();
      
      // log a message...
      log.trace(prefix + "\r\n" + baos);
   }
}
