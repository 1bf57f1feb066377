/*
 * Reads a PEM bundle of root certificates into trust anchors, then checks server certificate
 * chains against them with Bouncy Castle's PKIX path builder. The constructor fails unless at
 * least one certificate is found. verify first checks the leaf's validity dates and usage
 * extensions. It then builds a path from the leaf, through the certificates of the supplied chain,
 * to one of the loaded roots, without revocation checking.
 */
package com.telredex.rutube;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Certificates {
    private final Set<TrustAnchor> anchors = new HashSet<>();

    public Certificates(InputStream raw) throws IOException, CertificateException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] block = new byte[4096];
            // Buffers the whole stream before parsing. The finally block closes the stream even
            // when a read fails.
            for (int n; (n = raw.read(block)) != -1; ) data.write(block, 0, n);
        } finally {
            raw.close();
        }
        // The lazy quantifier makes each match stop at the first END line that follows, so
        // consecutive blocks stay separate; text between blocks is skipped.
        Matcher cer = Pattern.compile("-----BEGIN CERTIFICATE-----[\\s\\S]+?-----END CERTIFICATE-----")
            .matcher(new String(data.toByteArray(), "US-ASCII"));
        while (cer.find()) {
            // parse receives the whole armored block, header and footer included, not bare DER
            // bytes.
            X509Certificate valid = parse(cer.group().getBytes("US-ASCII"));
            anchors.add(new TrustAnchor(valid, null));
        }
        // An empty anchor set would make PKIXBuilderParameters throw later, so an unusable bundle
        // is reported here instead.
        if (anchors.isEmpty()) throw new CertificateException("Нет доверенных корневых сертификатов");
        System.out.println("TinyTok PKIX_ROOTS " + anchors.size());
    }

    public static X509Certificate parse(byte[] der) throws CertificateException {
        return (X509Certificate) new CertificateFactory()
            .engineGenerateCertificate(new ByteArrayInputStream(der));
    }

    // Checks that the leaf is usable for a TLS server and chains up to one of the loaded roots.
    public void verify(X509Certificate[] chain) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            CertPathBuilderException, CertificateException {
        // Accepts chains of 1 to 12 certificates.
        if (chain.length == 0 || chain.length > 12) throw new CertificateException("Неверная цепочка сертификатов");
        X509Certificate leaf = chain[0];
        // Throws if the current time is outside the leaf's notBefore/notAfter range.
        leaf.checkValidity();
        List<String> extended = leaf.getExtendedKeyUsage();
        // A leaf with no extended key usage extension (null) passes. Otherwise one of the two
        // listed OIDs must be present.
        if (extended != null && !extended.contains("1.3.6.1.5.5.7.3.1") && !extended.contains("2.5.29.37.0"))
            throw new CertificateException("Сертификат не разрешён для HTTPS-сервера");
        boolean[] usage = leaf.getKeyUsage();
        // A null array means no key usage extension and is accepted. Otherwise index 0, the
        // digitalSignature bit, must be set.
        if (usage != null && (usage.length == 0 || !usage[0]))
            throw new CertificateException("Сертификат не разрешает подпись TLS");
        X509CertSelector selector = new X509CertSelector();
        // Pins the path's target to exactly this leaf.
        selector.setCertificate(leaf);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        params.setRevocationEnabled(false);
        params.setMaxPathLength(6);
        // The presented chain is the only store the builder can draw intermediates from, and their
        // order in the array does not matter.
        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Arrays.asList(chain))));
        // Returns normally when a path to an anchor exists and throws CertPathBuilderException
        // otherwise. The built path itself is discarded.
        new PKIXCertPathBuilderSpi().engineBuild(params);
    }

}
