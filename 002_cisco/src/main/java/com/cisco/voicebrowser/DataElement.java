/*
 * Keeps a <data> DOM element together with its attributes, copied as strings when constructed.
 * validateDataElement checks that exactly one source attribute is set and normalises method,
 * encoding type and fetch hint, while DataElementHandler reads the getters and overwrites src with
 * an evaluated source expression.
 */
package com.cisco.voicebrowser;

import org.w3c.dom.Element;

/*
 * This class represents a <data> element.
 */
public class DataElement implements VoiceBrowserConsts
{
   /**
    * Kept so the resource fetch can be given the originating element.
    */
   private Element xmlElement;

   private String name;
   private String src;
   private String srcExpr;
   private String fetchAudio;
   private String fetchInt;
   private String fetchTimeout;
   private String maxAge;
   private String maxStale;
   private String method;
   private String encType;
   private String namelist;

   /**
    * Lowercase method values that validateDataElement accepts unchanged.
    */
   public static final String GET = "get";
   public static final String POST = "post";
   public static final String PREFETCH = "prefetch";
  
   public static final String ENCTYPE_APP = "application/x-www-formurlencoded";
   public static final String ENCTYPE_APP_FORMURL = "application/x-www-form-urlencoded";
   public static final String ENCTYPE_MULTIPART = "multipart/form-data";
   

   /**
    * DOM getAttribute returns an empty string, not null, for an absent attribute, so every field
    * starts non-null and the isEmpty checks in validateDataElement rely on that.
    */
   public DataElement( Element element )
   {
      xmlElement = element;
      name = element.getAttribute( "name" );
      src = element.getAttribute( "src" );
      srcExpr =  element.getAttribute( "srcexpr" );
      fetchAudio = element.getAttribute( "fetchaudio" );
      fetchInt = element.getAttribute( "fetchhint" );
      fetchTimeout = element.getAttribute( "fetchtimeout" );
      maxAge = element.getAttribute( "maxage" );
      maxStale = element.getAttribute( "maxstale" );

      method = element.getAttribute( "method" );
      encType =  element.getAttribute( "enctype" );
      namelist =  element.getAttribute( "namelist" );
   }

   public Element getXmlElement()
   {
      return this.xmlElement;
   }
   
   public String getName()
   {
      return name;
   }

   public String getSrc()
   {
      return src;
   }

   /**
    * Only setter; the handler stores the result of evaluating srcexpr here before fetching.
    */
   public void setSrc( String src )
   {
      this.src = src;
   }

   public String getSrcExpr()
   {
      return srcExpr;
   }

   public String getFetchAudio()
   {
      return fetchAudio;
   }

   public String getFetchInt()
   {
      return fetchInt;
   }

   public String getFetchTimeout()
   {
      return fetchTimeout;
   }
   
   public String getMaxAge()
   {
      return maxAge;
   }
   
   public String getMaxStale()
   {
      return maxStale;
   }
   
   public String getMethod()
   {
      return method;
   }

   public String getEncType()
   {
      return encType;
   }

   public String getNamelist()
   {
      return namelist;
   }

   /*
    * Checks the attributes and fills in defaults for method, enctype and fetchhint.
    */
   public boolean validateDataElement() throws VBEvent
   {

      // Exactly one of src and srcexpr must be non-empty: both empty fails here, both set fails
      // below, each with error.badfetch.
      if ( ( srcExpr.isEmpty() ) && ( src.isEmpty() ) )
      {
         throw new VBEvent( "Either 'srcExpr' or 'src' attribute should be specified for audio element",
               "error.badfetch" );
      }

      if ( ( !srcExpr.isEmpty() ) && ( !src.isEmpty() ) )
      {
         throw new VBEvent( "Both srcExpr and src specified for audio element",
               "error.badfetch" );
      }

      // Comparison is case-sensitive against lowercase values, so "post" is kept while "POST" or
      // "put" becomes "GET", and an absent method also becomes "GET".
      if ( ( !method.equals( GET ) ) && ( !method.equals( POST ) ) )
      {
         method = "GET"; //Default
      }

      // Taken together, these two checks leave encType as either the form-urlencoded value or the
      // multipart value. Anything else, including an empty value, ends as form-urlencoded.
      if ( ( !"application/x-www-formurlencoded".equals( encType ) ) && ( !"multipart/form-data".equals( encType ) ) )
      {
         encType = "application/x-www-form-urlencoded"; //Default
      }

      if ( ( !"application/x-www-form-urlencoded".equals( encType ) ) && ( !"multipart/form-data".equals( encType ) ) )
      {
         encType = "application/x-www-form-urlencoded"; //Default
      }

      // An absent fetchhint attribute yields an empty string here, so it becomes "prefetch"; any
      // other value is kept unchanged.
      if ( fetchInt.isEmpty() )
      {
         fetchInt = PREFETCH;// Default
      }
      // Never returns false; failure is reported only by the thrown VBEvent.
      return true;
   }
   
   /**
    * Prints all eleven attribute values, one per line, without the element itself.
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer();
      
      result.append( "\n Name::: " + name );
      result.append( "\n Src::: " + src );
      result.append( "\n SrcExpr::: " + srcExpr );
      result.append( "\n FetchAudio::: " + fetchAudio );
      result.append( "\n FetchInt::: " + fetchInt );
      result.append( "\n FetchTimeout::: " + fetchTimeout );
      result.append( "\n MaxAge::: " + maxAge );
      result.append( "\n MaxStale::: " + maxStale );
      result.append( "\n Method::: " + method );
      result.append( "\n EncType::: " + encType );
      result.append( "\n Namelist::: " + namelist );
      
      return result.toString();
   }
}
