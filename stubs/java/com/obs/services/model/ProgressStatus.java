// Stand-in for the object-storage SDK's upload progress state.
package com.obs.services.model;

public class ProgressStatus {
    private final long transferredBytes;
    private final long totalBytes;

    public ProgressStatus(long transferredBytes, long totalBytes) {
        this.transferredBytes = transferredBytes;
        this.totalBytes = totalBytes;
    }

    public int getTransferPercentage() {
        return totalBytes <= 0 ? 100 : (int) (transferredBytes * 100 / totalBytes);
    }
}
