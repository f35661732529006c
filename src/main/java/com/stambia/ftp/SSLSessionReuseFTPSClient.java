package com.stambia.ftp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTPS client whose data connections resume the TLS (1.2) session of the control connection, as servers that
 * require session reuse (e.g. vsftpd's require_ssl_reuse) demand. The session is put in the JDK's client
 * session cache under the data connection's host and port; that needs
 * {@code --add-opens java.base/sun.security.ssl=ALL-UNNAMED --add-opens java.base/sun.security.util=ALL-UNNAMED},
 * without which the data connection simply makes a new session.
 */
public class SSLSessionReuseFTPSClient extends FTPSClient {

	private static final Logger LOGGER = LogManager.getLogger(SSLSessionReuseFTPSClient.class);

	public SSLSessionReuseFTPSClient(String protocol, boolean isImplicit) throws NoSuchAlgorithmException {
		super(protocol, isImplicit);
	}

	@Override
	protected void _prepareDataSocket_(Socket socket) throws IOException {
		if (socket instanceof SSLSocket && _socket_ instanceof SSLSocket) {
			SSLSession session = ((SSLSocket) _socket_).getSession();
			SSLSessionContext context = session.getSessionContext();
			if (session.isValid() && context != null) {
				try {
					Field field = context.getClass().getDeclaredField("sessionHostPortCache");
					field.setAccessible(true);
					Object cache = field.get(context);
					Method put = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
					put.setAccessible(true);
					for (String host : new String[] { socket.getInetAddress().getHostName(), socket.getInetAddress().getHostAddress() }) {
						put.invoke(cache, (host + ":" + socket.getPort()).toLowerCase(Locale.ROOT), session);
					}
				} catch (Exception | LinkageError e) {
					LOGGER.debug("TLS session not shared with the data connection", e);
				}
			}
		}
		super._prepareDataSocket_(socket);
	}
}
