// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public final class ProtocolVersion {
    public static final ProtocolVersion TLSv12 = new ProtocolVersion(org.bouncycastle.tls.ProtocolVersion.TLSv12);
    public static final ProtocolVersion TLSv13 = new ProtocolVersion(org.bouncycastle.tls.ProtocolVersion.TLSv13);

    final org.bouncycastle.tls.ProtocolVersion version;

    ProtocolVersion(org.bouncycastle.tls.ProtocolVersion version) {
        this.version = version;
    }
}
