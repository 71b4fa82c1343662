package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One CDN of a download strategy: the domain (scheme and host) that replaces the host of a
 * package url, the packet size, the retries and their interval in seconds. The finish count
 * ranks the CDNs that delivered most.
 */
public class CdnStrategy implements Serializable {
    private String Domain;
    private int PacketSizeLimit = 2048;
    private int RetriesNumLimit = 5;
    private int RetriesInterval = 1;
    private int Weight;

    private final AtomicInteger finishCount = new AtomicInteger();

    public String getDomain() {
        return Domain;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    public int getPacketSizeLimit() {
        return PacketSizeLimit;
    }

    public void setPacketSizeLimit(int packetSizeLimit) {
        PacketSizeLimit = packetSizeLimit;
    }

    public int getRetriesNumLimit() {
        return RetriesNumLimit;
    }

    public void setRetriesNumLimit(int retriesNumLimit) {
        RetriesNumLimit = retriesNumLimit;
    }

    public int getRetriesInterval() {
        return RetriesInterval;
    }

    public void setRetriesInterval(int retriesInterval) {
        RetriesInterval = retriesInterval;
    }

    public int getWeight() {
        return Weight;
    }

    public void setWeight(int weight) {
        Weight = weight;
    }

    @JSONField(serialize = false, deserialize = false)
    public int getFinishCount() {
        return finishCount.get();
    }

    public void accumulateFinishCount() {
        finishCount.incrementAndGet();
    }
}
