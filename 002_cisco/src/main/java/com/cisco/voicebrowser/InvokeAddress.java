/*
 * Holds a transition target as a document request, a dialog name or a form item name, each tested
 * by a null check. GotoRequest sets exactly one of the three for each address it builds.
 */
package com.cisco.voicebrowser;

import com.cisco.voicebrowser.browser.URIRequest;

import java.net.URL;

public class InvokeAddress {
    private String item;
    private String dialog;
    private URIRequest req;

    public InvokeAddress(URIRequest req, String dialog, String item) {
        this.req = req;
        this.dialog = dialog;
        this.item = item;
    }

    public boolean isItem() {
        return item != null;
    }

    public String getItem() {
        return item;
    }

    public boolean isDialog() {
        return dialog != null;
    }

    public String getDialog() {
        return dialog;
    }

    public boolean isDoc() {
        return req != null;
    }

    public URIRequest getReq() {
        return req;
    }

    /**
     * The dialog name comes first; otherwise the fragment is taken from the request URI, and a
     * missing or empty fragment yields null.
     */
    public String getFragment() {
        if (dialog != null)
            return getDialog();
        if (req == null)
            return null;
        URL uri = req.getURI();

        if (uri == null)
            return null;

        String ref = uri.getRef();
        if (ref == null || ref.length() <= 0)
            return null;
        return ref;
    }

    @Override
    public String toString() {
        // When more than one part is set, the item is shown first, then the dialog, then the
        // request with its fragment.
        if (isItem()) return "[item=" + getItem() + "]";
        if (isDialog()) return "[dialog=" + getDialog() + "]";
        return "[URI=" + getReq() + " fragment=" + getFragment() + "]";
    }
}
