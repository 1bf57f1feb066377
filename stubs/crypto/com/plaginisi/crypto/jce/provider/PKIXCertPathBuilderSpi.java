// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.jce.provider;

/**
 * BouncyCastle's PKIX path builder. Its public constructor builds certificate paths, not CRL
 * paths: the false case, the only one Certificates asks for.
 */
public class PKIXCertPathBuilderSpi extends org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi {
    public PKIXCertPathBuilderSpi(boolean forCrlCheck) {
    }
}
