package com.cisco.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 *
 * Wraps an OutputStream to allow logging.  The ouputStream contents is not altered.
 * The Output stream content is logged to the VBLog.trace() when the stream is 
 * closed.  Note that data is copied in memory (in a ByteArrayOutputStream), so this
 * should not be used in production.
 */



public class LoggingOutputStream extends OutputStream 
{
   private final VBLog log;
   private final ByteArrayOutputStream baos;
   private final OutputStream out;
   private final String prefix;

   // don't allow default constructor
   private LoggingOutputStream() 
   {
      super();
      log = null;
      out = null;
      prefix = null;
      baos = null;
   }
   
   
   /*
    * Constructor.
    * 
    * @param out    The OutputStream to wrap.
    * @param log    The VBLog to send the logging message
    * @param prefix A prefix for the logging message
    */ 
   public LoggingOutputStream(OutputStream out, VBLog log, String prefix) throws IOException 
   {
      this.log = log;
      this.out = out;
      this.prefix = prefix;
      baos = new ByteArrayOutputStream();
   }

   /**
    * OutputStream's default bulk write calls this method once per byte, so all written data is
    * captured here.
    */
   @Override
   public void write(int b) throws IOException 
   {
      // The wrapped stream is written first, so a byte whose write throws is not recorded.
      out.write(b);
      baos.write(b);
   }

   @Override
   public void flush() throws IOException 
   {
      // Flushing only forwards. Captured bytes reach the log at close, never on flush.
      out.flush();
   }

   @Override
   public void close() throws IOException 
   {
      // If closing the wrapped stream throws, nothing is logged.
      out.close();
      baos.close();

      // log a message...
      log.trace(prefix + "\r\n" + baos);
   }

}
