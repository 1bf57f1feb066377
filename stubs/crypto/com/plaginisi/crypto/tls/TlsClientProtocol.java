// Stand-in for com.plaginisi.crypto, which no registry serves: it hands on to BouncyCastle.
package com.plaginisi.crypto.tls;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BouncyCastle's blocking TLS client. A received fatal alert and a close without close_notify
 * are raised as this package's types, which Net's TLS 1.2 retry looks for.
 */
public class TlsClientProtocol extends org.bouncycastle.tls.TlsClientProtocol {
    public TlsClientProtocol(InputStream input, OutputStream output) {
        super(input, output);
    }

    public void connect(DefaultTlsClient client) throws IOException {
        try {
            super.connect(client.client);
        } catch (IOException error) {
            throw translate(error);
        }
    }

    static IOException translate(IOException error) {
        if (error instanceof org.bouncycastle.tls.TlsFatalAlertReceived && !(error instanceof TlsFatalAlertReceived)) {
            IOException mapped = new TlsFatalAlertReceived(((org.bouncycastle.tls.TlsFatalAlertReceived) error).getAlertDescription());
            mapped.initCause(error);
            return mapped;
        }
        if (error instanceof org.bouncycastle.tls.TlsNoCloseNotifyException && !(error instanceof TlsNoCloseNotifyException)) {
            IOException mapped = new TlsNoCloseNotifyException();
            mapped.initCause(error);
            return mapped;
        }
        return error;
    }

    @Override
    public InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read() throws IOException {
                try { return super.read(); } catch (IOException error) { throw translate(error); }
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try { return super.read(buffer, offset, length); } catch (IOException error) { throw translate(error); }
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                try { out.write(buffer, offset, length); } catch (IOException error) { throw translate(error); }
            }

            @Override
            public void write(int value) throws IOException {
                try { out.write(value); } catch (IOException error) { throw translate(error); }
            }

            @Override
            public void flush() throws IOException {
                try { out.flush(); } catch (IOException error) { throw translate(error); }
            }
        };
    }
}
