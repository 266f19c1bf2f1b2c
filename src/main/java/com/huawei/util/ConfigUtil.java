/*
 * Static helpers for training job settings: parameter lists to and from "label=value;" text,
 * millisecond durations as clock text, local and OBS path handling, opening links and default
 * names. processObsJobConfig checks that the OBS bucket and data path exist. It then rewrites the
 * paths in the Config in place and derives code, boot, output and log locations under the job
 * name. It returns the first problem as a message, or null on success. getModuleDir and getSubPath
 * together make local paths relative to the module directory.
 */
package com.huawei.util;

import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.roma.Bucket;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.Parameter;
import com.huawei.service.CredentialService;
import com.huawei.service.ObsService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ConfigUtil {

    /**
     * Entries with a blank label or value are skipped. For [a=1, b=2] the builder holds "a=1;b=2;"
     * and the trailing ";" is cut, giving "a=1;b=2". A null or empty list, or one with no usable
     * entry, gives "".
     */
    public static String convertListParameterToString(List<Parameter> parameters) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(parameters)) {
            for (Parameter parameter : parameters) {
                if (!StringUtils.isBlank(parameter.getLabel()) && !StringUtils.isBlank(parameter.getValue())) {
                    sb.append(parameter.getLabel() + "=" + parameter.getValue());
                    sb.append(";");
                }
            }
        }
        String parameterString = sb.toString();
        return parameterString.endsWith(";") ? parameterString.substring(0, parameterString.length() - 1) : "";
    }

    /**
     * Returns null, not an empty list, for blank input. "a=1; b =2;c" gives a=1 and b=2: "c" has
     * no value and is dropped, and the parts are trimmed. Each "=" separates and empty tokens are
     * dropped, so "x=1=2" keeps value 1.
     */
    public static List<Parameter> convertStringToListParameter(String parameterString) {
        if (StringUtils.isBlank(parameterString)) {
            return null;
        }
        String[] parameters = StringUtils.split(parameterString, ";");
        if (parameters == null) {
            return null;
        }

        List<Parameter> parameterList = new ArrayList<>();
        for (String oneParameterString : parameters) {
            String[] parts = StringUtils.split(oneParameterString, "=");
            String label = parts.length > 0 ? parts[0] : null;
            String value = parts.length > 1 ? parts[1] : null;
            if (StringUtils.isNotBlank(label) && StringUtils.isNotBlank(value)) {
                Parameter parameter = new Parameter();
                parameter.setLabel(label.trim());
                parameter.setValue(value.trim());
                parameterList.add(parameter);
            }
        }
        return parameterList;
    }

    /**
     * Compares canonical paths. For module /p/m and file /p/m/src/a/x.py the loop climbs until the
     * parent is /p/m and returns /p/m/src; a file directly in /p/m returns /p/m.
     */
    public static String getCodeFolder(String modulePath, String filePath) throws IOException {
        File dir = new File(modulePath);
        File file = new File(filePath);
        String moduleDir = dir.getCanonicalPath();
        if (file.getParentFile().getCanonicalPath().equals(moduleDir)) {
            return moduleDir;
        }
        while (!file.getParentFile().getCanonicalPath().equals(moduleDir)) {
            file = file.getParentFile();
        }
        return file.getCanonicalPath();
    }

    /**
     * Takes milliseconds; zero or negative gives "00:00:00". For 3725000 ms: totalSecond 3725,
     * hour 1, minute 125 / 60 = 2, second 3725 - 3600 - 120 = 5, so "01:02:05". Hours are not
     * capped at 24.
     */
    public static String convertToTime(long duration) {
        if (duration <= 0) {
            return "00:00:00";
        }

        long totalSecond = duration / 1000;
        long hour = totalSecond / 60 / 60;
        long minute = totalSecond % 3600 / 60;
        long second = totalSecond - hour * 3600 - minute * 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    public static String processObsJobConfig(Config config, Module module, Project project) {
        if (config == null || module == null || project == null) {
            return "Parameter is invalid";
        }
        Credential credential = SingleInstance.getInstance().getCredential();
        String region = CredentialService.getRegionNameById(credential.getRegion());
        String obsPath = config.getObsPath();
        String[] obsPathArray = StringUtils.split(obsPath, '/'); // The first array element should be obs bucket
        String obsBucket = obsPathArray[0];
        Bucket bucket = new Bucket();
        // One Bucket instance serves both existence checks, and its id is read right after each
        // check, so the order of checks and id reads must be kept.
        if (!ObsService.isBucketExist(obsBucket, bucket)) {
            return "Check config '" + config.getObsBucketLabel()
                    + "' failed. Can not find bucket in region " + region
                    + ", please create it first or use an existed bucket. \n"
                    + ObsService.getViewAddress(credential);
        }
        config.setObsBucket(obsBucket);
        config.setObsBucketId(bucket.getId());
        String obsPathWithoutBucket = convertArrayToStringWithoutFirstElement(obsPathArray); // obsPath without bucket
        // Splitting drops empty pieces, so "/bkt/dir" gives bucket "bkt" and rest "dir/",
        // normalised to "/bkt/dir/". The trailing slash lets the job name be appended directly.
        config.setObsPath("/" + obsBucket + "/" + obsPathWithoutBucket);

        String dataDirOnObs = config.getDataDirOnObs();
        String[] dataPathArray = StringUtils.split(dataDirOnObs, '/');
        String dataPathBucket = dataPathArray[0];
        if (!ObsService.isBucketExist(dataPathBucket, bucket)) {
            return "Check config '" + config.getDataDirOnObsLabel()
                    + "' failed. Can not find path in region " + region
                    + ", please create it first and then upload your training data to it.";
        }
        config.setDataDirOnObsBucketId(bucket.getId());
        String dataPathWithoutBucket = convertArrayToStringWithoutFirstElement(dataPathArray); // dataPath without bucket
        // A path inside the bucket is only checked when one is given
        if (StringUtils.isNotBlank(dataPathWithoutBucket)) {
            if (!ObsService.isObjectExist(dataPathBucket, config.getDataDirOnObsBucketId(), dataPathWithoutBucket)) {
                return "Check config '" + config.getDataDirOnObsLabel()
                        + "' failed. Can not find path in region " + region
                        + ", please create it first and then upload your training data to it.";
            }
        }
        // With nothing after the bucket this becomes "/bkt/".
        config.setDataDirOnObs("/" + dataPathBucket + "/" + dataPathWithoutBucket);

        String jobName = SingleInstance.getInstance().getJob(project).getConfiguration().getJobName();
        // For obsPath "/bkt/dir/" and job "job1" the prefix is "/bkt/dir/job1", under which the
        // code, output and log folders go.
        String prefix = config.getObsPath() + jobName;
        String modulePath = getModuleDir(module);
        String subStr = getSubPath(config.getCodeDirectoryLocal(), modulePath);
        if (subStr.isEmpty()) {
            config.setCodeDirOnObs(prefix + "/code/");
        } else {
            config.setCodeDirOnObs(prefix + "/code/" + convertToLinuxFormat(subStr) + "/");
        }

        config.setBootFilePathOnObs(prefix + "/code/" + convertToLinuxFormat(getSubPath(config.getBootFilePathLocal(), modulePath)));
        config.setTrainOutputDirOnObs(prefix + "/output/");
        config.setTrainOutputLogDirOnObs(prefix + "/log/");
        if (SingleInstance.getInstance().getCredential().isHec()) {
            try {
                // The offset strips "/", the bucket name and the next "/": for bucket "bkt",
                // "/bkt/dir/job1/log/" becomes "dir/job1/log/". Only HEC credentials create the
                // directory here.
                ObsService.createObsDir(obsBucket, config.getTrainOutputLogDirOnObs().substring(obsBucket.length() + 2));
            } catch (Exception e) {
                return "Failed to create training log directory on OBS. OBS exception: " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * ["bkt", "a", "b"] gives "a/b/"; a one-element array gives "".
     */
    private static String convertArrayToStringWithoutFirstElement(String[] array) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : array) {
            if (first) {
                first = false;
            } else {
                sb.append(s).append("/");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the part below the module without its leading separator, or "" when either path is
     * empty, both are equal or the code path lies outside. "/p/m/src/train.py" under "/p/m" gives
     * "src/train.py".
     */
    private static String getSubPath(String codePath, String modulePath) {
        if (StringUtils.isEmpty(codePath) || StringUtils.isEmpty(modulePath) || !codePath.startsWith(modulePath)) {
            return "";
        }
        if (StringUtils.equals(codePath, modulePath)) {
            return "";
        }
        // A sibling such as "/p/mm" shares the prefix of "/p/m" but is not under it.
        if ("/\\".indexOf(codePath.charAt(modulePath.length())) < 0) {
            return "";
        }
        return codePath.substring(modulePath.length() + 1);
    }

    public static String getModuleDir(Module module) {
        if (module == null) {
            return "";
        }
        // On Windows the slashes become backslashes so the result can prefix-match local Windows
        // paths in getSubPath.
        String moduleDir = module.getModuleFile().getParent().getParent().getCanonicalPath();
        if (SingleInstance.getInstance().isWinOS()) {
            return convertToWindowsFormat(moduleDir);
        }
        return moduleDir;
    }

    private static String convertToWindowsFormat(String string) {
        if (string == null) {
            return null;
        }
        return string.replace('/', '\\');
    }

    private static String convertToLinuxFormat(String string) {
        if (string == null) {
            return null;
        }
        return string.replace('\\', '/');
    }

    /**
     * Blank URLs are ignored. Unsupported desktop browsing or an IOException from browse shows a
     * warning dialog instead.
     */
    public static void linkToUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        if (!Desktop.isDesktopSupported()) {
            showLinkError(url);
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(URI.create(url));
        } catch (IOException e) {
            showLinkError(url);
        }
    }

    private static void showLinkError(String url) {
        JOptionPane.showMessageDialog(null, "Failed to launch the link: " + url, "Launch link error", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The suffix is the current time as "MM-dd-HH". If the regex rejects the full name, the
     * project name is dropped and prefix + suffix is returned without being checked again.
     */
    public static String generateName(String prefix, String projectName, String nameRegex) {
        String suffix = getSuffix();
        String name = prefix + projectName + "-" + suffix;
        if (nameRegex != null && !Pattern.matches(nameRegex, name)) {
            name = prefix + suffix;
        }
        return name;
    }

    private static String getSuffix() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-HH");
        return sdf.format(d);
    }
}
