// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

import java.io.IOException;

/** Net implements the two abstract methods; the defaults carry BouncyCastle's calls to them. */
public interface TlsAuthentication extends org.bouncycastle.tls.TlsAuthentication {
    void notifyServerCertificate(TlsServerCertificate certificate) throws IOException;

    TlsCredentials getClientCredentials(CertificateRequest request) throws IOException;

    @Override
    default void notifyServerCertificate(org.bouncycastle.tls.TlsServerCertificate certificate) throws IOException {
        notifyServerCertificate(new TlsServerCertificate(certificate));
    }

    @Override
    default org.bouncycastle.tls.TlsCredentials getClientCredentials(org.bouncycastle.tls.CertificateRequest request)
            throws IOException {
        return getClientCredentials(new CertificateRequest(request));
    }
}
