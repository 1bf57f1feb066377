// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.asn1;

import java.security.SecureRandom;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/** The TLS crypto object that Net hands to DefaultTlsClient: BouncyCastle's BcTlsCrypto. */
public final class ASN1OutputStream {
    public final BcTlsCrypto crypto;

    /** The second argument has no counterpart in BcTlsCrypto and is not used. */
    public ASN1OutputStream(SecureRandom random, int unused) {
        crypto = new BcTlsCrypto(random);
    }
}
