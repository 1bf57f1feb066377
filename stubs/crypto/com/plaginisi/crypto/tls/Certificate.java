// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

/** The server's chain, leaf first, as the public field Net reads. */
public final class Certificate {
    public final CertificateEntry[] certificateEntryList;

    Certificate(org.bouncycastle.tls.Certificate certificate) {
        org.bouncycastle.tls.CertificateEntry[] entries = certificate.getCertificateEntryList();
        certificateEntryList = new CertificateEntry[entries.length];
        for (int i = 0; i < entries.length; i++) certificateEntryList[i] = new CertificateEntry(entries[i].getCertificate());
    }
}
