/*
 * Turns cumulative received and transmitted byte counters into usage since the first reading: the
 * first nonzero values given to update become baselines, later calls subtract them, and the
 * getters return the latest differences.
 */
package com.caldebex.tisgpstracker;

public class DataUsage
{
    private static DataUsage instance;
    private long startReceived;
    private long startTransmitted;
    private long currentReceived;
    private long currentTransmitted;
    private long totalReceived;
    private long totalTransmitted;
    private long totalUsed;

    public static DataUsage getInstance()
    {
        if(instance == null)
        {
            instance = new DataUsage();
        }

        return  instance;
    }

    private DataUsage()
    {

    }

    /**
     * A start of 0 counts as unset, so the next call sets it; e.g. calls (5000, 2000) then (8000,
     * 2500) return 0, then 3000 + 500 = 3500.
     */
    public long update(long receivedBytes, long transmittedBytes)
    {
        if(startReceived == 0)
        {
            startReceived = receivedBytes;
        }
        if(startTransmitted == 0)
        {
            startTransmitted = transmittedBytes;
        }
        currentReceived = receivedBytes;
        currentTransmitted = transmittedBytes;

        totalReceived = currentReceived - startReceived;
        totalTransmitted = currentTransmitted - startTransmitted;

        totalUsed = totalReceived + totalTransmitted;

        return totalUsed;
    }

    public long getTotalReceived()
    {
        return totalReceived;
    }

    public long getTotalTransmitted()
    {
        return totalTransmitted;
    }

    /**
     * Divides by one million, so 2500000 bytes gives "2.5 MB".
     */
    public static String displayMB(long bytes)
    {
        return (bytes/1000000D) + " MB";

    }
}
