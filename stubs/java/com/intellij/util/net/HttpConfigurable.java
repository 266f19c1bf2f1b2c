// Stand-in for the IDE's HTTP proxy settings (proxy off).
package com.intellij.util.net;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();

    public boolean USE_HTTP_PROXY;
    public boolean PROXY_AUTHENTICATION;
    public String PROXY_HOST = "";
    public int PROXY_PORT = 80;

    /**
     * Always empty here; the IDE reads these from its proxy settings.
     */
    private String proxyLogin = "";
    private String proxyPassword = "";

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public String getPlainProxyPassword() {
        return proxyPassword;
    }
}
