// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public final class ServerName {
    final org.bouncycastle.tls.ServerName name;

    public ServerName(short type, byte[] data) {
        name = new org.bouncycastle.tls.ServerName(type, data);
    }
}
