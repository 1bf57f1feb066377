// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public final class CertificateRequest {
    public final org.bouncycastle.tls.CertificateRequest request;

    CertificateRequest(org.bouncycastle.tls.CertificateRequest request) {
        this.request = request;
    }
}
