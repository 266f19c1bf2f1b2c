/*
 * Holds the one set of login details for the whole plug-in in a single eagerly created object:
 * AK/SK or App Id/App Token, plus region, project id and account. Callers read and overwrite its
 * fields through getters and setters. isRoma or isHec decides from authType which pair applies.
 */
package com.huawei.instance;

/**
 * The one credential of the plug-in, shared by every caller through getInstance. authType is
 * "HEC" (AK/SK) or "ROMA" (App Id/App Token), as PropertyUtil returns it.
 */
public class Credential {
    /**
     * Created when the class loads, and the private constructor makes it the only instance, so
     * every setter call changes what all callers see.
     */
    private static final Credential INSTANCE = new Credential();

    private String ak;
    private String sk;
    private String region;
    private String projectId;
    /**
     * Defaults to HEC, so isHec is true until setAuthType changes it.
     */
    private String authType = "HEC";
    private String appId;
    private String appToken;
    private String w3Account;

    private Credential() {
    }

    public static Credential getInstance() {
        return INSTANCE;
    }

    /**
     * Calling equals on the literal makes a null authType give false. Any value other than the two
     * names makes both isRoma and isHec false.
     */
    public boolean isRoma() {
        return "ROMA".equals(authType);
    }

    public boolean isHec() {
        return "HEC".equals(authType);
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getW3Account() {
        return w3Account;
    }

    public void setW3Account(String w3Account) {
        this.w3Account = w3Account;
    }
}
