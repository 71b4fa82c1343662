/*
 * Creates and starts one DownloadScheduler per device. Each scheduler shares that device's
 * DownloadEntry from entryFactory and gets its own running-task map and lock, all assigned before
 * start() is called.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.RecordCache;
import com.draronex.diagnostic.framework.ServiceTag;

import java.util.concurrent.ConcurrentHashMap;

public final class DownloadSchedulerFactory extends RecordCache {
public DownloadEntryFactory entryFactory;

	@Override
	public final ServiceTag create(long device) {
		DownloadEntry entry = (DownloadEntry) entryFactory.getOrCreate(device);
		DownloadScheduler client = new DownloadScheduler("DownloadSchr$1");
		client.clientId = device;
		client.entry = entry;
		client.runningTasks = new ConcurrentHashMap();
		client.lock = new Object();
		client.start();
		return client;
	}

	public DownloadSchedulerFactory(int i) {
		super(i);
	}
}
