/*
 * Maps resource ids to Resource objects for ResServerImpl. It also offers a shared lock object
 * that callers hold around check-then-act sequences, because the individual methods do not lock.
 */
package com.draronex.sharedres_core.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 共享资源的容器，包揽一些常用操作
 */
public class ResourceContainer {

    private Map<Integer, Resource> resources;
    private Object syncroot;

    protected ResourceContainer() {
        // The concurrent map keeps single reads and writes consistent. Combined steps such as
        // containsKey followed by put still need the syncroot.
        resources = new ConcurrentHashMap();
        syncroot = new Object();
    }

    /**
     * 返回用于锁定资源ＩＤ集的对象，这一个工具类中几乎所有的跟资源ＩＤ相关的方法都没有做锁定，需要时请调用此对象进行锁定
     */
    public Object getSyncroot() {
        return syncroot;
    }

    /**
     * 注册一个共享资源
     *
     * @param resource 共享资源对象
     */
    public boolean register(Resource resource) {
        if (resources.containsKey(resource.getResId())) {
            return false;
        }
        resources.put(resource.getResId(), resource);
        return true;
    }

    /**
     * 注销一个共享资源
     *
     * @param resId 资源ＩＤ
     */
    public boolean unregister(int resId) {
        // Returns false only when the resource exists and still has holders; an unknown id counts
        // as success. dispose runs before removal, so the holder list is cleared.
        if (resources.containsKey(resId)) {
            if (!resources.get(resId).isFree()) {
                return false;
            }
            resources.get(resId).dispose();
            resources.remove(resId);
        }
        return true;
    }

    /**
     * 注销所有共享资源
     */
    public void clean() {
        // Resources that still have holders stay in place, because unregister refuses them.
        for (Integer key : resources.keySet()) {
            unregister(key);
        }
    }

    /**
     * 释放某持有者占有的所有资源
     *
     * @param applicantId 持有者ＩＤ
     */
    public void releaseApplicantResources(String applicantId) {
        // Called when an applicant unregisters or dies. It removes the applicant from every
        // resource's holders without unregistering any resource.
        for (Resource r : resources.values()) {
            r.removeHolder(applicantId);
        }
    }

    /**
     * 返回已注册的共享资源数量
     */
    public int size() {
        return resources.size();
    }

    /**
     * 返回某共享资源对象
     *
     * @param resId 资源ＩＤ
     */
    public Resource getResource(int resId) {
        if (resources.containsKey(resId)) {
            return resources.get(resId);
        }
        return null;
    }

}
