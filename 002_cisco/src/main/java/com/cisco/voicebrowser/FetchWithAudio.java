/*
 * Plays a fetchaudio clip while another resource is being fetched. fetchWithAudio and
 * fetchVxmlWithAudio run the steps in order: init downloads the clip and flushes pending prompts,
 * a silence prompt for the delay is queued, the completed flag is reset, a FetchAudioTask thread
 * is started, and then the calling thread fetches the requested resource and records its start and
 * end times. fetchTerminate sets the completed flag, aborts playback and deletes the clip file.
 * waitFetchaudiominimum can then block until the clip has played for its minimum time. The
 * fetching thread and the audio thread share the isFetchCompleted flag through this object's
 * monitor.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.prompt.FilePrompt;
import com.cisco.prompt.NamePrompt;
import com.cisco.prompt.SilencePrompt;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.browser.VxmlDocStream;
import com.cisco.voicebrowser.core.DialogServicesAdapter;

import java.io.File;
import java.net.URL;

/**
 * Fetches a resource while playing fetchaudio.
 */

public class FetchWithAudio 
{
    private VBContext ctx;
    private VBLog log;
    private DialogServicesAdapter dialogServicesAdapter;

    /**
     * Relative clip URI. init resolves it against uriCtx, then replaces it with the fetched
     * document's URI or null; it is also the label passed with every prompt appended here.
     */
    private String fetchaudioURI;

    /**
     * In the shown code this timeout is used only on the clip request built in init; the main
     * request passed to the fetch methods keeps its own settings.
     */
    private long fetchtimeout;
    public long getFetchtimeout() {
        return fetchtimeout;
    }


    public void setFetchtimeout(long fetchtimeout) {
        this.fetchtimeout = fetchtimeout;
    }

    /**
     * Milliseconds of silence queued before the clip. It is also a grace period: a fetch that
     * finishes within it skips the minimum wait.
     */
    private long fetchaudiodelay;
    private long fetchaudiominimum;
    private URL uriCtx;

    /**
     * init stores the clip either as a downloaded file or as a named prompt, depending on what the
     * fetch returned; playAudio uses the file when both are set, and fetchTerminate deletes the
     * file.
     */
    private File audioClipFile = null;
    private NamePrompt audioClipNamePrompt = null;
    /**
     * Set when the first clip is queued. A value of zero means nothing was queued, so the
     * remaining time computed in waitFetchaudiominimum comes out negative and the method returns
     * at once.
     */
    private long audioStartTime = 0;
    /**
     * These two times bracket the main fetch; waitFetchaudiominimum compares their difference with
     * fetchaudiodelay.
     */
    private long fetchResourceEndTime = 0;
    private long fetchResourceStartTime = 0;

    /**
     * Read by the audio thread and written by the fetching thread; the synchronized accessors make
     * a change visible across the two threads.
     */
    private boolean isFetchCompleted = false;
     

    public synchronized boolean isFetchCompleted() {
        return isFetchCompleted;
    }


    
    public synchronized void setFetchCompleted(boolean bCompleted) {
        isFetchCompleted = bCompleted;
    }



    /**
     * Copies the timing settings and reads the log, dialog services adapter and base URI from the
     * context once; nothing is fetched until init runs.
     */
    public FetchWithAudio(VBContext ctx, String fetchaudioURI, long fetchtimeout, long fetchaudiodelay, long fetchaudiominimum) {
        this.ctx = ctx;
        this.fetchaudioURI = fetchaudioURI;
        this.fetchtimeout = fetchtimeout;
        this.fetchaudiodelay = fetchaudiodelay;
        this.fetchaudiominimum = fetchaudiominimum;
        log = ctx.getVBLog();
        dialogServicesAdapter = ctx.getDialogServicesAdapter();
        uriCtx = ctx.getURI();
    }


