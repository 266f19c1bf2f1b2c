/*
 * At application startup, reads the cloud type from plugin.properties and sets it as the auth type
 * of the stored credential. It then starts an asynchronous login only when an AK or a W3 account
 * is stored.
 */
package com.huawei.component;

import com.huawei.instance.Credential;
import com.huawei.service.CredentialService;
import com.huawei.util.PropertyUtil;
import com.intellij.openapi.components.ApplicationComponent;

import org.apache.commons.lang.StringUtils;

/**
 * 初始化应用程序组件，它获取存储的凭证并尝试登录
 *
 */
public class InitApplicationComponent implements ApplicationComponent {
    /**
     * 初始化组件时读取存储的凭证并异步登录
     */
    @Override
    public void initComponent() {
        //从配置文件读取云类型(认证方式)
        String type = PropertyUtil.getCloudTypeFromFile("etc/plugin.properties");
        // The auth type is set before the login call, so the login uses the type that was read
        // from the file.
        Credential credential = CredentialService.getStoredCredential();
        credential.setAuthType(type);

        // Either a non-empty AK or a non-empty W3 account is enough; when both are empty, no login
        // is attempted.
        if (StringUtils.isNotEmpty(credential.getAk()) || StringUtils.isNotEmpty(credential.getW3Account())) {
            CredentialService.asyncLogin(credential, false, false);
        }
    }
}
