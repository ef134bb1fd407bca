/*
 * Extends the dialog-services contract with the operations the voice browser calls during
 * recognition and transfer. These cover ASR availability checks, locale push and pop, interruption
 * and abort control, a readable and replaceable DTMF buffer, and hooks for playing and recognizing
 * while a transfer is in progress.
 */
package com.cisco.voicebrowser.core;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServices;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.voicebrowser.TransferRecognitionEventHandler;
import com.cisco.voicebrowser.VBContext;

import java.util.Locale;

/**
 * This interface partitions out some of the interface between VBRecognition and 
 * VBTransferDialogServicesAdapter. 
 * Methods from this interface are used by the voicebrowser.
 *
 */
public interface DialogServicesAdapter extends DialogServices 
{
	boolean isASRServerNotAvailable();
	
        boolean isASRSupported();

        void setVBContext(VBContext ctx);
        
        void pushLocale(Locale locale);
        
        void popLocale();

        void interrupt(ApplicationInterruption appInterruption);
        
        void clearInterruption();
        
        /**
         * Returns nothing, so an abort can only be reported by throwing ApplicationException.
         */
        void isAborted() throws ApplicationException;
        
        void clearDtmfBuffer();
        
        String getDtmfBuffer();
        
        /**
         * Replaces the whole DTMF buffer string, which getDtmfBuffer reads and clearDtmfBuffer
         * empties.
         */
        void setDtmfBuffer(String dtmfBuffer);

        boolean cleanupTTS(String errorString);

        void validateSession(DialogParameters dialogParams); 
        
        void endTransferAudioAbortableOperation();
        
        TransferRecognitionEventHandler getTransferRecognitionEventHandler();
        
        void setTransferRecognitionEventHandler(TransferRecognitionEventHandler tsReistenerImpl);

        /**
         * Can fail with either an application-level or a dialog-services exception, so callers
         * must handle both.
         */
        void playAndRecognizeForTransfer(DialogParameters dlgParam) throws ApplicationException, DialogServicesException;

        void setAdapterAndRecognitionEventHandler(TransferRecognitionEventHandler eventHandler,DialogParameters dialogParameters) throws ApplicationException, DialogServicesException;

 /**
  * Abort method to be invoked on error conditions.
  *
  * @param errorString - error description
  */
        void abort(String errorString);       
        }
