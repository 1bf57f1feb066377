// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.jcajce.provider.asymmetric.x509;

/** BouncyCastle's X.509 factory as it is: engineGenerateCertificate reads PEM and DER. */
public class CertificateFactory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
}
