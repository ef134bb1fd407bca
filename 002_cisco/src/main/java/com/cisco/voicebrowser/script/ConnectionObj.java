/*
 * Exposes a call's connection details to scripts as a sealed, read-only object built from a
 * CallControl. It holds aai, originator, local and remote objects each with a "uri", protocol name
 * and version, and an array of redirect entries. Each value is read once, when the object is
 * constructed. If a parameter map is given, local and remote URIs come from its "CALL_DNIS" and
 * "CALL_ANI" entries instead of from the CallControl.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.CallControl;

import java.lang.reflect.Method;
import java.util.Map;

import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;

public class ConnectionObj extends ScriptableObjectImpl {
    private static final long serialVersionUID = 2961429352631692219L;
    /**
     * Read by the inner objects' initializers, so it must be set before any getter below runs.
     */
    CallControl ctl = null;

    private ConnectionObj() {
    }

    /**
     * With a non-null map, a missing "CALL_DNIS" or "CALL_ANI" key gives that uri the value null.
     */
    public ConnectionObj(CallControl ctl, Map<String, Object> parameters) throws VBExecutionException {
        this.ctl = ctl;
        this.defineReadOnlyProperty("aai", this.ctl.getAai());
        this.defineReadOnlyProperty("originator", this.ctl.getOriginator());
        if(null != parameters) {
            this.defineReadOnlyProperty("local", this.getLocal(parameters));
            this.defineReadOnlyProperty("remote", this.getRemote(parameters));
        } else {
            this.defineReadOnlyProperty("local", this.getLocal());
            this.defineReadOnlyProperty("remote", this.getRemote());
        }

        this.defineReadOnlyProperty("protocol", this.getProtocol());
        this.defineReadOnlyProperty("redirect", this.getRedirect());
        this.sealObject();
    }

    public ConnectionObj(CallControl ctl) throws VBExecutionException {
        this.ctl = ctl;
        this.defineReadOnlyProperty("aai", this.ctl.getAai());
        this.defineReadOnlyProperty("originator", this.ctl.getOriginator());
        this.defineReadOnlyProperty("local", this.getLocal());
        this.defineReadOnlyProperty("remote", this.getRemote());
        this.defineReadOnlyProperty("protocol", this.getProtocol());
        this.defineReadOnlyProperty("redirect", this.getRedirect());
        this.sealObject();
    }

    /**
     * Looks up a public no-argument method named sMethod on the CallControl's runtime class. It
     * registers that method as the getter of sProperty, with no delegate, no setter and attribute
     * value 1. A missing method becomes a RuntimeException, and a PropertyException becomes a
     * VBExecutionException carrying its message.
     */
    public void defineDynamicProperty(String sProperty, String sMethod) throws VBExecutionException {
        try {
            Method method = this.ctl.getClass().getMethod(sMethod);
            this.defineProperty(sProperty, (Object)null, method, (Method)null, 1);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("ConnectionObj internal error: " + e);
        } catch (PropertyException e) {
            throw new VBExecutionException(e.getMessage());
        }
    }

    /**
     * Each call builds a new object whose "uri" holds the CallControl's local URI at that moment.
     */
    public Scriptable getLocal() {
        return new ScriptableObjectImpl() {
            private static final long serialVersionUID = -4656871408638466082L;

            {
                this.defineReadOnlyProperty("uri", ConnectionObj.this.ctl.getLocalUri());
            }
        };
    }

    /**
     * Same as getLocal, but "uri" holds the remote URI.
     */
    public Scriptable getRemote() {
        return new ScriptableObjectImpl() {
            private static final long serialVersionUID = 7866942587137706239L;

            {
                this.defineReadOnlyProperty("uri", ConnectionObj.this.ctl.getRemoteUri());
            }
        };
    }

    /**
     * The URI is taken from the map when the object is created.
     */
    public Scriptable getLocal(final Map<String, Object> parameters) {
        return new ScriptableObjectImpl() {
            private final Object uri = parameters.get("CALL_DNIS");
            private static final long serialVersionUID = -4656871408638466082L;

            {
                this.defineReadOnlyProperty("uri", this.uri);
            }
        };
    }

    /**
     * Like the map-based getLocal, but reads "CALL_ANI".
     */
    public Scriptable getRemote(final Map<String, Object> parameters) {
        return new ScriptableObjectImpl() {
            private final Object uri = parameters.get("CALL_ANI");
            private static final long serialVersionUID = 7866942587137706239L;

            {
                this.defineReadOnlyProperty("uri", this.uri);
            }
        };
    }

    /**
     * Wraps the protocol name and version, read when this method is called.
     */
    public Scriptable getProtocol() {
        return new ScriptableObjectImpl() {
            private static final long serialVersionUID = 5488966014060874081L;

            {
                this.defineReadOnlyProperty("name", ConnectionObj.this.ctl.getProtocolName());
                this.defineReadOnlyProperty("version", ConnectionObj.this.ctl.getProtocolVersion());
            }
        };
    }

    /**
     * Returns null when the CallControl has no redirect path, so the "redirect" property is null.
     * Otherwise there is one object per path entry, in the same order, each holding uri, pi, si
     * and reason. An empty path array gives an empty result.
     */
    public Scriptable[] getRedirect() {
        CallControl.RedirectPath[] redirectPath = this.ctl.getRedirectPathArray();
        if(null == redirectPath) {
            return null;
        } else {
            class RedirectObj extends ScriptableObjectImpl {
                private static final long serialVersionUID = -298157263015971039L;

                RedirectObj(CallControl.RedirectPath redirectPath) {
                    this.defineReadOnlyProperty("uri", redirectPath.uri);
                    this.defineReadOnlyProperty("pi", redirectPath.pi);
                    this.defineReadOnlyProperty("si", redirectPath.si);
                    this.defineReadOnlyProperty("reason", redirectPath.reason);
                }

            }

            RedirectObj[] redirectObj = new RedirectObj[redirectPath.length];

            for(int i = 0; i < redirectObj.length; ++i) {
                redirectObj[i] = new RedirectObj(redirectPath[i]);
            }

            return redirectObj;
        }
    }
}
