// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public final class TlsServerCertificate {
    final org.bouncycastle.tls.TlsServerCertificate received;

    TlsServerCertificate(org.bouncycastle.tls.TlsServerCertificate received) {
        this.received = received;
    }

    public Certificate getCertificate() {
        return new Certificate(received.getCertificate());
    }
}
