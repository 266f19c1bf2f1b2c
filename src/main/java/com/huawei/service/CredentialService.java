/*
 * Keeps the plugin's cloud login details in the IDE password store as one comma-joined string, and
 * checks them against a remote service. storeCredential writes eight fields in a fixed order, and
 * getStoredCredential splits them back, accepting a record of four or eight fields. asyncLogin
 * runs the check on a pooled thread inside a read action and picks loginRoma or login from
 * credential.isRoma(). It puts the outcome in the shared SingleInstance LOGIN_SUCCESS flag, then
 * refreshes IDE actions and explorer windows. The region tables map display names to region ids,
 * and the table is chosen by the mode of the currently held credential.
 */
package com.huawei.service;

import static com.huawei.service.GeneralService.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.Credential;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.util.JsonUtil;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Service for credential
 */
public class CredentialService {
    /**
     * Reads and writes both derive their password-store attributes from this key, so changing it
     * leaves credentials already saved under the old key unreachable.
     */
    private static final String CREDENTIAL_KEY = "huaweiCloudCredential";
    private static final String DEFAULT_CREDENTIAL = "default";
    private static final String SEPARATOR_COMMA = ",";
    /**
     * Display name to region id for the non-Roma mode; getRegionNameById searches it by value.
     */
    private static final Map<String, String> ALL_REGIONS = new HashMap<String, String>() {{
        put("华北-北京四", "cn-north-4");
        put("华北-北京一", "cn-north-1");
    }};
    /**
     * Display name to region id for the Roma mode; getAllRegion returns this table when the held
     * credential reports isRoma().
     */
    private static final Map<String, String> ALL_REGIONS_ROMA = new HashMap<String, String>() {{
        put("中国北京四", "cn-north-4");
        put("中国华北区1", "cn-north-1");
        put("中国华南区1", "cn-south-1");
    }};

    /**
     * Fills the object returned by Credential.getInstance() from the stored string, not a freshly
     * built Credential.
     */
    public static Credential getStoredCredential() {
        CredentialAttributes credentialAttributes = createCredentialAttributes(CREDENTIAL_KEY);
        String savedCredentialString = PasswordSafe.getInstance().getPassword(credentialAttributes);
        Credential ret = Credential.getInstance();
        if (StringUtils.isNotBlank(savedCredentialString)) {
            // The limit of -1 keeps trailing empty fields. For example, "ak,sk,cn-north-4,pid,,,,"
            // splits into eight elements, not four, so it takes the eight-field branch.
            String[] credentialsArray = savedCredentialString.split(SEPARATOR_COMMA, -1);
            // Four-field layout: ak, sk, region, projectId.
            if (credentialsArray.length == 4) {
                ret.setAk(credentialsArray[0]);
                ret.setSk(credentialsArray[1]);
                ret.setRegion(credentialsArray[2]);
                ret.setProjectId(credentialsArray[3]);
                return ret;
            }

            // Eight-field layout follows the write order in storeCredential; index 4, the
            // auth-type slot, is not read back here.
            if (credentialsArray.length == 8) {
                ret.setAk(credentialsArray[0]);
                ret.setSk(credentialsArray[1]);
                ret.setRegion(credentialsArray[2]);
                ret.setProjectId(credentialsArray[3]);
                ret.setAppId(credentialsArray[5]);
                ret.setAppToken(credentialsArray[6]);
                ret.setW3Account(credentialsArray[7]);
                return ret;
            }
        }

        // A blank store or any other field count returns the object without setting any field.
        return ret;
    }

    public static void storeCredential(Credential credential) {
        if (credential == null) {
            return;
        }
        // This field order is the contract with getStoredCredential. StringUtils.join writes null
        // elements as empty text, so the record always has eight slots even when only ak, sk,
        // region and projectId are set.
        String savedCredentialString = StringUtils.join(Arrays.asList(credential.getAk(), credential.getSk(),
                credential.getRegion(), credential.getProjectId(), credential.getAuthType(),
                credential.getAppId(), credential.getAppToken(), credential.getW3Account()), SEPARATOR_COMMA);
        CredentialAttributes credentialAttributes = createCredentialAttributes(CREDENTIAL_KEY);
        // The user name is always DEFAULT_CREDENTIAL; the whole joined record travels as the
        // password.
        Credentials credentials = new Credentials(DEFAULT_CREDENTIAL, savedCredentialString);
        PasswordSafe.getInstance().set(credentialAttributes, credentials);
    }

