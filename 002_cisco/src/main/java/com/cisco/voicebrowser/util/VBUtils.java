package com.cisco.voicebrowser.util;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.script.JsScript;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Static helpers shared by the traversers, the resource handlers and the caches.
 */
public class VBUtils {

    /**
     * A CSS2 time: a non-negative number followed by "ms" or "s", for example "500ms" or "2.5s".
     */
    private static final Pattern CSS2_TIME = Pattern.compile("\\+?(\\d+(?:\\.\\d*)?|\\.\\d+)(ms|s)");

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private VBUtils() {
    }

    /**
     * Converts a CSS2 time designation to milliseconds: "500ms" gives 500, "5s" gives 5000.
     *
     * @throws NumberFormatException if the value is null or not a CSS2 time
     */
    public static double parseCSS2Time(String value) throws NumberFormatException {
        if (value == null) {
            throw new NumberFormatException("time designation is null");
        }
        Matcher m = CSS2_TIME.matcher(value.trim());
        if (!m.matches()) {
            throw new NumberFormatException("Illegal time designation: " + value);
        }
        double time = Double.parseDouble(m.group(1));
        if ("s".equals(m.group(2))) {
            time *= 1000.0;
        }
        return time;
    }

    /**
     * Same as parseCSS2Time(String), but gives dflt instead of throwing.
     */
    public static double parseCSS2Time(String value, double dflt) {
        try {
            return parseCSS2Time(value);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Collects the values of the variables named in a namelist (names separated by white space),
     * in namelist order. A variable that is not declared raises error.semantic.
     *
     * @return the parameters, or null when the namelist is null or empty
     */
    public static Params makeParams(VBContext ctx, String namelist) throws VBExecutionException {
        if (namelist == null || namelist.trim().length() == 0) {
            return null;
        }
        Params params = new Params();
        StringTokenizer stok = new StringTokenizer(namelist);
        while (stok.hasMoreTokens()) {
            String name = stok.nextToken();
            Object value = ctx.getScript().eval(name, -1);
            // Params does not take null; a script null is passed on as undefined
            params.add(name, value != null ? value : JsScript.getUndefinedValue());
        }
        return params;
    }

    /**
     * Adds the pairs of a query string ("a=1&b=2") to the request. Pairs without '=', or with an
     * empty name or value, are skipped. A null query adds nothing.
     */
    public static void addURLQueryParms(VBContext ctx, URIRequest req, String query)
        throws VBExecutionException {
        if (query == null || query.length() < 1) {
            return;
        }
        if (ctx.getVBLog().isEnabled(VBLog.XDEBUG1)) {
            ctx.getVBLog().trace("VBUtils.addURLQueryParms(): req's params=" + query);
        }
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String aPair = st.nextToken();
            int equalSign = aPair.indexOf('=');
            if (equalSign < 0) {
                continue;
            }
            String name = aPair.substring(0, equalSign);
            String value = aPair.substring(equalSign + 1);
            if (name.length() >= 1 && value.length() >= 1) {
                req.addParameter(name, value);
            }
        }
    }

    /**
     * Adds the script variables named in the namelist to the request, as string values, plus a
     * file part for a value naming an existing file when the encoding is multipart/form-data.
     * Variables that are not defined are skipped.
     */
    public static void addURLParameters(VBContext ctx, URIRequest req, String namelist, String enctype)
        throws VBExecutionException {
        if (namelist == null || namelist.trim().length() == 0) {
            return;
        }
        StringTokenizer stok = new StringTokenizer(namelist);
        while (stok.hasMoreTokens()) {
            String name = stok.nextToken();
            if (ctx.getScript().isVarDefined(name)) {
                String value = ctx.getScript().evalString(name, -1);
                addFileParamInHttpReq(req, name, value, enctype);
                req.addParameter(name, value);
            }
        }
    }

    /**
     * With enctype multipart/form-data and a value that is the path of an existing file (for
     * example a recording), adds that file to the request under the name.
     */
    public static void addFileParamInHttpReq(URIRequest req, String name, String value, String enctype) {
        if (value == null || enctype == null
            || !Browser.MULTIPART_FORM_DATA.equalsIgnoreCase(enctype.trim())) {
            return;
        }
        File file = new File(value);
        if (file.isFile()) {
            req.addFileParameter(name, file);
        }
    }

    /**
     * A stable key for a text (the SHA-256 digest of its UTF-8 bytes, in hex).
     */
    public static String generateHashKey(String ssml) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(ssml.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * The response headers of the connection, name to value. Names are matched without regard
     * to case, and repeated headers are joined with ", ". The status line is left out.
     */
    public static Map getResponseHeaders(HttpURLConnection huc) {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; ; i++) {
            String value = huc.getHeaderField(i);
            if (value == null) {
                break;
            }
            String key = huc.getHeaderFieldKey(i);
            if (key == null) {
                continue;
            }
            String old = headers.get(key);
            headers.put(key, old == null ? value : old + ", " + value);
        }
        return headers;
    }

    /**
     * The playing time of an audio file in milliseconds, read from its header (WAV, AU, AIFF).
     * Gives 0 when the file is missing or its format is not known.
     */
    public static long getAudioFileDuration(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        try {
            AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
            AudioFormat format = aff.getFormat();
            float frameRate = format.getFrameRate();
            if (frameRate <= 0) {
                return 0;
            }
            long frames = aff.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED) {
                // header without a length: estimate from the file size
                if (format.getFrameSize() <= 0) {
                    return 0;
                }
                frames = file.length() / format.getFrameSize();
            }
            return (long) (frames * 1000.0 / frameRate);
        } catch (UnsupportedAudioFileException e) {
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
