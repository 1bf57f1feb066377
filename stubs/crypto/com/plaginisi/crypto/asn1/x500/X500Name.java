// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.asn1.x500;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class X500Name {
    final org.bouncycastle.asn1.x500.X500Name name;

    X500Name(org.bouncycastle.asn1.x500.X500Name name) {
        this.name = name;
    }

    /** Parses a DER-encoded name. */
    public static X500Name getInstance(byte[] encoded) {
        return new X500Name(org.bouncycastle.asn1.x500.X500Name.getInstance(encoded));
    }

    public RDN[] getRDNs(ASN1ObjectIdentifier type) {
        org.bouncycastle.asn1.x500.RDN[] found = name.getRDNs(type);
        RDN[] result = new RDN[found.length];
        for (int i = 0; i < found.length; i++) result[i] = new RDN(found[i]);
        return result;
    }
}
