/*
 * Public front over DrmEngine. Static helpers forward to the engine's shared listener and log
 * sink, and final instance methods forward to protected engine operations under other names.
 * Helpers that query the listener return null when none is set, and those that act on it do
 * nothing. Opening content wraps the stream and its container metadata in a DrmStreamContainer and
 * passes it to the abstract invoke, which subclasses implement. getInstance returns the engine's
 * template core as the shared session.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;
import com.pv.sdcdrm.client.SDCContainerMetadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class DrmSession extends DrmEngine {

    /** The character encoding of SDC headers and licence data. */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    private static SessionHook sessionHook = null;

    /**
     * Replaces the engine-wide log sink, so the change affects every session.
     */
    public static void setLogger(final DrmLogger logger){ DrmEngine.logSink=logger; }

    public static void logInfo(final String tag, final String message){ printMessage(tag,message); }

    public static void logError(final String tag, final String message){ printError(tag,message); }

    /**
     * Returns the listener's licence details, or null when no listener is registered.
     */
    public static long[] getUsageLimits(){
        return DrmEngine.listener!=null
                ?DrmEngine.listener.getLicenseDetails()
                :null;
    }

    public static byte[] getCachedBytes(){
        return DrmEngine.listener!=null
                ?DrmEngine.listener.readFromContent()
                :null;
    }

    public static void clearSession(){
        if(DrmEngine.listener!=null)
            DrmEngine.listener.requestRenewal();
    }

    /**
     * Each call builds a new KeyGenerator with the same fixed settings; nothing is cached.
     */
    public static KeyGenerator createKeyGenerator(){
        final KeyGenerator keyGenerator = new KeyGenerator();
        keyGenerator.useSmallKeys(512);
        keyGenerator.setStrengthLow(20);
        return keyGenerator;
    }

    /**
     * Stored in a static field, so the last hook set applies to every session.
     */
    public static void setSessionHook(final SessionHook sessionHook){
        DrmSession.sessionHook=sessionHook;
    }

    public static void applyLicense(final Hashtable license, final byte[] data){
        if(DrmEngine.listener!=null)
            DrmEngine.listener.storeLicense(license,data);
    }

    protected DrmSession() { }

    final public InputStream openContent(
            final InputStream in,
            final SDCContainerMetadata metadata,
            final Object[] params
    ) throws DRMException, Exception {
        // Builds the container from the metadata header and the ciphered and plain lengths, with
        // an empty string, -1 and two false flags, then invokes with forUpdate false. The result
        // is cast to InputStream, so any other return type raises ClassCastException.
        return (InputStream) this.invoke(
                new DrmStreamContainer(
                        metadata.getMetadata(),
                        "",
                        -1,
                        metadata.getCipheredContentLength(),
                        metadata.getPlainContentLength(),
                        false,
                        false,
                        in
                ),
                params,
                false
        );
    }

    abstract public Object invoke(
            final DrmContainerBase container,
            final Object[] serviceParams,
            final boolean forUpdate
    ) throws Exception;

    final public InputStream addDrmData(
            final InputStream in,
            final Hashtable license,
            final String encoding,
            final int[] lengths,
            final String url,
            final int contentSize,
            final boolean withSecureBlock
    ) throws Exception { return this.wrapStream(in,license,encoding,lengths,url,contentSize,withSecureBlock); }

    final public void updateLicense(
            final InputStream in,
            final Hashtable license,
            final OutputStream out,
            final InputStream source,
            final String encoding
    ) throws Exception { this.transfer(in,license,out,source,encoding); }

    final public Object[] getLicenseInfo(InputStream in){
        return this.parseStream(in);
    }

    final public void runCode(final int code) throws Exception{ this.applyCode(code); }

    /**
     * Clears the engine's errorMessage field.
     */
    final public void clearError(){ errorMessage=null; }

    final public void refresh() throws Exception { this.initialize(); }

    final public String getPublicKey(){ return this.getModel(); }

    final public String loadKeyPair(){ return this.loadKeys(); }

    final public int getCount(){ return this.getRevision(); }

    final public int deleteLicense() { return this.clearLicense(); }

    /**
     * Returns whatever getTemplateCore supplies; no instance is created here.
     */
    final public static DrmSession getInstance() {
        return getTemplateCore();
    }//getInstance

}//DrmSession
