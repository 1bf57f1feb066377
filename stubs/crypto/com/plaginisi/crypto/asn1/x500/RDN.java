// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.asn1.x500;

import org.bouncycastle.asn1.ASN1Encodable;

public final class RDN {
    final org.bouncycastle.asn1.x500.RDN rdn;

    RDN(org.bouncycastle.asn1.x500.RDN rdn) {
        this.rdn = rdn;
    }

    public AttributeTypeAndValue getFirst() {
        return new AttributeTypeAndValue(rdn.getFirst().getValue());
    }

    /** The first attribute's value, read by Net as a field. */
    public static final class AttributeTypeAndValue {
        public final ASN1Encodable value;

        AttributeTypeAndValue(ASN1Encodable value) {
            this.value = value;
        }
    }
}
