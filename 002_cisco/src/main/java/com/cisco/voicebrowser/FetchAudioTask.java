package com.cisco.voicebrowser;

import com.cisco.util.VBLog;

/***
 * A task to play fetchaudio in background
 */
public class FetchAudioTask implements Runnable
{
    private FetchWithAudio fwa = null;
    VBLog log = null;

    public FetchAudioTask (FetchWithAudio fwa, VBLog log)
    {
        this.fwa = fwa;
        this.log = log;
    }

    /**
     * Calls playFetchaudio repeatedly until the fetch completes. The first VBEvent or
     * VBExecutionException ends the loop. Neither is rethrown, so run never reports failure to its
     * caller.
     */
    public void run ()
    {
        // if allowed to call this method even after fetch has completed, then
        // it could lead to enqueuing of fetchaudio prompts, which is wrong
        while (!this.fwa.isFetchCompleted ())
        {
            try
            {
                fwa.playFetchaudio ();
            }
            catch (VBEvent e)
            {
                if (log.isEnabled (12))
                {
                    log.trace ("VBEvent is throw", e);
                }
                break;
            }
            catch (VBExecutionException e)
            {
                if (log.isEnabled (12))
                {
                    log.trace ("VBExecutionException is throw", e);
                }
                break;
            }
        }
    }
}
