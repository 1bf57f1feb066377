// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

import org.bouncycastle.tls.crypto.TlsCertificate;

public final class CertificateEntry {
    public final TlsCertificate certificate;

    CertificateEntry(TlsCertificate certificate) {
        this.certificate = certificate;
    }
}
