/*
 * Derives Kubernetes CPU and memory quantities for a pod from an instance size. The size sets base
 * amounts in MB and millicores. With Docker-in-Docker on, the build container gets 75% of each
 * base and the DinD container 25%. Without it, the build container gets the full base and the DinD
 * container gets zero. Each limit is twice its request, and each getter returns a new Quantity
 * built from a string such as "768Mi" or "250m".
 */
package io.raldavio.ksb.kubernetes.models;

import io.fabric8.kubernetes.api.model.Quantity;
import io.raldavio.ksb.models.domain.instance.InstanceSize;

import java.text.DecimalFormat;

import org.apache.commons.lang.NotImplementedException;

public class KubePodResources {
    public static final String POD_REQUEST_MEMORY = "memory";
    public static final String POD_REQUEST_CPU = "cpu";

    // In MB
    public static final int SMALL_MEM_REQUEST_MB = 512;
    public static final int MEDIUM_MEM_REQUEST_MB = 1024;
    public static final int LARGE_MEM_REQUEST_MB = 2048;

    // In m
    public static final int SMALL_CPU_REQUEST = 250;
    public static final int MEDIUM_CPU_REQUEST = 500;
    public static final int LARGE_CPU_REQUEST = 1000;

    /**
     * Chooses the unit suffix in getAmount: Mi for memory, m for CPU.
     */
    private enum ResourceType {
        MEMORY,
        CPU,
    }

    /**
     * Fixed at construction; it decides how the base amounts are split between the build and DinD
     * containers.
     */
    private boolean isDinD;
    private int memoryAmount;
    private int cpuAmount;

    public KubePodResources(InstanceSize size) {
        this(size, false);
    }

    public KubePodResources(InstanceSize size, boolean isDinD) {
        // A null size is treated as SMALL.
        size = size == null ? InstanceSize.SMALL : size;
        this.isDinD = isDinD;

        switch (size) {
            case SMALL:
                memoryAmount = SMALL_MEM_REQUEST_MB;
                cpuAmount = SMALL_CPU_REQUEST;
                break;
            case MEDIUM:
                memoryAmount = MEDIUM_MEM_REQUEST_MB;
                cpuAmount = MEDIUM_CPU_REQUEST;
                break;
            case LARGE:
                memoryAmount = LARGE_MEM_REQUEST_MB;
                cpuAmount = LARGE_CPU_REQUEST;
                break;
            // Any InstanceSize value without a case here throws, so a new size needs its own
            // branch.
            default:
                throw new NotImplementedException();
        }
    }

    public Quantity getMemoryRequestAmount()  { return new Quantity(getBuildAmount(ResourceType.MEMORY, memoryAmount, false, isDinD)); }
    public Quantity getMemoryLimitAmount()    { return new Quantity(getBuildAmount(ResourceType.MEMORY, memoryAmount, true, isDinD)); }

    /**
     * Without DinD the fraction is 0, so these DinD getters return "0Mi" and "0m".
     */
    public Quantity getDinDMemoryRequestAmount()  { return new Quantity(getDinDAmount(ResourceType.MEMORY, memoryAmount, false, isDinD)); }
    public Quantity getDinDMemoryLimitAmount()    { return new Quantity(getDinDAmount(ResourceType.MEMORY, memoryAmount, true, isDinD)); }

    public Quantity getCpuRequestAmount()     { return new Quantity(getBuildAmount(ResourceType.CPU, cpuAmount, false, isDinD)); }
    public Quantity getCpuLimitAmount()       { return new Quantity(getBuildAmount(ResourceType.CPU, cpuAmount, true, isDinD)); }

    public Quantity getDinDCpuRequestAmount()     { return new Quantity(getDinDAmount(ResourceType.CPU, cpuAmount, false, isDinD)); }
    public Quantity getDinDCpuLimitAmount()       { return new Quantity(getDinDAmount(ResourceType.CPU, cpuAmount, true, isDinD)); }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat("#.##");
        // Reports the base amounts, not the DinD split; for example, MEDIUM gives "1024MB RAM -
        // 0.5 CPU".
        return String.format("%sMB RAM - %s CPU", memoryAmount, df.format(cpuAmount / 1000D));
    }

    private String getBuildAmount(ResourceType type, int amount, boolean isLimit, boolean isDinD) {
        // For example, MEDIUM with DinD gives a build memory request of 1024 * 0.75 = 768Mi and a
        // limit of 1536Mi.
        double fraction = isDinD ? 0.75 : 1;
        return getAmount(type, amount, fraction, isLimit);
    }

    private String getDinDAmount(ResourceType type, int amount, boolean isLimit, boolean isDinD) {
        // For example, MEDIUM with DinD gives a DinD memory request of 1024 * 0.25 = 256Mi and a
        // limit of 512Mi.
        double fraction = isDinD ? 0.25 : 0;
        return getAmount(type, amount, fraction, isLimit);
    }

    private String getAmount(ResourceType type, int amount, double fraction, boolean isLimit) {
        // Limits double the fraction; for example, LARGE without DinD gives a CPU request of 1000m
        // and a CPU limit of 2000m.
        double finalFraction = isLimit ? 2 * fraction : fraction;
        // The cast drops any fraction, e.g. SMALL DinD CPU 250 * 0.25 = 62.5 gives 62m.
        int scaledAmount = (int)(amount * finalFraction);

        switch (type) {
            case MEMORY:
                return String.format("%sMi", scaledAmount);
            case CPU:
                return String.format("%sm", scaledAmount);
            default:
                throw new NotImplementedException();
        }
    }
}
