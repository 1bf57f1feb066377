// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

/** Keeps BouncyCastle's alert text, such as "handshake_failure(40)", as its message. */
public class TlsFatalAlertReceived extends org.bouncycastle.tls.TlsFatalAlertReceived {
    public TlsFatalAlertReceived(short alertDescription) {
        super(alertDescription);
    }
}
