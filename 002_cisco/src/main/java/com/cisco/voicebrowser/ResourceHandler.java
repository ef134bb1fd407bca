package com.cisco.voicebrowser;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.util.VBUtils;

import java.io.File;

/**
 * Turns a ResourceElement into a URIRequest and fetches its content through the context's resource
 * map.
 */
public class ResourceHandler  {

    private ResourceElement element;
    private VBContext context;
    private VBLog log;

    /**
     * Escaped because String.split takes a regular expression, and a bare "?" is a quantifier
     * there.
     */
    private static final String PARM_SEPRATOR = "\\?";
    
    public ResourceHandler(VBContext context, ResourceElement element) {
        this.context = context;
        this.element = element;
        this.log = context.getVBLog();
    }

    /**
     * Throws error.badfetch when the resource map returns a document with no fetched file.
     */
    public File fetchResource(boolean enableCache) throws
            VBExecutionException {

        log.trace("Fetching document for data element from URL : " + element.getSrc());

	URIRequest request = buildResourceAddress();

	URIDocument doc = context.getResourceMap().getURIDocument(request,
                enableCache);

        File dataFile = doc.getFetchedFile();
        if(dataFile ==null) {
            log.trace("ERROR : Unable to retrieve content for data element");
            throw new VBEvent(
                    "Unable to retrieve content for data element",
                    "error.badfetch");
        }

        return dataFile;
    }
    
    /**
     * Order matters. Validation has to run while only one of src and srcexpr is set. setSrcUrl
     * then writes the evaluated srcexpr into src, and after that validation would reject the
     * element.
     */
    public URIRequest buildResourceAddress() throws VBExecutionException {

	// validate attributes, if there are valid attribute
	// in some scenarios, they are autocorrected
	element.validateResourceElement();

	// Determine the URL for getting the content
	setSrcUrl();

	return createUriRequest(element.getSrc());
    }

    private URIRequest createUriRequest(String uri) throws VBExecutionException {
	String parmStr = null;

	// Example: "a.jsp?x=1&y=2" gives src "a.jsp" and query "x=1&y=2". For "a.jsp?", the empty
	// query stays null.
	if(uri.contains("?")) {
            String [] pair = uri.split(PARM_SEPRATOR, 2);
            // The element's src is overwritten, so later reads of getSrc return the URL without
            // its query.
            element.setSrc(pair[0]);
            parmStr = pair.length > 1 && !pair[1].isEmpty() ? pair[1] : null;
        }

        // Now form the uri from URL and URL parameters
	URIRequest req = context.getBrowser().createRequest(context.getURI(),
                element.getSrc());

        VBUtils.addURLQueryParms(context, req, parmStr);

	// now add name - expression pair
        VBUtils.addURLParameters(context, req, element.getNamelist(),
                element.getEncType());

        req.setMethod(element.getMethod());

        req.setContentType(element.getEncType());

	String acceptType = element.getElemType().getAcceptType();
	// The Accept header is set only when the resource type defines one.
	if(acceptType != null ) {
	    req.setAcceptHeader(acceptType);
	}

        setFetchAttributes(req);

	return req;
    }

    private void setFetchAttributes(URIRequest request) {
        // Fetch timeout attribute
        long fetchtimeout = GotoRequest.getFetchTimeout(context, element.getFetchTimeout());
	request.setTimeout(fetchtimeout);

         //Set up fetchAudio mechanism for this URI
        FetchWithAudio fwa = null;
        String fetchaudio = element.getFetchAudio();
        // Absent from the element, fetchaudio is looked up from context. A lookup failure is only
        // logged.
        if ((fetchaudio == null) ||(fetchaudio.equals("") )) {
            try {
                // If there it's not defined as a property, then let's try with
                // VXML variable
                fetchaudio = FetchWithAudio.findFetchAudioURI(context, fetchaudio);
            } catch (VBExecutionException e) {
                log.trace("ERROR : fetch audio specified for data element");
            }


        }
        // With no fetch audio, a null FetchWithAudio is set on the request.
        if (fetchaudio != null) {
            // Need to set up a perfect FetchWithAudio object
            // Now let's see the other additional parameters
            long fetchaudiodelay = GotoRequest.getFetchAttr(context, "fetchaudiodelay", null);
            long fetchaudiominimum = GotoRequest.getFetchAttr(context, "fetchaudiominimum", null);

            fwa = new FetchWithAudio(context, fetchaudio, fetchtimeout, fetchaudiodelay, fetchaudiominimum);
        }

	// Set caching attr
        request.setFetchCachingAttr(context.getCachingAttr(element.getMaxAge(),
                element.getMaxStale(), element.getElemType().getTypeName()));

	// Now set the fetch
	request.setFetchWithAudio(fwa);
    }


    /**
     * src wins over srcexpr. A srcexpr that evaluates to null or "undefined" raises
     * error.semantic.
     */
    private void setSrcUrl() throws VBExecutionException {
        // If URL specified used that url
        String src = element.getSrc();

        if (src != null && !src.isEmpty()) {
            return;
        }
        // Evaluate the expr attributes and use the return value as source URL
        String expr = element.getSrcExpr();

        if(expr != null && !expr.isEmpty())  {
            String value = context.getScript().evalString(expr, -1);

            if(value == null || "undefined".equals(value)) {
                log.trace("ERROR : Unable to evaluate srcexpr for data element");
                throw new VBEvent("<data> invalid srcexpr attribute specified.",
                        "error.semantic");
            }

            element.setSrc(value);
            return;
        }
        log.trace("ERROR : Neither expr nor src specified for data element");
        throw new VBEvent("Neither expr nor src specified for data element",
                    "error.badfetch");
    }

}
