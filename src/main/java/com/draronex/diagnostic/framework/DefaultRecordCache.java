/*
 * Record cache whose misses create DefaultSession records with clientId set to the requested id.
 */
package com.draronex.diagnostic.framework;

// 默认记录缓存类
public final class DefaultRecordCache extends RecordCache {

	public DefaultRecordCache() {
		super(0);
	}

	public ServiceTag create(long tag) {
		DefaultSession record = new DefaultSession();
		record.clientId = tag;
		return record;
	}
}