    /**
     * Resets the clip start time, fetches the clip if a URI is set, and then plays the context's
     * standard parameters to flush queued prompts before the fetch audio begins. A failed clip
     * fetch is only logged, so the main fetch still goes ahead without audio.
     */
    private void init() throws VBExecutionException 
    {
        try {
            audioStartTime = 0;
            if (fetchaudioURI.length() > 0) {
                URIRequest audioReq = new URIRequest(uriCtx, fetchaudioURI);
                audioReq.setTimeout(this.fetchtimeout);

                URIDocument doc = ctx.getBrowser().fetch(audioReq);
                if (doc.getNameObject() == null) 
                {
                    audioClipFile = doc.getFetchedFile();
                    audioClipNamePrompt = null;
                } 
                else if (doc.getFetchedFile() == null)
                {
                    audioClipNamePrompt = (NamePrompt)doc.getNameObject();
                    // A file left over from an earlier use of this object is deleted before
                    // switching to a named prompt, so it is not left on disk.
                    if (audioClipFile != null) 
                    {
                        boolean ret = audioClipFile.delete();
                        if (log.isEnabled(VBLog.XDEBUG5)) 
                        {
                            log.trace("fetchTerminate audioClipFile delete failed "+ret); 
                        }
                    }
                    audioClipFile = null;
                }
                if (doc.getURI() != null) {
                    fetchaudioURI = doc.getURI().toString();
                } else {
                    fetchaudioURI = null;
                }
            }
        } catch (VBEvent e) {
            // Clearing both clip fields makes playAudio return straight away.
            audioClipFile = null;
            audioClipNamePrompt = null;
            logXdebug5("Error fetching fetchaudio="+fetchaudioURI, e);
        }
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace("fetchWithAudio flushing prompt queue");
        }

