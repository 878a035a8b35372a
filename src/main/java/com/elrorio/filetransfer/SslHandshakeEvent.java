package com.elrorio.filetransfer;

import com.elrorio.util.Preconditions;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

/** 
 * Specialized event triggered by the completion of a SSL handshake. 
 * This class wraps the <code>javax.net.ssl.HandshakeCompletedEvent</code>.
 * 
 * @see javax.net.ssl.HandshakeCompletedEvent
 */ 
public class SslHandshakeEvent 
    
    extends FileTransferEvent 
    
{ 
    // original SSL handshake source info
    private final HandshakeCompletedEvent handshake; 

   /** 
    * Creates a new SslHandshakeEvent instance. 
    * @param source The object on which the Event initially occurred.
    * @param h SSL handshake source info.
    */ 
    public SslHandshakeEvent(Object source, HandshakeCompletedEvent h) { 
        super(source);
        Preconditions.checkNotNull(h); 
        this.handshake = h; 
    } 
    
   /** 
    * Retrieves the session for this event. 
    * @return the session for this event.
    */ 
    public SSLSession getSession() { 
        return this.handshake.getSession(); 
    } 

   /** 
    * Returns the name of the cipher suite being used on this 
    * connection. 
    * @return the name of the cipher suite being used on this 
    * connection.
    */ 
    public String getCipherSuite() { 
        return this.handshake.getCipherSuite(); 
    } 
    
   /** 
    * Returns the certificates that were sent to the peer during 
    * handshaking. 
    * @return the certificates that were sent to the peer during 
    * handshaking.
    */ 
    public java.security.cert.Certificate[] getLocalCertificates() { 
        return this.handshake.getLocalCertificates(); 
    } 
    
   /** 
    * Returns the certificates of the peer established during
    * handshaking. 
    * @return the peer certificates, or null if the peer
    * is not verified.
    */ 
    public java.security.cert.Certificate[] getPeerCertificates() { 
        try {
            return this.handshake.getPeerCertificates(); 
        }
        catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return null;
        }
    } 
    
   /** 
    * Returns the certificate chain of the peer established during
    * handshaking. 
    * @return the peer certificate chain, or null if the peer
    * is not verified.
    */ 
    public X509Certificate[] getPeerCertificateChain() { 
        try {
            return this.handshake.getPeerCertificateChain(); 
        }
        catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return null;
        }
    } 
    
   /** 
    * Returns the identity of the peer which was established as part 
    * of defining the session of this connection. 
    * @return the identity of the peer, or null if the peer
    * is not verified.
    */ 
    public java.security.Principal getPeerPrincipal() { 
        try {
            return this.handshake.getPeerPrincipal(); 
        }
        catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return null;
        }
    } 
    
   /** 
    * This method returns the principal which identifies this 
    * session. 
    * @return the principal which identifies this session.
    */ 
    public java.security.Principal getLocalPrincipal() { 
        return this.handshake.getLocalPrincipal(); 
    } 

   /**
    * Dispatches this event to the specified listener. 
    * @param listener Target of this event dispatch 
    */ 
    public void accept(FileTransferListener listener) { 
        if (listener == null) {
            return;
        }
        listener.sslHandshakeCompleted(this); 
    } 
    
   /**
    * Returns the String representation of the
    * handshake completed event.
    * @return the String representation of the
    * handshake completed event.
    */
    public String toString() {
        return strings[1] + handshake + strings[0] + 
               super.toString();    
    }
    
    private static final String[] strings;
    
    static {
        String[] t = new String[2];
        String tmp = "";
        char[] stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 75;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 58;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 92;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 76;
                    break;
                }
                default : stringChars[i] ^= 114;
            }
        }
        t[0] = new String(stringChars).intern();
        tmp = "";
        stringChars = tmp.toCharArray();
        for (int i = 0, strLen = stringChars.length; i < strLen; i++) {
            switch(i % 5) {
                case 0: {
                    stringChars[i] ^= 75;
                    break;
                }
                case 1: {
                    stringChars[i] ^= 58;
                    break;
                }
                case 2: {
                    stringChars[i] ^= 92;
                    break;
                }
                case 3: {
                    stringChars[i] ^= 76;
                    break;
                }
                default : stringChars[i] ^= 114;
            }
        }
        t[1] = new String(stringChars).intern();
        strings = t;
    }

}
