/*
 * Turns VoiceXML goto, choice, link and submit elements into transitions that are signalled by
 * throwing an event at the end of every handler path instead of returning. A jump to a form item
 * throws GotoItemEvent. A jump to a dialog in the current document throws GotoDialogEvent,
 * carrying the document found by VxmlDocument.gotoDialog. A fetch throws GotoDocumentEvent,
 * carrying a new VxmlDocument built from a configured URIRequest. init must be called after
 * construction so that log is set before any handler traces. Timeouts come from getFetchAttr, and
 * queued prompts are played and cleared before a fetch that has fetch audio.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.script.FieldVar;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.RecordVar;
import com.cisco.voicebrowser.script.SubdialogVar;
import com.cisco.voicebrowser.script.TransferVar;
import com.cisco.voicebrowser.util.VBUtils;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class GotoRequest implements VoiceBrowserConsts {
    /* can add to VoiceBrowserConsts */
    private static final String FLASH_URI = "flash:";
    /**
     * FLASH_URI_FS is tested before FLASH_URI, so "flash:/a.vxml" becomes
     * "crtp:/SDocuments/a.vxml" and not "crtp:/SDocuments//a.vxml".
     */
    private static final String FLASH_URI_FS = "flash:/";
    private static final String SYSTEM_DOCUMENTS = "crtp:/SDocuments/";

    /**
     * Shared by every handler; the script, form, browser and dialog services are all reached
     * through it.
     */
    protected VBContext ctx;
    protected VBLog log;

    private static final String EQUAL = "=";
    private static final String AMPERSAND = "&";

    public GotoRequest(VBContext ctx) {
        this.ctx = ctx;
    }

    public void init() {
        // log stays null until this runs, and every handler dereferences it.
        log = ctx.getVBLog();
    }

    /**
     * next and expr take priority; nextitem and expritem are consulted only when both are absent
     * (DOM getAttribute yields an empty string for a missing attribute). nextitem wins over
     * expritem, and expritem is evaluated only when nextitem is empty.
     */
    public void handleGotoElement(Element em) throws VBExecutionException {
        String next, expr;
        next = em.getAttribute("next");
        expr = em.getAttribute("expr");
        String nextitem, expritem;
        nextitem = em.getAttribute("nextitem");
        expritem = em.getAttribute("expritem");
        if ((next.length() <= 0) && (expr.length() <= 0)) {
            if (nextitem.length() <= 0 && expritem.length() > 0)
                nextitem = ctx.getScript().evalString(expritem, -1);
            if (nextitem.length() <= 0) {
                throw new VBEvent("No destination specified by next, expr, nextitem or expritem attributes.",
                                  "error.semantic");
            }
            // Only the item is set, so the address reports isItem and prints as "[item=...]".
            InvokeAddress addr = new InvokeAddress(null, null, nextitem);
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("<goto> destination: " + addr);
            }
            throw new GotoItemEvent(addr);
        } else
            nextAttrsTransit(em);
    }

    public void handleChoiceTransit(Element em)
        throws VBExecutionException {
        nextAttrsTransit(em);
    }

    public void handleLinkTransit(Element em)
        throws VBExecutionException {
        nextAttrsTransit(em);
    }

    /**
     * Fetch audio is resolved and queued prompts are played before the destination is checked. As
     * a result, prompts still play when next and expr turn out empty and error.semantic is thrown.
     * next beats expr, and expr is evaluated only when next is empty.
     */
    public void nextAttrsTransit(Element em) throws VBExecutionException {
        String fetchtimeout, fetchaudio, maxage, maxstale;
        fetchtimeout = em.getAttribute("fetchtimeout");
        fetchaudio = FetchWithAudio.findFetchAudioURI(ctx, em.getAttribute("fetchaudio"));
        playQueuedPrompt(fetchaudio);
        maxage = em.getAttribute("maxage");
        maxstale = em.getAttribute("maxstale");
        String next, expr;
        next = em.getAttribute("next");
        expr = em.getAttribute("expr");
        if (next.length() <= 0 && expr.length() > 0)
            next = ctx.getScript().evalString(expr, -1);
        if (next.length() <= 0) {
            throw new VBEvent("No destination specified by next or expr attributes.", "error.semantic");
        }
        // A bare fragment such as "#main" is a dialog jump in the current document and calls
        // gotoDialog("main"). "other.vxml#main" goes down the fetch path instead.
        if (next.startsWith("#")) {
            String dialog;
            dialog = next.substring(1);
            gotoDialog(dialog);
        } else {
            // flash: URIs are mapped onto the system documents store
            if (next.startsWith(FLASH_URI_FS)) {
                next = next.replace(FLASH_URI_FS, SYSTEM_DOCUMENTS);
            } else if (next.startsWith(FLASH_URI)) {
                next = next.replace(FLASH_URI, SYSTEM_DOCUMENTS);
            }
            // An empty fetchtimeout attribute makes getFetchAttr read the context's fetchtimeout
            // property.
            long _fetchtimeout = getFetchAttr(ctx, "fetchtimeout", fetchtimeout);
            FetchWithAudio fwa = null;
            // Without a resolved fetch audio URI, fwa stays null and is passed on as null.
            if (fetchaudio != null) {
                long _fetchaudiodelay, _fetchaudiominimum;

                // Passing null forces both values to come from the context properties, because
                // elements here carry no such attributes.
                _fetchaudiodelay = getFetchAttr(ctx, "fetchaudiodelay", null);
                _fetchaudiominimum = getFetchAttr(ctx, "fetchaudiominimum", null);
                fwa = new FetchWithAudio(ctx, fetchaudio, _fetchtimeout, _fetchaudiodelay, _fetchaudiominimum);
            }
            gotoDocument(next, _fetchtimeout, fwa, ctx.getCachingAttr(
                                           maxage, maxstale, ""));
        }
    }

    public void transitTo(URL uri, String dialog) throws VBExecutionException {
        if (uri.toString().equals(ctx.getVxmlDocument().getURI().toString())) {
            gotoDialog(dialog);
        } else {
            String next = uri.toString();
            if (dialog != null && dialog.length() > 0) {
                next += "#" + dialog;
            }
            long _fetchtimeout = getFetchAttr(ctx, "fetchtimeout", "");
            gotoDocument(next, _fetchtimeout, null, null);
        }
    }

    private void gotoDialog(String dialog) throws VBExecutionException {
        InvokeAddress addr = new InvokeAddress(null, dialog, null);
        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("<goto> destination: " + addr);
        VxmlDocument doc;
        doc = ctx.getVxmlDocument();

        // The document to continue with is the one returned by gotoDialog, not necessarily the
        // current one.
        doc = doc.gotoDialog(addr);
        throw new GotoDialogEvent(doc);
    }

    private void gotoDocument(String next, long fetchtimeout,
                              FetchWithAudio fwa, Hashtable ht) throws VBExecutionException {
        URIRequest req;
        // The current document's URI is handed to createRequest together with next.
        req = ctx.getBrowser().createRequest(ctx.getURI(), next);
        req.setTimeout(fetchtimeout);
        req.setFetchWithAudio(fwa);
        req.setFetchCachingAttr(ht);

        InvokeAddress addr = new InvokeAddress(req, null, null);

        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("<goto> destination: " + addr);

        VxmlDocument doc = new VxmlDocument(ctx, addr);
        // The event is tagged "goto" and keeps the destination string after any flash: mapping.
        throw new GotoDocumentEvent(doc, "goto", next);
    }

    /**
     * Inside a catch element, or with no parent, fetchtimeout and fetchaudio stay null. The
     * timeout then comes from the property, and playQueuedPrompt returns at once. getAttributeNode
     * separates an absent namelist from an empty one. Absent submits every form variable; present
     * but empty submits none.
     */
    public void handleSubmitElement(Element parentNode, Element em)
        throws VBExecutionException {
        String fetchtimeout = null, fetchaudio = null;
        if (parentNode != null && !parentNode.getNodeName().equals("catch")) {
            fetchtimeout = em.getAttribute("fetchtimeout");
            fetchaudio = FetchWithAudio.findFetchAudioURI(ctx, em.getAttribute("fetchaudio"));
        }
        playQueuedPrompt(fetchaudio);
        String next, expr, namelist;
        Attr namelistNode;
        next = em.getAttribute("next");
        expr = em.getAttribute("expr");
        namelistNode = em.getAttributeNode("namelist");
        namelist = em.getAttribute("namelist");
        String method, enctype;
        method = em.getAttribute("method");
        enctype = em.getAttribute("enctype");
        String maxage, maxstale;
        maxage = em.getAttribute("maxage");
        maxstale = em.getAttribute("maxstale");

        String dest = "";

        // next beats expr; an expr that evaluates to an empty string is an error of its own.
        if (next.length() > 0) {
            dest = next;
        } else if (expr.length() > 0) {
            dest = ctx.getScript().evalString(expr, -1);
            if (dest.length() <= 0) {
                throw new VBExecutionException("<submit> Invalid evaluation result: " + expr);
            }
        }

        if (dest.length() <= 0) {
            throw new VBExecutionException("<submit> No destination defined.");
        }

        String realDest = null;
        String params = null;
        int index = dest.indexOf('?');
        // HTTP GET method parameters can be passed in through
        // the URL specified by attribute "next" or "expr".
        //
        if ((index >= 1) && (dest.indexOf('=', index) >= 0)) {
            realDest = dest.substring(0, index);
            params = dest.substring(index + 1);
        }

        if (realDest != null)
            dest = realDest;

        // Now create an URIRequest object
        //
        URIRequest req;
        req = ctx.getBrowser().createRequest(ctx.getURI(), dest);
        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("GotoRequest.handleSubmitElement():  goto req=" + req);

        // Any method other than get or post, including an empty one, leaves the request's method
        // unset here.
        if (method.equalsIgnoreCase("get")) {
            req.setMethod("GET");
        } else if (method.equalsIgnoreCase("post")) {
            if (log.isEnabled(VBLog.XDEBUG1))
                log.trace("GotoRequest.handleSubmitElement():  req's method=post");
            req.setMethod("POST");
        }

        if (enctype.length() > 0) {
            // The misspelled enctype is rewritten to the standard form-urlencoded type before
            // being set.
            if (enctype.equals("application/x-www-formurlencoded")) {
                enctype = "application/x-www-form-urlencoded";
            }
            req.setContentType(enctype);
        }

        // HTTP GET method parameters can be passed in through
        // the URL specified by attribute "next" or "expr".
        // They will be stored in variable "params" and are
        // processed here.
        // Parameters are separated by "&"
        //
        if (params != null && params.length() >= 1) {

            if (log.isEnabled(VBLog.XDEBUG1))
                log.trace("GotoRequest.handleSubmitElement():  req's params="
                         + params);
            java.util.StringTokenizer st = new java.util.StringTokenizer(params,
                                                                         AMPERSAND);
            // Pairs without '=' or with an empty name or value are skipped: "a=1&b=&c" adds only
            // a=1. The value keeps any later '=', so "k=x=y" adds k with "x=y".
            while (st.hasMoreTokens()) {
                String aPair = st.nextToken();
                // Extract one pair (parameter name and value)
                int equalSign = aPair.indexOf('=');
                if (equalSign < 0)
                    continue;
                String name = aPair.substring(0, equalSign);
                String value = aPair.substring(equalSign + 1);
                if (name.length() >= 1 && value.length() >= 1) {
                    req.addParameter(name, value);
                }
            }
        }
        FormContext form = ctx.getForm();
        if (namelistNode == null) {
            Enumeration vars = form.getFormVars().elements();
            while (vars.hasMoreElements()) {
                FormVar fv = (FormVar) vars.nextElement();
                addFormParameter(req, form, fv);
            }
        } else {
            // Names are split on spaces. A name that is neither a form variable nor a defined
            // script variable is dropped without error.
            StringTokenizer stok = new StringTokenizer(namelist, " ");
            while (stok.hasMoreTokens()) {
                String name = stok.nextToken();
                FormVar fv = form.tryGetFormVar(name);
                if (fv != null) {
                    addFormParameter(req, form, fv);
                } else if (ctx.getScript().isVarDefined(name)) {
                    String value = ctx.getScript().evalString(name, -1);
                    // Script variables go through VBUtils.addFileParamInHttpReq with the enctype
                    // and are then also added as a plain parameter.
                    VBUtils.addFileParamInHttpReq(req,name,value,enctype);
                    req.addParameter(name, value);
                }
            }
        }

        // A null fetchtimeout (the catch case) falls back to the property.
        long _fetchtimeout = getFetchAttr(ctx, "fetchtimeout", fetchtimeout);
        req.setTimeout(_fetchtimeout);

        FetchWithAudio fwa = null;

        if (fetchaudio != null) {
            long _fetchaudiodelay, _fetchaudiominimum;

            _fetchaudiodelay = getFetchAttr(ctx, "fetchaudiodelay", null);
            _fetchaudiominimum = getFetchAttr(ctx, "fetchaudiominimum", null);
            fwa = new FetchWithAudio(ctx, fetchaudio, _fetchtimeout, _fetchaudiodelay, _fetchaudiominimum);
        }

        req.setFetchWithAudio(fwa);
        req.setFetchCachingAttr(ctx.getCachingAttr(maxage, maxstale, ""));

        InvokeAddress addr = new InvokeAddress(req, null, null);

        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("<submit> destination: " + addr);

        VxmlDocument doc = new VxmlDocument(ctx, addr);
        // Tagged "submit"; dest no longer contains the query string split off above.
        throw new GotoDocumentEvent(doc, "submit", dest);
    }

    /**
     * Does nothing without fetch audio, a context or a dialog services adapter. The finally block
     * clears the prompt queue whether play succeeds or fails, so the same prompts are not played
     * again later. An ApplicationException that handleApplicationException does not convert is
     * logged and swallowed, and the transition goes on.
     */
    private void playQueuedPrompt(String fetchaudio) throws VBEvent {
        if (fetchaudio == null)
            return;
        if (ctx == null)
            return;

        DialogServicesAdapter dialogServicesAdapter = ctx.getDialogServicesAdapter();
        if (dialogServicesAdapter == null)
            return;
        try {
            VBDialogParameters params = ctx.getStdParameters();
            dialogServicesAdapter.play(params);
        } catch (ApplicationException e) {
            log.trace(e.getMessage(), e);
            handleApplicationException(e);
        } catch (DialogServicesException e) {
            log.trace(e.getMessage(), e);
            throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup");
        } finally {
            dialogServicesAdapter.clearPrompts();
        }
    }

    /**
     * An inactive contact always becomes a hangup event. Otherwise, an interruptible context has
     * its interruption cleared and its flag reset before the hangup event. In every other case the
     * method returns normally.
     */
    private void handleApplicationException(ApplicationException ae) throws VBEvent {
        if (ae instanceof ContactInactiveException) {
            throw new VBEvent("ContactInactiveException in fetchaudio ()",
                                             "connection.disconnect.hangup");
        } else if (ctx.isInterruptible()) {
            ctx.getDialogServicesAdapter().clearInterruption();
            ctx.setInterruptible(false);
            throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup");
        }
    }

    /*
     * Adds an individual form variable to the request object for <submit>.
     * Constructs the parameter names and values sent to the web server
     * according to the kind of form variable.
     */
    private void addFormParameter(URIRequest req,FormContext form,FormVar fv) throws VBExecutionException{
        // FieldVar values go through getFieldValues. A RecordVar with no audio document adds
        // nothing. SubdialogVar entries are sent as "name.id", so subdialog "sd" with result "x"
        // sends "sd.x". A TransferVar sends its own value under its name, plus each entry under
        // its shadow name as a prefix. Other FormVar kinds add nothing.
        String name = fv.getName();
        String value = null;
        if (fv instanceof FieldVar) {
            value = form.getVarStringValue(name);
            getFieldValues(req,name,value);
        } else if (fv instanceof RecordVar) {
            RecordVar rv = (RecordVar) fv;
            // rv is empty
            if (rv.getFileAudioDocument() == null)
               return;
            req.addFileParameter(name, rv.getFileAudioDocument().getFile());

        } else if (fv instanceof SubdialogVar) {
            SubdialogVar sv = (SubdialogVar) fv;
            Object[] objarrIDs = sv.getIds();
            for (Object object : objarrIDs) {
                String varname = object.toString();
                String varvalue = sv.get(varname).toString();
                req.addParameter(name+"."+varname, varvalue);
            }
        } else if (fv instanceof TransferVar) {
            TransferVar tv = (TransferVar) fv;
            String shadowName = tv.getShadowName();
            req.addParameter(name, tv.getValue());

            Object[] objarrIDs = tv.getIds();
            for (Object object : objarrIDs) {
                String varname = object.toString();
                String varvalue = tv.get(varname).toString();
                req.addParameter(shadowName + "." + varname, varvalue);
            }
        }
    } 
    /**
     * This function is used to get multiple input data of single fieldvar in the format NAME-VALUE.
     */
    private void getFieldValues(URIRequest req, String name, String values) {
        // Returns silently on any null argument.
        if(null == values || null == req || null == name) {
            return;
        }
        String[] strs = values.split("&");
        // With no '&', the whole value is sent under the field name, even if it contains '=', so
        // "5551234" sends name=5551234.
        if(strs.length == 1) {
            req.addParameter(name, values);
            return;
        }
        // Otherwise each "key=value" piece is sent under its own key, and the field name is not
        // used. "a=1&b=2" sends a=1 and b=2, while pieces like "b" or "b=" split into one part and
        // are dropped.
        for(String str : strs) {
            String[] data = str.split("=");
            if(data.length == 2) {
                String key = data[0];
                String value = data[1];
                if((key == null || key.isEmpty()) || value == null) {
                    continue;
                }
                req.addParameter(key, value);
            }
        }
    }    

    /**
     * Shorthand for getFetchAttr with the fetchtimeout property name.
     */
    public static long getFetchTimeout(VBContext ctx, String attr) {
        return getFetchAttr(ctx, "fetchtimeout", attr);
    }

    /**
     * A null or empty value is replaced by the context property called name and parsed as a CSS2
     * time. If parsing throws NumberFormatException, the failure is logged and the default
     * property is parsed with 0.0 as fallback. The cast to long drops any fractional part, so 2.9
     * becomes 2.
     */
    public static long getFetchAttr(VBContext ctx, String name, String value) {
        double time = 0;
        if (value == null || value.length() <= 0)
            value = ctx.getProperty(name);
        try {
            time = VBUtils.parseCSS2Time(value);
        } catch (NumberFormatException e) {
            String defValue = ctx.getDefaultProperty(name);
            ctx.getVBLog().trace("Invalid attribute " + name + "=" + value +
                                 ", using default=" + defValue);
            time = VBUtils.parseCSS2Time(defValue, 0.0);
        }
        return (long) time;
    }
}
