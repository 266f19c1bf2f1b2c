// Stand-in for the IDE's password safe: a properties file in the config folder.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    public static PasswordSafe getInstance() {
        return INSTANCE;
    }

    public synchronized String getPassword(CredentialAttributes attributes) {
        return load().getProperty(attributes.getServiceName() + ".password");
    }

    public synchronized void set(CredentialAttributes attributes, Credentials credentials) {
        Properties properties = load();
        String key = attributes.getServiceName();
        if (credentials == null) {
            properties.remove(key + ".user");
            properties.remove(key + ".password");
        } else {
            properties.setProperty(key + ".user", credentials.getUserName());
            properties.setProperty(key + ".password", credentials.getPasswordAsString());
        }
        file().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File file() {
        // Credentials are kept as plain text in a properties file in the options folder, not in
        // the IDE's credential store.
        return new File(PathManager.getOptionsPath(), "passwords.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }
}