        // If the flush fails, a contact that is no longer active or a dialog services error
        // becomes a connection.disconnect.hangup event. An ApplicationException is passed on to
        // handleApplicationException instead.
        try 
        {
            VBDialogParameters params = ctx.getStdParameters();
            this.dialogServicesAdapter.play(params);
        }
        catch (ContactInactiveException e) 
        {
            throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup");
        } 
        catch (ApplicationException e) 
        {
            logXdebug5(e.getMessage(), e);
            handleApplicationException(e);
        } 
        catch (DialogServicesException e) 
        {
            logXdebug5(e.getMessage(), e);
            throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup");
        }
    }

    /**
     * Throws a hangup event when the contact is inactive, or when the context is interruptible; in
     * the interruptible case the interruption is cleared first. Otherwise the error is swallowed
     * and the caller carries on.
     */
    private void handleApplicationException(ApplicationException ae) throws VBEvent, VBExecutionException {
        if ((Object) ae instanceof ContactInactiveException) { 
        throw new VBEvent("ContactInactiveException in fetchaudio ()", "connection.disconnect.hangup"); 
        }
        if (ctx.isInterruptible()) {
        ctx.getDialogServicesAdapter().clearInterruption();
        ctx.setInterruptible(false);
        throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup"); 
        }
    }

    /**
     * Queues silence for fetchaudiodelay milliseconds so that it comes before the clip in the
     * media handler's queue. A delay of zero or less queues nothing.
     */
    private void startFetchAudioDelay() throws VBExecutionException 
    {

        if (this.fetchaudiodelay > 0)
        {
            if (log.isEnabled(VBLog.XDEBUG1)) 
            {
                log.trace("fetchWithAudio startFetchAudioDelay begin this.fetchaudiodelay: "+this.fetchaudiodelay +
                          " milliseconds");
            }

            SilencePrompt sp = new SilencePrompt(this.fetchaudiodelay);
            ctx.getMediaHandler().appendPrompt(sp, this.fetchaudioURI, null);
        }
    }

    /**
     * Runs on the audio thread. It queues the clip and plays it through the dialog services
     * adapter. Execution and dialog services errors are only logged, while a hangup raised by
     * handleApplicationException is thrown to the caller.
     */
    private void playAudio() throws VBEvent, VBExecutionException {
        if (audioClipFile == null && audioClipNamePrompt == null) {
            return;  
        }
        try {
            VBDialogParameters params = ctx.getStdParameters();
            synchronized (this) {
                // Checked under the monitor that setFetchCompleted takes, so no clip is queued
                // once fetchTerminate has marked the fetch as completed.
                if (isFetchCompleted()) return;
                if (audioClipFile != null) {
                    FilePrompt p = new FilePrompt(audioClipFile);
                    ctx.getMediaHandler().appendPrompt(p, fetchaudioURI, null);
                } else if (audioClipNamePrompt != null) {
                    ctx.getMediaHandler().appendPrompt(audioClipNamePrompt, fetchaudioURI, null);
                } else {
                    return;
                }
                // Only the first queued clip sets the start time, so the minimum-play calculation
                // measures from the first time the clip was queued.
                if (this.audioStartTime == 0) this.audioStartTime = System.currentTimeMillis();
            }

            if (log.isEnabled(VBLog.XDEBUG1)) 
            {
                log.trace("fetchWithAudio startPlay()");
            }

            this.dialogServicesAdapter.play(params);
        } catch (ApplicationException e) {
            logXdebug5("Error playing fetchaudio", e);
            handleApplicationException(e);
        } catch (VBExecutionException e) {
            logXdebug5("Error playing fetchaudio", e);
        } catch (DialogServicesException e) {
            logXdebug5("Error playing fetchaudio", e);
        } finally {
            // Aborts playback whenever the fetch is still marked as running, including after an
            // error. Once fetchTerminate has set the flag it has already aborted, so the abort is
            // not repeated here.
            if (!isFetchCompleted())
                dialogServicesAdapter.abort("");
        }
        
    }


    /**
     * Blocks until fetchaudiodelay plus fetchaudiominimum has passed since the clip was queued.
     * Example: with start 10000, delay 500, minimum 2000 and now 11000, the remaining time is
     * 10000+500+2000-11000 = 1500 ms, so it waits 1500 ms.
     */
    public void waitFetchaudiominimum() 
    {
        long currentTime = System.currentTimeMillis();
        long fetchtime = this.fetchResourceEndTime - this.fetchResourceStartTime;
        long playmininium = this.audioStartTime+this.fetchaudiodelay+this.fetchaudiominimum - currentTime;


        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace("fetchWithAudio this.audioStartTime "+audioStartTime+
                      " fetchVxmlTime "+this.fetchResourceEndTime+
                      " this.fetchaudiominimum "+this.fetchaudiominimum+
                      " fetchaudiodelay "+this.fetchaudiodelay+
                      " playmininium "+playmininium+
                      " milliseconds fetchtime "+fetchtime+
              " milliseconds delay+audiomin "+(this.fetchaudiodelay + this.fetchaudiominimum));
        }

        // No wait is needed when the minimum has already passed, or when the measured fetch took
        // between 1 ms and fetchaudiodelay. For example, a 300 ms fetch with a 500 ms delay
        // returns here.
        if (playmininium <=0 || (fetchtime > 0 && fetchtime <= this.fetchaudiodelay)) return;
        
        waitTime(playmininium);
    }

    /**
     * The method is synchronized because wait needs this object's monitor. The loop subtracts the
     * time already slept after an early wake-up. Example: with a delay of 1500, waking after 600
     * leaves 900 to wait on the next pass.
     */
    private synchronized void waitTime(long delay) 
    {
        try 
        {
            if (log.isEnabled(VBLog.XDEBUG1)) 
            {
                log.trace("fetchWithAudio waitTime this.fetchaudiominimum "+this.fetchaudiominimum+
                          " waitTime: "+delay+" milliseconds");
            }

            // keep waiting until the full delay has elapsed, even after early wake-ups
            for (boolean toWait = true; toWait; ) {
                long beforeTime = System.currentTimeMillis();
                wait(delay);
                long afterTime = System.currentTimeMillis();
                if (afterTime - beforeTime >= delay)
                    toWait = false;
                else
                    delay -= (afterTime - beforeTime);
            }

        } catch (InterruptedException e) {
            // An interrupt ends the wait early; it is only logged.
            logXdebug5("Error in waitFetchaudiominimum", e);
        }
    }


    /**
     * Returns at once if the fetch is already marked completed, so a second call aborts nothing.
     * The finally block releases the clip even when abort throws.
     */
    public void fetchTerminate(String reason) throws VBExecutionException 
    {
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace("fetchWithAudio  "+reason+" isFetchCompleted "+isFetchCompleted());
        }
        if (isFetchCompleted()) return;

        try 
        {
            // The flag is set before aborting so that playAudio neither queues another clip nor
            // aborts a second time.
            setFetchCompleted(true);
            dialogServicesAdapter.abort(reason);

        } finally {
            if (audioClipFile != null) 
            {
                boolean ret = audioClipFile.delete();
                if (log.isEnabled(VBLog.XDEBUG5)) 
                {
                    log.trace("fetchTerminate audioClipFile delete failed "+ret); 
                }
            }
            audioClipFile = null;
            audioClipNamePrompt = null;
        }
    }


    public void playFetchaudio() throws VBExecutionException, VBEvent 
    {
        this.playAudio();
    }

    /**
     * Starts a new thread for each call and does not join it. The thread runs FetchAudioTask with
     * this object and the log.
     */
    public void startFetchAudio()
    {
        FetchAudioTask fat = new FetchAudioTask(this, this.log);
        Thread th = new Thread(fat);
        th.start();
    }


    /**
     * Fetches req while fetch audio plays, following the order given above; the caller is expected
     * to end playback with fetchTerminate. If the fetch throws, the end time is not updated.
     */
    public URIDocument fetchWithAudio(URIRequest req) throws VBExecutionException {
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace(" START fetchWithAudio fetchaudiodelay= " +this.fetchaudiodelay+
              " fetchaudiominimum= " +this.fetchaudiominimum);
        }

        URIDocument doc = null;

        init();

        startFetchAudioDelay();

        // The flag is reset before the audio thread starts so that a true value left by an earlier
        // fetchTerminate does not stop the new clip.
        setFetchCompleted(false);

        startFetchAudio();
            
        // The start time is taken after the audio thread starts and before the fetch, so the
        // measured time covers only the fetch itself.
        fetchResourceStartTime = System.currentTimeMillis();

        doc = ctx.getBrowser().fetch(req);
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace("fetchWithAudio finished fetching");
        }

        fetchResourceEndTime = System.currentTimeMillis();

        return doc;
    }

    /**
     * Same sequence as fetchWithAudio, but the resource is fetched as a VoiceXML document stream
     * with fetchVxml(req, true).
     */
    public VxmlDocStream fetchVxmlWithAudio(URIRequest req) throws VBExecutionException {
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace(" START fetchVxmlWithAudio fetchaudiodelay= " +this.fetchaudiodelay+
              " fetchaudiominimum= " +this.fetchaudiominimum);
        }

        VxmlDocStream doc = null;

        init();

        startFetchAudioDelay();

        setFetchCompleted(false);

        startFetchAudio();
            
        fetchResourceStartTime = System.currentTimeMillis();

        doc = ctx.getBrowser().fetchVxml(req, true);
        if (log.isEnabled(VBLog.XDEBUG1)) 
        {
            log.trace("fetchVxmlWithAudio finished fetching");
        }

        fetchResourceEndTime = System.currentTimeMillis();

        return doc;
    }

    /**
     * A non-empty fetchaudio attribute takes precedence over the fetchaudio property; if both are
     * empty, the method returns null.
     */
    public static String findFetchAudioURI(VBContext ctx, String fetchAudioAttr) throws VBExecutionException 
    {
        //
        // check attribute fetchaudio
        if (fetchAudioAttr != null && fetchAudioAttr.length() > 0) {
            return fetchAudioAttr;
        }

        //
        // check property fetchaudio
        String property = ctx.getProperty("fetchaudio");
        if (property.length() > 0) {
            return property;
        } 

        //
        // no default applicable
        return null;
    }


    
    /**
     * Logs a fetchaudio error, with the stack trace when
     * the log level allows it.
     */
    public void logXdebug5(String msg, Throwable exception) 
    {
        // Below XDEBUG5, the message and the exception's message are joined with no separator, and
        // the stack trace is omitted.
        if (this.log.isEnabled(VBLog.XDEBUG5)) 
        {
            this.log.trace(msg, exception);
        } else {
            this.log.trace(msg+exception.getMessage());
        }
    }


}
