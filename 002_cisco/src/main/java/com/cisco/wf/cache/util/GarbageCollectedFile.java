package com.cisco.wf.cache.util;

import com.cisco.wf.cache.trace._Trace_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * This object contains a file handle that is cleared when
 * no longer referenced.  The actual file, however, is not
 * cleared until the last associated stream has closed.
 *
 */
public class GarbageCollectedFile {
    File file = null;
    int users = 0;
    /**
     * Starts true so that a stream closed while the file is still being set up cannot trigger
     * deletion. Only unlock() clears it, and nothing sets it back.
     */
    boolean locked = true;
    /**
     * Defaults to true, so clean() never deletes the file until setCacheable(false) has been
     * called.
     */
    boolean cacheable = true;
    
    /**
     * This is the other half of the factory method.  The factory
     * creates the actual file and then gives it to this new
     * object, which is (ideally) the only handle to that file.
     * The user should be returned a copy of this object which
     * is a reference to the original.
     */
    GarbageCollectedFile(File file) {
        this.file = file;
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".init(" + file + ") INLINE");
        }
    }
        
    /**
     * Access does not increment the reference count.
     */
    public File getFile() { return this.file; }
    
    /**
     * File.length() returns 0 both for an empty file and for one that is already deleted, so a
     * zero here does not show that the file still exists.
     */
    public long length() { return this.file.length(); }

    public synchronized int getReferenceCount() { return this.users; }

    /**
     * The lock prevents the cleaning of the file while it is
     * still being set up.  A new GarbageCollectedFile is
     * constructed in a locked state and must be unlocked before
     * the file can be cleaned.
     */
    public synchronized void unlock() { 
        this.locked = false; 
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".unlocked(" + file + ") INLINE");
        }
        // Runs the check at once, so a non-cacheable file whose streams all closed during setup is
        // deleted as soon as it is unlocked.
        clean();
    }
    
    /**
     * Opens a stream to the underlying file.
     * 
     * Note that the caller must close the stream.  Otherwise
     * the underlying file will not be deleted.
     */
    public InputStream getInputStream() throws IOException {
        // Each stream adds one reference, and that reference is released only by its own close().
        InputStream retVal = new TrackedFileInputStream(this);
        return retVal;
    }

    /**
     * Opens a stream to the underlying file.
     *
     * Note that the caller must close the stream.  Otherwise
     * the underlying file will not be deleted.
     */
    public OutputStream getOutputStream() throws IOException {
        OutputStream retVal = new TrackedFileOutputStream(this);
        return retVal;
    }

    /**
     * Called by any stream access routine to indicate another
     * process is using the file.  Effectively the file cannot
     * be deleted until a corresponding decrement invocation has
     * been received.
     *
     * @return The underlying file.
     *
     * @see #decrement()
     */
    protected synchronized File increment() { 
        this.users++; 
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".increment() INLINE #" + this.users);
        }
        return this.file;
    }

    /**
     * Called by each stream close method to indicate a user
     * is finished with the underlying file.  Once the last user
     * has finished, the file can be cleaned.
     *
     * @see #increment()
     */
    protected synchronized void decrement() { 
        this.users--; 
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".decrement() INLINE #" + this.users);
        }
        clean();
    }

    /**
     * Checks to see if the underlying file should be deleted.
     * The condition is multi-pronged.  The file must not be
     * locked, users must equal zero and the file must not be
     * cacheable.
     *
     * @see #decrement()
     * @see #unlock()
     */
    private void clean() {
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".clean() ENTER");
        }
        // Deletion needs all three conditions at once: no open tracked streams, unlocked, and not
        // cacheable. If any one fails, the file stays on disk until a later unlock() or
        // decrement() calls clean() again.
        if(this.users < 1 && !this.locked) {
            if(_Trace_.isDebugEnabled()) {
                _Trace_.debug("GCF " + this.hashCode() + ".clean() should clean");
            }
            if(!cacheable) {
                deleteFile();
            }
        }
        if(_Trace_.isDebugEnabled()) {
            _Trace_.debug("GCF " + this.hashCode() + ".clean() EXIT");
        }
    }
        
    /**
     * Called by the garbage collector.  At any one time, this object
     * should only have one handle on this object in the VM.  If that 
     * handle is to be garbage collected, the underlying file must be 
     * deleted.
     */
    protected void finalize() { deleteFile(); }

    /**
     * Reached from clean() and from finalize(). The finalize() path does not check the lock, the
     * reference count or the cacheable flag.
     */
    private void deleteFile() {
        // File.delete() reports failure only through its return value. On failure the file stays
        // on disk and only a warning is logged.
        boolean success = this.file.delete();
        if (!success) {
            _Trace_.warn(this + ".clean() delete failed");
        } else {
            if(_Trace_.isDebugEnabled()) {
                _Trace_.debug("GCF " + this.hashCode() + ".clean()ed");
            }
        }
    }
    
    public String toString() {
        return "GCF" + this.hashCode() + " for " + this.file.toString();
    }

    
    /**
     * Exists to allow for a file to remain on disk as long as there
     * exists an open stream to it.
     *
     * The close method will decrement and thereby trigger a cleaning.
     */
    protected static class TrackedFileInputStream extends FileInputStream {
        GarbageCollectedFile gcf = null;
        boolean cleared = false;

        public TrackedFileInputStream(GarbageCollectedFile gcf) throws IOException {
            // increment() runs inside the super(...) argument because super must be the first
            // statement. It counts the user and also supplies the File to open.
            super(gcf.increment());
            this.gcf = gcf;
            if(_Trace_.isDebugEnabled()) {
                _Trace_.debug("TFIS " + this.hashCode() + ".init(" + gcf + ")");
            }
        }

        public void close() throws IOException {
            try {
                super.close();
                // The cleared flag makes repeated close() calls decrement only once. If
                // super.close() throws, no decrement happens, so a later close() can still release
                // the reference.
                if(!cleared) {
                    this.gcf.decrement();
                    this.cleared = true;
                } else {
                    if(_Trace_.isDebugEnabled()) {
                        _Trace_.debug("TFIS " + this.hashCode() + ".close() duplicate");
                    }
                }
                if(_Trace_.isDebugEnabled()) {
                    _Trace_.debug("TFIS " + this.hashCode() + ".close() INLINE");
                }
            } catch (IOException e) { 
                _Trace_.warn("TFIS " + this.hashCode() + ".close failed");
                throw e; 
            }
        }

    }

    /**
     * Exists to allow for a file to remain on disk as long as there
     * exists an open stream to it.
     *
     * The close method will decrement and thereby trigger a cleaning.
     */
    protected static class TrackedFileOutputStream extends FileOutputStream {
        GarbageCollectedFile gcf = null;
        boolean cleared = false;

        public TrackedFileOutputStream(GarbageCollectedFile gcf) throws IOException {
            super(gcf.increment());
            this.gcf = gcf;
            if(_Trace_.isDebugEnabled()) {
                _Trace_.debug("TFOS " + this.hashCode() + ".init(" + gcf + ")");
            }
        }
    
        public void close() throws IOException {
            try {
                super.close();
                // Same single-decrement guard as the input stream: the reference is released only
                // after super.close() succeeds.
                if(!cleared) {
                    this.gcf.decrement();
                    this.cleared = true;
                } else {
                    if(_Trace_.isDebugEnabled()) {
                        _Trace_.debug("TFOS " + this.hashCode() + ".close() duplicate");
                    }
                }
                if(_Trace_.isDebugEnabled()) {
                    _Trace_.debug("TFOS " + this.hashCode() + ".close() INLINE");
                }
            } catch (IOException e) { 
                _Trace_.warn("TFOS " + this.hashCode() + ".close failed");
                throw e; 
            }
        }
    }

   /**
    * Changing the flag does not delete anything by itself. It takes effect at the next unlock() or
    * decrement().
    */
   public void setCacheable(boolean isCacheable) {
      cacheable = isCacheable;
   }

}
