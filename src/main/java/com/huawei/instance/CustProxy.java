/*
 * Carries the proxy host, port, user name and password; the constructor sets all four and there
 * are no setters, so an instance does not change after it is built.
 */
package com.huawei.instance;

/**
 * HTTP proxy settings taken from the IDE.
 */
public class CustProxy {
    private String host;
    private int port;
    private String username;
    private String password;

    public CustProxy(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
