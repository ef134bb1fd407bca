/*
 * Checks that an SSML audio element can be played: it works out a base URL, resolves the element's
 * src against it, and tries to open that URL with an audio accept header. If there is no src or
 * the fetch fails, the element's own text is accepted instead, and only when that is empty is a
 * PromptException thrown. validate drives these steps in order, and the url field carries the base
 * URL into getAbsoluteUrl before being replaced by the resolved audio URL.
 */
package com.cisco.voicebrowser.util;

import com.cisco.prompt.PromptException;
import com.cisco.util.VBLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleAudioValidator {

    private static final String ATTR_SRC = "src";
    private Document ssmlDoc;
    private URL baseURl;
    private Element audio;
    private URL url = null;
    /**
     * Dereferenced without a null check throughout, so a non-null log is required.
     */
    private VBLog log;

    public SimpleAudioValidator(Document ssmlDoc, URL baseURI, Element audio, VBLog log) {
        this.ssmlDoc=ssmlDoc;
        this.baseURl=baseURI;
        this.audio=audio;
        this.log=log;
    }

    /**
     * Validate the audio prompt. If there is a valid URL to the
     * audio, this will attempt to GET the audio from the server.
     * If the audio is there, it will return without any errors.
     * If the server returns an error, the alternate text is checked.
     *
     * @throws PromptException if the prompt cannot be validated
     */
    public void validate()
            throws PromptException {


        // Without an SSML document there is no base to read, so validation fails at once.
        if (ssmlDoc == null)
            throw new PromptException("No Alt Text");

        url = getBaseURI();
        if (url != null) {
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("In NoText" +
                          " TTSPromptProviderImpl's resolve(): value of base uri is " + url.toExternalForm());
            }

        } else {
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("In NoText" +
                          " TTSPromptProviderImpl's resolve(): value of base uri is null");
            }
        }

        // get the real audio url off the src tag for validation.
        url = getAbsoluteUrl();

        //validate URL if it is present, else validate alt text
        validateUrl();

    }

    private void validateUrl()
            throws PromptException {
        try {

            // No usable src: pass or fail on the alternate text alone, and skip the success trace.
            if (url == null) {
                log.trace("Validate URL = " + url + ". FAILED. " +
                        "Checking alternate text");
                validateAlternateText(null);
                return;
            }


           // Opening the input stream performs the request; the stream is closed straight away, as
           // only reachability matters.
           URLConnection conn = url.openConnection();
           conn.setRequestProperty ("accept", "audio/*");
           InputStream is = conn.getInputStream();
           if (is != null) {
              is.close();
           }

        } catch (IOException e) {


            if (log.isDebugTraceEnabled()) {
                log.trace("Validate URL = " + url.toExternalForm() + ". FAILED. " +
                        "Checking alternate text" + e.getMessage());

            }
            // A failed fetch falls back to the alternate text; if that passes, the success trace
            // below is still written.
            validateAlternateText(url.toExternalForm());
        }

        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("Validated URL = " + url.toExternalForm() + ". SUCCESS");

    }

    private void validateAlternateText(String strUrl)
            throws  PromptException {
        //check for alternate text in src, if found pass validation
        String text = audio.getTextContent();
        // Any non-empty text passes, including text made only of whitespace.
        if (text != null && text.length() != 0)
            return;
        if (log.isDebugTraceEnabled()) {
            log.trace("Validate URL = " + strUrl + ". " +
                    "Alternate text not found. Audio Prompt Validation Failed");
        }
        throw new PromptException("Audio Prompt URL " + strUrl + " failed");
    }

    private URL getAbsoluteUrl(){
        String src;
        URL fullURL = null;
        try {
            src = audio.getAttribute(ATTR_SRC);
            // DOM getAttribute returns an empty string for a missing attribute, so both checks
            // mean there is no src.
            if (src == null || src.equals("")) {
                return fullURL;
            }
            if (url != null) {
                fullURL = new URL(url, src);
            } else {
                fullURL = new URL(src);
            }
        } catch (IOException e) {
            if (log.isDebugTraceEnabled()) {
                log.trace("Exception creating URL object" + e.getMessage());
            }
        }
        return fullURL;
    }

    private URL getBaseURI() {
        try {
            Element root = ssmlDoc.getDocumentElement();
            // A malformed xml:base on the root is logged and ignored; the constructor's base URI
            // is used whenever url is still null.
            if (root.hasAttribute("xml:base")) {
                String urlString = root.getAttribute("xml:base");
                url = new URL(urlString);
            }
        } catch (IOException e) {
            if (log.isDebugTraceEnabled()) {
                log.trace("SimpleAudioValidator.getBaseURI(): " +
                          "Exception getting base uri from xml:base" + e.getMessage());
            }
            if (log.isEnabled(VBLog.XDEBUG5)) {
                log.trace("SimpleAudioValidator.getBaseURI():" +
                    " Exception getting base uri from xml:base", e);
            }
        }
        if (url == null)
            url = baseURl;
        return url;
    }
}
