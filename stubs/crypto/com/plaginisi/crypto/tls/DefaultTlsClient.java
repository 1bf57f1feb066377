// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

import com.plaginisi.crypto.asn1.ASN1OutputStream;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.tls.crypto.TlsCrypto;

/**
 * The client settings Net overrides. BouncyCastle's own ProtocolVersion is final, so this class
 * cannot extend its DefaultTlsClient; a BouncyCastle client inside asks these methods instead.
 */
public abstract class DefaultTlsClient {
    final Client client;

    public DefaultTlsClient(ASN1OutputStream crypto) {
        client = new Client(crypto.crypto);
    }

    public ProtocolVersion[] getSupportedVersions() {
        return new ProtocolVersion[] { ProtocolVersion.TLSv13, ProtocolVersion.TLSv12 };
    }

    public Vector getProtocolNames() {
        return null;
    }

    /** BouncyCastle's default suites that its crypto supports. */
    public int[] getSupportedCipherSuites() {
        return client.defaultCipherSuites();
    }

    public Vector getSNIServerNames() {
        return null;
    }

    public abstract TlsAuthentication getAuthentication() throws IOException;

    final class Client extends org.bouncycastle.tls.DefaultTlsClient {
        Client(TlsCrypto crypto) {
            super(crypto);
        }

        int[] defaultCipherSuites() {
            return super.getSupportedCipherSuites();
        }

        @Override
        protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions() {
            ProtocolVersion[] offered = DefaultTlsClient.this.getSupportedVersions();
            org.bouncycastle.tls.ProtocolVersion[] versions = new org.bouncycastle.tls.ProtocolVersion[offered.length];
            for (int i = 0; i < offered.length; i++) versions[i] = offered[i].version;
            return versions;
        }

        @Override
        protected Vector getProtocolNames() {
            return DefaultTlsClient.this.getProtocolNames();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return DefaultTlsClient.this.getSupportedCipherSuites();
        }

        @Override
        protected Vector getSNIServerNames() {
            Vector names = DefaultTlsClient.this.getSNIServerNames();
            if (names == null) return null;
            Vector<org.bouncycastle.tls.ServerName> result = new Vector<org.bouncycastle.tls.ServerName>();
            for (Object name : names) result.addElement(((ServerName) name).name);
            return result;
        }

        @Override
        public org.bouncycastle.tls.TlsAuthentication getAuthentication() throws IOException {
            return DefaultTlsClient.this.getAuthentication();
        }
    }
}
