/*
 * Builds and connects a plain FTP or FTPS client, optionally routed through a SOCKS or HTTP proxy.
 * The parameters come from a result set in prepare, including proxy settings, timeouts, encryption
 * flags and trust and key stores. setProxySocketFactory then creates the client in the ftp field
 * and attaches a proxy socket factory. connect applies the timeouts, opens the control connection,
 * logs in and applies FTPS protection, transfer type, passive mode and listing format. So prepare
 * must run first, then setProxySocketFactory, then connect, with the host, port, user and password
 * fields assigned before connect.
 */
package com.zenriza.engine.actionCodes.ftp;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.FtpPutActionCodeI;
import com.zenriza.engine.actionCodes.proxy.JCraftProxyFactory;
import com.zenriza.engine.actionCodes.proxy.MyFtpClient;
import com.zenriza.engine.actionCodes.proxy.MyFtpsClient;
import com.zenriza.engine.actionCodes.proxy.ProxySocketFactory;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.zenriza.runtime.utils.SSLUtils;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.stambia.ftp.SSLSessionReuseFTPSClient;

import java.io.IOException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class FtpActionCodeI extends ActionCodeTypeI {

    /**
     * FTPClient is the ftp protocol handler
     */
    protected FTPClient ftp;

    /**
     * FTPS protocol of TLS/SSL
     */
    protected String ftpsProtocol = "NONE";

    /**
     * Default value for the proxy port
     */
    protected static final int DEFAULT_PROXY_PORT = 1080;

    /**
     * Port of the proxy
     */
    protected ISecretValue proxyPort = null;

    /**
     * Host of the proxy
     */
    protected ISecretValue proxyHost = null;

    /**
     * Name of the proxy user
     */
    protected ISecretValue proxyUser = null;

    /**
     * Password of the proxy user
     */
    protected ISecretValue proxyPassword = null;

    /**
     * Proxy protocol : socks5, socks4 or other
     */
    private Integer proxyProtocol;

    /**
     * Proxy socket factory used by the proxy (default is jcraft)
     */
    private String proxySocketFactory;

    /**
     * Is the ftps connection implicit
     */
    protected boolean implicitFTPS = true;

    /**
     * TrustManager used to validate the server certificate for the ftp connection (default is null)
     */
    TrustManager trustManager;

    /**
     * KeyManager used to provide the client certificate for the ftp connection (default is null)
     */
    KeyManager keyManager = null;

    /**
     * Default ftp port (without SSL)
     */
    protected static final int DEFAULT_FTP_PORT = 21;

    /**
     * Default ftp port (with SSL)
     */
    protected static final int DEFAULT_SECURE_FTP_PORT = 990;

    /**
     * URL of the ftp server
     */
    protected ISecretValue ftpHostname;

    /**
     * Name of the ftp user
     */
    protected ISecretValue ftpUser;

    /**
     * Password of the ftp user
     */
    protected ISecretValue ftpPassword;

    /**
     * Port number of the ftp server
     */
    protected ISecretValue ftpPort;

    /**
     * Is the Passive mode active for the ftp connection ?
     */
    protected boolean ftpPassiveMode;

    /**
     * Binary or ASCII type for ftp data
     */
    protected String ftpMode;

    /**
     * Timezone of the ftp server
     */
    protected String ftpTimezone;

    /**
     * @deprecated Timeout (in milliseconds) for creating the socket which is the default timeout. Instead use {@link #connectionTimeout}.
     */
    @Deprecated
    protected Integer socketTimeout;

    /**
     * Timeout (in milliseconds) for establishing the connection. This does not include login.
     */
    protected Integer connectionTimeout;

    /**
     * Timeout (in milliseconds) for reading / writing socket.
     */
    protected Integer datatimeout;

    /**
     * Encrypt channel data. Only for FTPS.
     */
    protected boolean encryptChannelData = false;

    /**
     * Should the ftp login step be skipped.
     */
    private boolean disableLogin;

    /**
     * The FTPS Protection Buffer size extension for an encrypted connection.
     */
    private Long protectionBufferSize;

    /**
     * FTP server system type (UNIX, NT for example). Used to process directory listings differently: read the Javadoc about
     * {@link FTPClientConfig} for a list of supported types.
     */
    private String ftpSystemType;

    /**
     * Set the proxy socket factory
     * 
     * @throws NoSuchAlgorithmException
     */
    protected void setProxySocketFactory() throws NoSuchAlgorithmException {
        // Any protocol value other than the literal "NONE" selects an FTPS client; the
        // implicitFTPS flag chooses implicit TLS on connect or explicit negotiation.
        if (!ftpsProtocol.equals("NONE")) {
            try {
                ftp = new MyFtpsClient(ftpsProtocol, implicitFTPS);
            } catch (NoSuchAlgorithmException e) {
                // The failure is logged and rethrown unchanged, so the caller still sees
                // NoSuchAlgorithmException rather than the IllegalStateException used for proxy
                // errors below.
                logger.warn(e);
                throw e;
            }

            // The trust and key managers stay null unless prepare built them; when null, the FTPS
            // client keeps its own default certificate handling.
            if (trustManager != null) {
                ((MyFtpsClient)ftp).setTrustManager(trustManager);
            }

            if (keyManager != null) {
                ((MyFtpsClient)ftp).setKeyManager(keyManager);
            }
        } else {
            // With no FTPS protocol a plain client is created, and the trust and key managers are
            // ignored even if they were set.
            ftp = new MyFtpClient();
        }

        try {
            // Runs inside a secret statement so the proxy password and other secret values can be
            // decrypted with the context only while the factory is built.
            secret(new ISecretStatement() {

                @Override
                public Object execute(ISecretContext context) throws Throwable {
                    /*
                     * Specification of the proxy and select proxy factory
                     */
                    SocketFactory psf = null;
                    // A proxy is used only when a host is given and not null-valued, and the
                    // protocol mapped to a known code other than -1; otherwise psf stays null and
                    // the client keeps its default direct socket factory.
                    if (proxyHost != null && !proxyHost.isNull() && proxyProtocol != null && proxyProtocol != -1) {
                        String tmp = proxyPassword.decryptString(context);

                        /*
                         * Choose the factory according the proxy factory parameter
                         */
                        if (proxySocketFactory.equals("jcraft")) {
                            // Turns off the Commons Net check that data connections come from the
                            // same host as the control connection.
                            ftp.setRemoteVerificationEnabled(false);
                            psf = new JCraftProxyFactory(proxyProtocol, proxyHost.getString(context), proxyPort.getInteger(context),
                                    proxyUser.getString(context), tmp);
                            ((JCraftProxyFactory)psf).setLogger(logger);
                        } else {
                            Proxy.Type type = null;
                            // Protocol codes 0 and 1 both map to a SOCKS proxy and 2 maps to an
                            // HTTP proxy; any other code leaves type null and fails below.
                            if (proxyProtocol.equals(1) || proxyProtocol.equals(0)) {
                                type = Proxy.Type.SOCKS;
                            } else if (proxyProtocol.equals(2)) {
                                type = Proxy.Type.HTTP;
                            }
                            if (type == null) {
                                throw new EngineExceptionI(Messages.getString("FtpActionCodeI.0"));
                            }
                            /* Check authentication set. */
                            if (proxyUser != null && proxyUser.isNotEmpty()) {
                                // Credentials are passed only when a proxy user is set and not
                                // empty; otherwise the factory connects without authentication and
                                // the decrypted password is unused.
                                psf = new ProxySocketFactory(proxyHost.getString(context), proxyPort.getInteger(context), proxyUser.getString(context),
                                        tmp, type);
                            } else {
                                psf = new ProxySocketFactory(proxyHost.getString(context), proxyPort.getInteger(context), type);
                            }
                        }
                    }
                    if (psf != null) {
                        ftp.setSocketFactory(psf);
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
            // Any other failure while building the proxy, including the unknown proxy type error,
            // is logged and wrapped in an unchecked IllegalStateException.
            logger.warn(e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Init all parameters for the ftp connection
     * 
     * @param rSet resultSet to get all variable needed in order to run the action
     * @throws EngineExceptionI
     */
    public int prepare(ResultSet rSet) throws EngineExceptionI {
        // Each value is read as a secret parameter with a fallback; the proxy port falls back to
        // 1080 when the result set does not provide it.
        proxyHost = getLocalSecretBindedParameter(rSet, "PROXY_HOST", null);
        proxyPort = getLocalSecretBindedParameter(rSet, "PROXY_PORT", String.valueOf(DEFAULT_PROXY_PORT));
        proxyUser = getLocalSecretBindedParameter(rSet, "PROXY_USER", null);
        // PROXY_PASSWORD takes priority; the plain PROXY_UNCRYPTED_PASSWORD parameter is used only
        // as its default.
        proxyPassword = getLocalSecretBindedParameter(rSet, "PROXY_PASSWORD", getLocalStringBindedParameter(rSet, "PROXY_UNCRYPTED_PASSWORD", null));
        // The protocol name, SOCKS5 by default, is turned into a numeric code through the shared
        // map; a name missing from the map leaves proxyProtocol null, which disables the proxy.
        proxyProtocol = FtpPutActionCodeI.map.get(getLocalStringBindedParameter(rSet, "PROXY_PROTOCOL", "SOCKS5"));
        debugLog("prepare", actionName + Messages.getString("FtpActionCodeI.1"), 3, "DEBUG");
        proxySocketFactory = getLocalStringBindedParameter(rSet, "PROXY_SOCKET_FACTORY", "jcraft");

        connectionTimeout = getLocalIntegerBindedParameter(rSet, "CONNECTION_TIMEOUT", null);
        // SOCKET_TIMEOUT falls back to the older TIMEOUT parameter, and stays null when neither is
        // set.
        socketTimeout = getLocalIntegerBindedParameter(rSet, "SOCKET_TIMEOUT", getLocalIntegerBindedParameter(rSet, "TIMEOUT", null));
        datatimeout = getLocalIntegerBindedParameter(rSet, "DATA_TIMEOUT", null);
        encryptChannelData = getLocalBooleanBindedParameter(rSet, "FTP_ENCRYPT_CHANNEL_DATA", Boolean.FALSE);
        // Either parameter name can switch channel encryption on; the second is read only when the
        // first is false.
        if (!encryptChannelData) {
            encryptChannelData = getLocalBooleanBindedParameter(rSet, "ENCRYPT_CHANNEL_DATA", Boolean.FALSE);
        }

        // When IGNORE_TRUST_STORE is true, the trust manager's checks do nothing and it lists no
        // issuers, so any server chain is accepted and TRUST_STORE is not read.
        if (Boolean.TRUE.equals(getLocalBooleanBindedParameter(rSet, "IGNORE_TRUST_STORE", Boolean.FALSE))) {
            trustManager = new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

        } else {
            String trustStore = getLocalStringBindedParameter(rSet, "TRUST_STORE", null);
            if (trustStore != null) {
                final String keyStoreType = getLocalStringBindedParameter(rSet, "TRUST_STORE_TYPE", "JKS");
                final String trustStore2 = trustStore;
                // The store password defaults to an empty secret when none is bound.
                final ISecretValue keyStorePassword = getLocalSecretBindedParameter(rSet, "TRUST_STORE_PASSWORD", "");

                try {
                    // Loading runs inside a secret statement so the store password is decrypted
                    // only for this call; any loading error becomes an EngineExceptionI.
                    trustManager = (TrustManager)secret(new ISecretStatement<TrustManager>() {

                        @Override
                        public TrustManager execute(ISecretContext context) throws Throwable {
                            TrustManager[] trustManagers = SSLUtils.loadTrustStore(trustStore2, keyStoreType, keyStorePassword.decryptString(context));
                            // Only the first trust manager from the store is kept; an empty or
                            // null result leaves trustManager null.
                            if (trustManagers != null && trustManagers.length > 0) {
                                return trustManagers[0];
                            }
                            return null;
                        }

                    });
                } catch (Throwable e) {
                    throw new EngineExceptionI(e);
                }
            }
        }

        String keyStore = getLocalStringBindedParameter(rSet, "KEY_STORE", null);
        if (keyStore != null) {
            final String keyStoreType = getLocalStringBindedParameter(rSet, "KEY_STORE_TYPE", "JKS");
            final String keyStore2 = keyStore;
            final ISecretValue keyStorePassword = getLocalSecretBindedParameter(rSet, "KEY_STORE_PASSWORD", "");

            try {
                // Same pattern as the trust store: the first key manager is kept, null when the
                // store yields none, and failures become EngineExceptionI.
                keyManager = (KeyManager)secret(new ISecretStatement<KeyManager>() {

                    @Override
                    public KeyManager execute(ISecretContext context) throws Throwable {
                        KeyManager[] keyManagers = SSLUtils.loadKeyStore(keyStore2, keyStoreType, keyStorePassword.decryptString(context));
                        if (keyManagers != null && keyManagers.length > 0) {
                            return keyManagers[0];
                        }
                        return null;
                    }
                });
            } catch (Throwable e) {
                throw new EngineExceptionI(e);
            }
        }

        // These three settings are used only by connect: skipping login, the FTPS PBSZ value, and
        // the listing format.
        disableLogin = getLocalBooleanBindedParameter(rSet, "FTP_DISABLE_LOGIN", Boolean.FALSE);
        protectionBufferSize = getLocalLongBindedParameter(rSet, "FTP_PROTECTION_BUFFER_SIZE", null);
        ftpSystemType = getLocalStringBindedParameter(rSet, "FTP_SYSTEM_TYPE", null);
        // Always returns 0; every failure path throws instead.
        return 0;
    }

    public boolean connect() throws EngineExceptionI, IOException {
        // Each timeout is applied only when set; (int) unboxes the Integer field. The socket
        // timeout goes to setDefaultTimeout, which applies to sockets the client opens.
        if (connectionTimeout != null) {
            ftp.setConnectTimeout((int)connectionTimeout);
        }
        if (datatimeout != null) {
            ftp.setDataTimeout((int)datatimeout);
        }
        if (socketTimeout != null) {
            ftp.setDefaultTimeout((int)socketTimeout);
        }
        secret(new ISecretStatement() {

            @Override
            public Object execute(ISecretContext context) throws Throwable {

                String tmp = ftpHostname.getString(context);
                // The port is also stored as the client's default port, then used for the actual
                // connection.
                ftp.setDefaultPort(ftpPort.getInteger(context).intValue());
                ftp.connect(ftpHostname.getString(context).startsWith("ftp://") ? tmp.substring(6) : tmp, ftpPort.getInteger(context).intValue());
                return null;
            }
        });

        // The server's greeting must be a positive completion (2xx): 220 passes, while 421
        // triggers logout, disconnect, a published error message and an exception.
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            // A failed logout is only logged so that disconnect still runs and the socket is
            // closed.
            try {
                ftp.logout();
            } catch (IOException e) {
                logger.warn(e);
            }
            ftp.disconnect();
            this.publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName + Messages.getString("FtpActionCodeI.2"), "String",
                    false);
            throw new EngineExceptionI(actionClassName + Messages.getString("FtpActionCodeI.3"));
        }

        // When login is disabled the session stays on the bare connection without USER/PASS.
        if (!disableLogin) {
            secret(new ISecretStatement() {

                @Override
                public Object execute(ISecretContext context) throws Throwable {
                    String tmp = ftpPassword.decryptString(context);
                    // A rejected login cleans up the same way as a bad greeting, publishes the
                    // return message, and throws from inside the secret statement.
                    if (!ftp.login(ftpUser.getString(context), tmp)) {
                        try {
                            ftp.logout();
                        } catch (IOException e) {
                            logger.warn(e);
                        }
                        ftp.disconnect();
                        publishVariable(VariableType.CORE_RET_MESS.getName(), actionClassName + Messages.getString("FtpActionCodeI.4"), "String",
                                false);
                        throw new EngineExceptionI(actionClassName + Messages.getString("FtpActionCodeI.5"));
                    }

                    return null;
                }
            });
        }

        if (ftp instanceof MyFtpsClient) {
            // For FTPS clients PBSZ is sent before PROT, the order the FTPS commands need. Both
            // are sent only after login, and only when configured.
            if (protectionBufferSize != null) {
                ((SSLSessionReuseFTPSClient)ftp).execPBSZ(protectionBufferSize);
            }
            // PROT "P" sets the data channel to private, so file transfers are encrypted as well
            // as the control channel.
            if (encryptChannelData) {
                ((SSLSessionReuseFTPSClient)ftp).execPROT("P");
            }
        }

        if (ftpMode != null) {
            // Only the exact lowercase string "binary" selects binary transfers; any other
            // non-null value such as "BINARY" selects ASCII, and null keeps the client's default
            // type.
            if (ftpMode.equals("binary")) {
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
            } else {
                ftp.setFileType(FTP.ASCII_FILE_TYPE);
            }
        }

        if (ftpPassiveMode) {
            // Passive mode is a local client setting, so the server connects to nothing; the
            // client opens each data connection itself.
            ftp.enterLocalPassiveMode();
        }

        if (ftpSystemType != null) {
            // The system type, such as UNIX, tells the client how to parse directory listings
            // returned by the server.
            FTPClientConfig conf = new FTPClientConfig(ftpSystemType);
            ftp.configure(conf);
        }

        // Returns true on every path that reaches here; each failure above throws instead of
        // returning false.
        return true;
    }

}
