// Stand-in for the object-storage SDK's client: objects are files under <root>/<region>/<bucket>/<key>.
package com.obs.services;

import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ObsClient implements Closeable {
    private final File root = new File(System.getProperty("standin.obs.root", System.getProperty("user.home") + "/.standin/obs"));
    private final String region;

    // The keys are accepted as given.
    public ObsClient(String ak, String sk, ObsConfiguration config) {
        region = regionOf(config.getEndPoint());
    }

    // "obs.<region>.<domain>" or "<bucket>.obs.<region>.<domain>"; no region part means cn-north-1.
    static String regionOf(String endPoint) {
        String host = URI.create(endPoint.contains("://") ? endPoint : "https://" + endPoint).getHost();
        String[] parts = host.split("\\.");
        for (int i = parts.length - 2; i >= 0; i--) {
            if (parts[i].equals("obs")) {
                return parts[i + 1].endsWith("huaweicloud") ? "cn-north-1" : parts[i + 1];
            }
        }
        throw new IllegalArgumentException("No region in end point " + endPoint);
    }

    private File file(String bucketName, String objectKey) {
        return new File(new File(new File(root, region), bucketName), objectKey);
    }

    public void putObject(String bucketName, String objectKey, InputStream input) throws IOException {
        put(bucketName, objectKey, input, -1, null);
    }

    public void putObject(PutObjectRequest request) throws IOException {
        try (InputStream input = new FileInputStream(request.getFile())) {
            put(request.getBucketName(), request.getObjectKey(), input, request.getFile().length(), request);
        }
    }

    private void put(String bucketName, String objectKey, InputStream input, long total, PutObjectRequest request) throws IOException {
        if (!file(bucketName, "").isDirectory()) {
            // A missing bucket gives an IOException here, whereas the SDK throws its unchecked
            // ObsException.
            throw new IOException("NoSuchBucket: " + bucketName);
        }
        File target = file(bucketName, objectKey);
        // A key ending in "/" becomes a folder and its stream is never read; the SDK uploads it as
        // an empty object.
        if (objectKey.endsWith("/")) {
            target.mkdirs();
            return;
        }
        target.getParentFile().mkdirs();
        ProgressListener listener = request == null ? null : request.getProgressListener();
        long interval = request == null ? 0 : request.getProgressInterval();
        long done = 0;
        long next = interval;
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && interval > 0 && done >= next && done < total) {
                    listener.progressChanged(new ProgressStatus(done, total));
                    next = (done / interval + 1) * interval;
                }
            }
        }
        if (listener != null) {
            listener.progressChanged(new ProgressStatus(done, done));
        }
    }

    public ObsObject getObject(String bucketName, String objectKey) throws IOException {
        return new ObsObject(objectKey, new FileInputStream(file(bucketName, objectKey)));
    }

    public ObsObject getObjectMetadata(String bucketName, String objectKey) throws IOException {
        File file = file(bucketName, objectKey);
        if (objectKey.endsWith("/") ? !file.isDirectory() : !file.isFile()) {
            throw new FileNotFoundException("NoSuchKey: " + bucketName + "/" + objectKey);
        }
        // An object with no content stands for the SDK's ObjectMetadata result.
        return new ObsObject(objectKey, null);
    }

    public List<ObsBucket> listBuckets(ListBucketsRequest request) {
        List<ObsBucket> ret = new ArrayList<>();
        File[] regions = root.listFiles(File::isDirectory);
        if (regions != null) {
            for (File regionDir : regions) {
                File[] buckets = regionDir.listFiles(File::isDirectory);
                for (File bucket : buckets == null ? new File[0] : buckets) {
                    ret.add(new ObsBucket(bucket.getName(), request.isQueryLocation() ? regionDir.getName() : null));
                }
            }
        }
        return ret;
    }

    // Files are objects and folders are "<key>/" objects, in key order.
    public ObjectListing listObjects(ListObjectsRequest request) {
        // Every matching key comes back in one listing; the service pages results, at most 1000
        // keys per call.
        List<ObsObject> ret = new ArrayList<>();
        Path bucket = file(request.getBucketName(), "").toPath();
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        if (Files.isDirectory(bucket)) {
            try (Stream<Path> paths = Files.walk(bucket)) {
                paths.skip(1).forEach(p -> {
                    String key = bucket.relativize(p).toString().replace(File.separatorChar, '/') + (Files.isDirectory(p) ? "/" : "");
                    if (key.startsWith(prefix)) {
                        ret.add(new ObsObject(key, null));
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ret.sort((a, b) -> a.getObjectKey().compareTo(b.getObjectKey()));
        return new ObjectListing(ret);
    }

    /**
     * Nothing to release here; the SDK's client closes its HTTP connections.
     */
    @Override
    public void close() throws IOException {
    }
}