    private static CredentialAttributes createCredentialAttributes(String key) {
        // The service name joins a fixed prefix with the key, so the same key always resolves to
        // the same store entry.
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName("MySystem", key));
    }

    /**
     * Scans the current mode's table and returns the first display name whose id equals regionId.
     * It returns null when nothing matches, including for a null regionId, because
     * StringUtils.equals(null, nonNull) is false.
     */
    public static String getRegionNameById(String regionId) {
        Map<String, String> regions = getAllRegion();
        for (String regionName : regions.keySet()) {
            if (StringUtils.equals(regionId, regions.get(regionName))) {
                return regionName;
            }
        }
        return null;
    }

    /**
     * The mode comes from the credential held in SingleInstance, not from a parameter, so the
     * answer follows whatever credential is currently loaded.
     */
    public static Map<String, String> getAllRegion() {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return ALL_REGIONS_ROMA;
        } else {
            return ALL_REGIONS;
        }
    }

    /**
     * Returns at once and does the network call on a pooled thread under a read action. In the
     * Roma branch the credential is given a fixed project id and stored whatever the login
     * outcome; the non-Roma login stores only on success. changeCreStatus runs after every
     * attempt, so the credential action re-evaluates even after a failure, while the explorer
     * refresh and ResourceService.init run only when LOGIN_SUCCESS is true.
     */
    public static void asyncLogin(final Credential credential, final boolean showMessage, final boolean credChange) {
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().runReadAction(new Runnable() {
                    @Override
                    public void run() {
                        if (credential.isRoma()) {
                            SingleInstance.getInstance().LOGIN_SUCCESS = loginRoma(credential, showMessage);
                            credential.setProjectId("roma_project_id");
                            CredentialService.storeCredential(credential);
                        } else {
                            SingleInstance.getInstance().LOGIN_SUCCESS = login(credential, showMessage);
                        }
                        if (credChange) {
                            // A changed credential clears the current job held in SingleInstance
                            // before the UI is refreshed.
                            SingleInstance.getInstance().setJobNull();
                        }
                        GeneralService.changeCreStatus();
                        if (SingleInstance.getInstance().LOGIN_SUCCESS) {
                            GeneralService.refreshAllComponents();
                            ResourceService.init();
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries IAM projects filtered by the region name. processLoginMessage passes the raw body
     * through only for status 200, so only that branch parses JSON and takes the id of the first
     * listed project.
     */
    public static boolean login(Credential newCredential, boolean showMessage) {
        Map<String, String> param = new HashMap<>(1);
        param.put("name", newCredential.getRegion());
        ResponseMessage responseMessage = processLoginMessage(APIGService.getIAMProject(newCredential, param));
        if (responseMessage.getCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json;
            try {
                json = JsonUtil.readTree(mapper, responseMessage.getMessage());
            } catch (IOException e) {
                if (showMessage) {
                    Notifications.Bus.notify(
                            new Notification("HUAWEI CLOUD Authentication", "Validate Credential Error",
                                    "Failed to parse IAM response.", NotificationType.ERROR));
                }
                return false;
            }

            // path() yields missing nodes instead of null, so an absent or empty projects array
            // produces empty text, which the blank check below catches.
            String projectId = json.path("projects").path(0).path("id").asText();
            if (StringUtils.isBlank(projectId)) {
                if (showMessage) {
                    Notifications.Bus.notify(
                            new Notification("HUAWEI CLOUD Authentication", "Validate Credential Error",
                                    "Failed to get project id from IAM response.", NotificationType.ERROR));
                }
                return false;
            }
            // The project id is set and persisted only here, on success; a failed attempt leaves
            // the stored record unchanged.
            newCredential.setProjectId(projectId);
            storeCredential(newCredential);
            if (showMessage) {
                Notifications.Bus.notify(
                        new Notification("HUAWEI CLOUD Authentication", "Validate Credential Success",
                                "The HUAWEI CLOUD credential is valid.", NotificationType.INFORMATION));
            }
            return true;
        } else {
            if (showMessage) {
                // The message shown is the normalized text from processLoginMessage, not the
                // server body.
                Notifications.Bus.notify(new Notification("Huawei EI Authentication",
                        "Validate Credential Error", responseMessage.getMessage(), NotificationType.ERROR));
            }
            return false;
        }
    }

    /**
     * Validates by listing training jobs: status 200 counts as success, and every other status
     * only chooses which error text to show. Nothing is stored by this method.
     */
    public static boolean loginRoma(Credential newCredential, boolean showMessage) {
        ResponseMessage responseMessage = APIGService.getTrainingJobList(newCredential);
        boolean success = false;
        switch (responseMessage.getCode()) {
            case OK_int:
                reportRomaLoginSuccess(showMessage);
                success = true;
                break;
            case INT_400:
            case INT_404:
                reportRomaLoginError(showMessage, ERROR_40_str);
                break;
            case INT_401:
            case INT_403:
                reportRomaLoginError(showMessage, ERROR_41_ROMA);
                break;
            case INT_500:
            case INT_503:
                reportRomaLoginError(showMessage, ERROR_50_str);
                break;
            default:
                reportRomaLoginError(showMessage, ERROR_E0_str);
        }
        return success;
    }

    private static void reportRomaLoginError(boolean showMessage, String errorMessage) {
        if (showMessage) {
            Notifications.Bus.notify(
                new Notification("Roma Authentication", "Validate Credential Failed",
                        errorMessage, NotificationType.ERROR));
        }

    }

    private static void reportRomaLoginSuccess(boolean showMessage) {
        if (showMessage) {
            Notifications.Bus.notify(
                    new Notification("Roma Authentication", "Validate Credential Success",
                            "The Roma App Id and App Token is valid.", NotificationType.INFORMATION));
        }
    }

    /**
     * Maps an HTTP status to a short internal code and text: 200 keeps the server body, 400/404
     * become 40, 401/403 become 41, 500/503 become 50, and any other status becomes 0 with the
     * network text. For example, 403 becomes code 41 with the AK/SK message, and the body is
     * dropped.
     */
    private static ResponseMessage processLoginMessage(ResponseMessage message) {
        ResponseMessage ret = new ResponseMessage();
        switch (message.getCode()) {
            case OK_int:
                ret.setCode(OK_int);
                ret.setMessage(message.getMessage());
                break;
            case INT_400:
            case INT_404:
                ret.setCode(ERROR_40_int);
                ret.setMessage(ERROR_40_str);
                break;
            case INT_401:
            case INT_403:
                ret.setCode(ERROR_41_int);
                ret.setMessage(ERROR_41_str);
                break;
            case INT_500:
            case INT_503:
                ret.setCode(ERROR_50_int);
                ret.setMessage(ERROR_50_str);
                break;
            default:
                ret.setCode(ERROR_E0_int);
                ret.setMessage(ERROR_E0_str);
        }
        return ret;
    }
}
