package com.dorlavo.gpsonlineloc.mars.remote;

/**
 * The check version answer as JS gets it (fastjson writes it through the getters).
 */
public class ServerVersion {
    private String version;
    private String url;
    private int code;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
