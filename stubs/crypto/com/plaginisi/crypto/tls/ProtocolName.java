// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public final class ProtocolName {
    public static final org.bouncycastle.tls.ProtocolName HTTP_1_1 = org.bouncycastle.tls.ProtocolName.HTTP_1_1;
}
