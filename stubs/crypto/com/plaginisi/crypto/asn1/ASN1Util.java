// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class ASN1Util {
    public static String valueToString(ASN1Encodable value) {
        return IETFUtils.valueToString(value);
    }
}
