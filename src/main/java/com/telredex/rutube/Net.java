/*
 * Fetches HTTPS resources over a plain socket with a BouncyCastle TLS client, optionally tunnelled
 * through an HTTP CONNECT proxy, and sends hand-built HTTP/1.1 requests. open connects, checks the
 * server chain against the shared trust store and the host name, follows redirects, and wraps the
 * body in chunked and gzip decoders. transfer copies that body under a byte limit, and read,
 * readForm and download are built on top of it. The socket and canceled fields are shared with
 * cancel, which can close the live connection from another thread. When read or download fails
 * with a missing close-notify or a received fatal alert, the instance switches to TLS 1.2 only and
 * retries once.
 */
package com.telredex.rutube;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.NameType;
import org.bouncycastle.tls.ProtocolName;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.bouncycastle.tls.TlsNoCloseNotifyException;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Net {
	/**
	 * Timeouts are in milliseconds: this one applies to connect, readTimeout to each blocking
	 * socket read. quickRequests lowers both.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 25000;
	private final Certificates trust;
	private final String proxyHost;
	private final int proxyPort;
	
	/**
	 * Holds the socket of the most recent open call, so cancel can close it while connect or a
	 * read is blocked.
	 */
	private volatile Socket socket;
	private volatile boolean canceled;
	/**
	 * Once set by a retry, it stays set for this instance, and fork copies it into new instances.
	 */
	private volatile boolean tls12Only;
	
	private Net(Certificates trust, String proxyHost, int proxyPort) {
		this.trust = trust;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	public Net(InputStream in, String proxyHost, int proxyPort) throws IOException, CertificateException {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.trust = new Certificates(in);
	}
	
	public Net(InputStream in) throws IOException, CertificateException {
		this(in, null, 0);
	}
	
	/**
	 * The new instance shares the trust store and proxy but has its own socket and canceled flag,
	 * so cancelling one does not stop the other. Timeouts start again from the defaults.
	 */
	public Net fork() {
		Net fork = new Net(trust, proxyHost, proxyPort);
		fork.tls12Only = tls12Only;
		return fork;
	}
	
	/**
	 * Changes this instance in place and returns it so the call can be chained.
	 */
	public Net quickRequests() {
		connectTimeout = 8000;
		readTimeout = 12000;
		return this;
	}
	
	/**
	 * The flag is set before the socket is closed, so an open call that has not reached its socket
	 * yet fails at its canceled checks instead.
	 */
	public void cancel() {
		canceled = true;
		Socket s = socket;
		if (s != null) {
			try { s.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * depth counts redirects already followed, and a non-null form makes the request a POST. On
	 * success the returned Response owns the socket, and the caller must close it.
	 */
	private Response open(String address, int depth, final byte[] form) throws IOException, JSONException {
		if (canceled) throw new InterruptedIOException("Отменено");
		// depth starts at 0, so up to five redirects are followed and the sixth fails.
		if (depth > 5) throw new IOException("Слишком много перенаправлений");
		URL url = new URL(address);
		if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
			throw new IOException("Разрешены только HTTPS-ссылки");
		}
		// The punycode form of the host is what goes into the CONNECT line, SNI, the Host header
		// and certificate name matching.
		final String host = IDN.toASCII(url.getHost());
		int port = url.getPort() < 0 ? 443 : url.getPort();
		Socket s = new Socket();
		// Published before connect, so cancel can already interrupt the connect call.
		socket = s;
		boolean success = false;
		try {
			// With a proxy, TCP goes to the proxy, and the real host:port is named only in the
			// CONNECT line.
			InetSocketAddress endpoint = new InetSocketAddress(proxyHost == null ? host : proxyHost,
				proxyHost == null ? port : proxyPort);
			if (canceled) throw new InterruptedIOException("Отменено");
			s.connect(endpoint, connectTimeout);
			s.setSoTimeout(readTimeout);
			if (proxyHost != null) {
				s.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
					+ "Host: " + host + ":" + port + "\r\n\r\n").getBytes("US-ASCII"));
				InputStream proxy = s.getInputStream();
				String first = line(proxy);
				// A reply such as "HTTP/1.1 407 Proxy Authentication Required" fails here. The
				// loop below then skips the proxy headers up to the blank line, so TLS starts at
				// the first tunnelled byte.
				if (first.indexOf(" 200 ") < 0) throw new IOException("Proxy: " + first);
				while (line(proxy).length() > 0);
			}
			TlsClientProtocol tls = new TlsClientProtocol(s.getInputStream(), s.getOutputStream());
			DefaultTlsClient client = new DefaultTlsClient(new BcTlsCrypto(new SecureRandom())) {
				@Override public ProtocolVersion[] getSupportedVersions() {
					// After a fallback only TLS 1.2 is offered.
					if (tls12Only) return new ProtocolVersion[] { ProtocolVersion.TLSv12 };
					return new ProtocolVersion[] { ProtocolVersion.TLSv13, ProtocolVersion.TLSv12 };
				}
				
				// ALPN offers only http/1.1 because the request below is written by hand as
				// HTTP/1.1.
				@Override public Vector getProtocolNames() {
					Vector names = new Vector();
					names.addElement(ProtocolName.HTTP_1_1);
					return names;
				}
				
				@Override public int[] getSupportedCipherSuites() {
					int[] base = super.getSupportedCipherSuites();
					int n = base.length;
					int[] all = new int[n + 3];
					System.arraycopy(base, 0, all, 0, n);
					// Extra AES-256-GCM suites
					all[n] = CipherSuite.TLS_AES_256_GCM_SHA384;
					all[n + 1] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;
					all[n + 2] = CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384;
					return all;
				}
				
				@Override public Vector getSNIServerNames() {
					Vector names = new Vector();
					// host is already ASCII from IDN.toASCII.
					names.addElement(new ServerName(NameType.host_name, ascii(host)));
					return names;
				}
				
				@Override public TlsAuthentication getAuthentication() {
					return new TlsAuthentication() {
						// Entries are parsed in order, so chain[0] is the leaf whose names are
						// matched. Any failure, including a name mismatch, becomes an IOException
						// that aborts the handshake.
						@Override public void notifyServerCertificate(TlsServerCertificate received) throws IOException {
							try {
								CertificateEntry[] entries = received.getCertificate().getCertificateEntryList();
								if (entries.length == 0) throw new CertificateException("Пустой сертификат");
								X509Certificate[] chain = new X509Certificate[entries.length];
								for (int i = 0; i < entries.length; i++) {
									chain[i] = Certificates.parse(entries[i].getCertificate().getEncoded());
								}
								trust.verify(chain);
								checkHost(host, chain[0]);
							} catch (Exception e) {
								throw new IOException("Проверка сертификата (" + host + "): " + e.toString());
							}
						}
						
						// No client certificate is offered.
						@Override public TlsCredentials getClientCredentials(CertificateRequest request) {
							return null;
						}
					};
				}
			};
			tls.connect(client);
			String path = url.getFile();
			if (path.length() == 0) path = "/";
			// A CR or LF in the path would start a new header line in the request text.
			if (path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0) throw new IOException("Неверный URL");
			// The port is left out of the Host header when it is 443. After every response the
			// socket is closed through Response.close.
			String request = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\n"
				+ "Host: " + host + (port == 443 ? "" : ":" + port) + "\r\n"
				+ "User-Agent: Rube/0.6 (Android; TLS-compatible)\r\n"
				+ "Accept: */*\r\nAccept-Encoding: identity\r\n"
				+ "Referer: https://rutube.ru/\r\n"
				+ (form == null ? "" : "Content-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + form.length + "\r\n")
				+ "Connection: keep-alive\r\n\r\n";
			tls.getOutputStream().write(request.getBytes("UTF-8"));
			if (form != null) tls.getOutputStream().write(form);
			tls.getOutputStream().flush();
			InputStream in = tls.getInputStream();
			String status = line(in);
			// The limit of 3 keeps a reason phrase with spaces in one part. "HTTP/1.1 200 OK"
			// gives code 200.
			String[] parts = status.split(" ", 3);
			if (parts.length < 2) throw new IOException("Некорректный HTTP-ответ");
			int code = Integer.parseInt(parts[1]);
			System.out.println("Rube HTTP " + host + " " + code);
			Map<String, String> headers = new HashMap<String, String>();
			// Header names are lowercased, and a repeated name keeps its last value. Lines without
			// a colon are ignored. If the 100th line read is not blank, the response fails.
			for (int i = 0; i < 100; i++) {
				String line = line(in);
				if (line.length() == 0) break;
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).toLowerCase(Locale.US), line.substring(colon + 1).trim());
				if (i == 99) throw new IOException("Слишком много заголовков");
			}
			if (code >= 300 && code <= 399 && headers.containsKey("location")) {
				s.close();
				// Only 307 and 308 resend the form. Other redirects continue as a GET.
				byte[] next = code == 307 || code == 308 ? form : null;
				return open(new URL(url, headers.get("location")).toString(), depth + 1, next);
			}
			if (code != 200) {
				String suggest = code == 429 ? ". Попробуй через минуту" : "";
				throw new IOException("Сервер ответил HTTP " + code + suggest);
			}
			long length = -1;
			// A missing or unparsable length leaves -1, meaning unknown.
			try { length = Long.parseLong(headers.get("content-length")); } catch (Exception e) {}
			String transfer = headers.get("transfer-encoding");
			// True when nothing but the server closing the connection can mark the end of the
			// body. transfer uses it to stop early at the end of the JSON.
			boolean closeDelimited = length < 0 && transfer == null && (headers.get("content-encoding") == null
				|| "identity".equalsIgnoreCase(headers.get("content-encoding")));
			InputStream body = in;
			// Dechunking is applied before gunzip, and each decoder resets length because
			// Content-Length no longer counts the decoded bytes.
			if (transfer != null && transfer.toLowerCase(Locale.US).indexOf("chunked") >= 0) {
				body = new Chunked(in);
				length = -1;
			}
			if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
				body = new GZIPInputStream(body);
				length = -1;
			}
			// Keeps the finally block from closing the socket that the returned Response now owns.
			success = true;
			return new Response(s, body, length, closeDelimited);
		} finally {
			if (!success) {
				try { s.close(); } catch (Exception e) {}
			}
		}
	}
	
	private static byte[] ascii(String value) {
		try {
			return value.getBytes("US-ASCII");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Without a wildcard, the names must match exactly, ignoring case. "*.example.com" matches
	 * "a.example.com" but not "example.com" (empty label) or "a.b.example.com" (two labels).
	 * "*.com" is rejected because ".com" has no second dot.
	 */
	public static boolean matchesHost(String hostName, String pattern) {
		if (hostName == null || pattern == null) return false;
		hostName = hostName.toLowerCase(Locale.US);
		pattern = pattern.toLowerCase(Locale.US);
		if (!pattern.startsWith("*.")) return hostName.equals(pattern);
		String domain = pattern.substring(1);
		if (domain.indexOf('.', 1) < 0 || !hostName.endsWith(domain)) return false;
		String label = hostName.substring(0, hostName.length() - domain.length());
		return label.length() > 0 && label.indexOf('.') < 0;
	}
	
	/**
	 * Returns normally on the first name that matches and throws CertificateException when none
	 * matches.
	 */
	public static void checkHost(String host, X509Certificate certificate) throws CertificateException {
		boolean certificateHosts = false;
		Collection alternativeNames = certificate.getSubjectAlternativeNames();
		if (alternativeNames != null) {
			for (Object raw : alternativeNames) {
				List<?> entry = (List<?>)raw;
				// Alternative names other than dNSName are skipped.
				if (((Integer)entry.get(0)).intValue() != GeneralName.dNSName) continue;
				certificateHosts = true;
				if (matchesHost(host, (String)entry.get(1))) return;
			}
		}
		if (!certificateHosts) {
			// The subject common names are consulted only when the certificate lists no DNS names
			// at all.
			javax.security.auth.x500.X500Principal subject = certificate.getSubjectX500Principal();
			X500Name name = X500Name.getInstance(subject.getEncoded());
			RDN[] commonNames = name.getRDNs(BCStyle.CN);
			for (RDN commonName : commonNames) {
				String candidate = IETFUtils.valueToString(commonName.getFirst().getValue());
				if (matchesHost(host, candidate)) return;
			}
		}
		throw new CertificateException("Имя сервера не совпадает с сертификатом: " + host);
	}
	
	/**
	 * True only when the request was not cancelled, TLS 1.2 is not already forced, and the error
	 * is one of the two BouncyCastle TLS exceptions.
	 */
	private boolean retryTls(Exception error) {
		return !canceled && !tls12Only && (error instanceof TlsNoCloseNotifyException
			|| error instanceof TlsFatalAlertReceived);
	}
	
	/**
	 * Issues a GET and decodes at most 2 MiB of body as UTF-8. A TLS failure of the kinds accepted
	 * by retryTls is retried once with TLS 1.2 only.
	 */
	public String read(String url) throws IOException, JSONException {
		try {
			return readText(url);
		} catch (Exception e) {
			if (!retryTls(e)) throw e;
			tls12Only = true;
			return readText(url);
		}
	}

	private String readText(String url) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transfer(url, out, 2L * 1024 * 1024, null, null);
		return new String(out.toByteArray(), "UTF-8");
	}
	
	/**
	 * Posts the form encoded as UTF-8 under the same 2 MiB limit. Unlike read, it has no TLS
	 * fallback.
	 */
	public String readForm(String endpoint, String form) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transfer(endpoint, out, 2L * 1024 * 1024, null, form.getBytes("UTF-8"));
		return new String(out.toByteArray(), "UTF-8");
	}
	
	/**
	 * Writes to a temporary ".part" file in the target's directory and renames it into place only
	 * when the download is complete. The finally block removes the part file if it still exists,
	 * including during the one retry, which makes its own part file.
	 */
	public void download(String url, File target, long limit, Progress progress) throws IOException, JSONException {
		File part = File.createTempFile(target.getName() + ".", ".part", target.getParentFile());
		try {
			FileOutputStream out = new FileOutputStream(part);
			try {
				transfer(url, out, limit, progress, null);
			} finally {
				out.close();
			}
			// A cancel that ended the stream without an error still keeps the partial file from
			// becoming the target.
			if (canceled) throw new InterruptedIOException("Отменено");
			if (part.length() < 16) throw new IOException("Получен пустой файл");
			if (!part.renameTo(target)) throw new IOException("Не удалось сохранить ролик");
		} catch (Exception e) {
			if (!retryTls(e)) throw e;
			tls12Only = true;
			download(url, target, limit, progress);
		} finally {
			if (part.exists()) part.delete();
		}
	}
	
	private void transfer(String url, OutputStream out, long limit, Progress progress, byte[] form)
		throws IOException, JSONException {
		Response response = open(url, 0, form);
		try {
			// A declared length over the limit fails before any body is read. With limit 2 MiB,
			// the message says 2.
			if (response.length > limit) {
				throw new IOException("Ролик больше " + (limit / 1024 / 1024)
					+ " МБ. Выбери более короткое видео");
			}
			byte[] buffer = new byte[16384];
			// Used only for close-delimited bodies collected in memory, so that reading stops at
			// the end of the JSON instead of waiting for the server to close.
			JsonEnd jsonEnd = response.closeDelimited && out instanceof ByteArrayOutputStream ? new JsonEnd() : null;
			long total = 0;
			while (response.length < 0 || total < response.length) {
				// With a known length, reads never go past the end of the body.
				int chunk = response.length < 0 ? buffer.length
					: (int)Math.min(buffer.length, response.length - total);
				int read = response.in.read(buffer, 0, chunk);
				if (read < 0) break;
				total += read;
				// This check also covers bodies whose length is unknown, which are not checked
				// before reading.
				if (total > limit) throw new IOException("Превышен лимит загрузки");
				// Returning false aborts the download. total is given -1 as the second value when
				// the length is unknown.
				if (progress != null && !progress.update(total, response.length)) {
					throw new IOException("Отменено");
				}
				out.write(buffer, 0, read);
				// After the brackets balance, the whole buffered text is parsed to confirm it is
				// one object or array with nothing after it.
				if (jsonEnd != null && jsonEnd.accept(buffer, read)) {
					String text = new String(((ByteArrayOutputStream)out).toByteArray(), "UTF-8");
					JSONTokener tokener = new JSONTokener(text);
					Object value = tokener.nextValue();
					if (!(value instanceof JSONObject || value instanceof JSONArray)) {
						throw new IOException("Неверный JSON");
					}
					if (tokener.nextClean() != 0) throw new IOException("Лишние данные после JSON");
					break;
				}
			}
			// A declared length that was not fully received means the connection ended early.
			if (response.length >= 0 && total != response.length) throw new EOFException("Загрузка оборвалась");
		} finally {
			response.close();
		}
	}
	
	/**
	 * Reads up to LF, drops every CR and decodes one character per byte. At end of stream a
	 * partial line is returned, but an empty one throws. Lines over 8192 bytes are refused.
	 */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			int value = in.read();
			if (value == -1 || value == '\n') {
				if (value == -1 && out.size() == 0) throw new EOFException("Сервер закрыл соединение");
				return out.toString("ISO-8859-1");
			}
			if (value != '\r') out.write(value);
			if (out.size() > 8192) throw new IOException("Длинный HTTP-заголовок");
		}
	}
	
	/**
	 * Returning false stops the transfer.
	 */
	public interface Progress {
		boolean update(long loaded, long total);
	}
	
	/**
	 * Closing it closes the socket, which also ends its stream.
	 */
	public static final class Response {
		final Socket socket;
		final InputStream in;
		final long length;
		final boolean closeDelimited;
		
		public Response(Socket socket, InputStream in, long length, boolean closeDelimited) {
			this.socket = socket;
			this.in = in;
			this.length = length;
			this.closeDelimited = closeDelimited;
		}
		
		public void close() {
			try { socket.close(); } catch (IOException e) {}
		}
	}
	
	/** Передачу можно завершить только после настоящего конца JSON, а не ложного "}" в строке. */
	public static final class JsonEnd {
		/**
		 * Each entry holds the closing bracket expected for one open level, so at most 128 levels
		 * can be nested.
		 */
		final byte[] stack = new byte[128];
		int depth;
		boolean started;
		boolean string;
		boolean escape;
		boolean done;
		boolean disabled;
		
		/**
		 * State carries over between calls, so JSON split across buffers is tracked. Returns true
		 * once the outermost bracket closes. For {"a":"}"} the brace inside the string is skipped,
		 * and depth reaches 0 only at the final brace.
		 */
		public boolean accept(byte[] data, int length) throws IOException {
			for (int index = 0; index < length; index++) {
				int value = data[index] & 0xff;
				if (disabled) return false;
				if (done) {
					if (value == ' ' || value == '\t' || value == '\r' || value == '\n') continue;
					throw new IOException("Лишние данные после JSON");
				}
				if (!started) {
					if (value == ' ' || value == '\t' || value == '\r' || value == '\n') continue;
					// If the body does not start with an object or array, the tracker switches off
					// and returns false from then on.
					if (value != '{' && value != '[') {
						disabled = true;
						return false;
					}
					started = true;
					stack[depth++] = (byte)(value == '{' ? '}' : ']');
					continue;
				}
				if (string) {
					// An escaped quote such as \" does not end the string.
					if (escape) escape = false;
					else if (value == '\\') escape = true;
					else if (value == '"') string = false;
					continue;
				}
				if (value == '"') {
					string = true;
				} else if (value == '{' || value == '[') {
					if (depth == stack.length) throw new IOException("Слишком глубокий JSON");
					stack[depth++] = (byte)(value == '{' ? '}' : ']');
				} else if (value == '}' || value == ']') {
					// A mismatched closer such as the ] in {] fails at once.
					if (depth == 0 || stack[depth - 1] != value) {
						throw new IOException("Незавершённый JSON");
					}
					depth--;
					if (depth == 0) done = true;
				}
			}
			return done;
		}
	}
	
	/**
	 * Decodes an HTTP chunked body. After each chunk's data, the line ending before the next size
	 * line must be empty. A size of zero ends the stream.
	 */
	public static final class Chunked extends InputStream {
		final InputStream in;
		long remaining;
		boolean first = true;
		boolean done;
		
		public Chunked(InputStream in) {
			this.in = in;
		}
		
		@Override public int read() throws IOException {
			// Forwards to the array read using a one-byte buffer.
			byte[] one = new byte[1];
			int read = read(one, 0, 1);
			return read == -1 ? -1 : one[0] & 255;
		}
		
		@Override public int read(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0) return 0;
			if (done) return -1;
			if (remaining == 0) {
				if (!first && line(in).length() != 0) throw new IOException("Неверный chunk");
				first = false;
				String line = line(in);
				int semicolon = line.indexOf(';');
				// Chunk extensions after ';' are dropped. "1a;x=1" gives 26 bytes.
				if (semicolon >= 0) line = line.substring(0, semicolon);
				try { remaining = Long.parseLong(line.trim(), 16); } catch (Exception e) {
					throw new IOException("Неверная длина chunk");
				}
				if (remaining < 0) throw new IOException("Неверная длина chunk");
				if (remaining == 0) {
					done = true;
					return -1;
				}
			}
			// A read never goes past the current chunk, so the next size line stays in the stream.
			int read = in.read(buffer, offset, (int)Math.min(length, remaining));
			if (read < 0) throw new EOFException("Оборван chunk");
			remaining -= read;
			return read;
		}
	}
}
