// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.asn1.x500.style;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class BCStyle {
    public static final ASN1ObjectIdentifier CN = org.bouncycastle.asn1.x500.style.BCStyle.CN;
}
