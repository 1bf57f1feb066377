// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

public class TlsNoCloseNotifyException extends org.bouncycastle.tls.TlsNoCloseNotifyException {
}
