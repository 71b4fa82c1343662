/*
 * Describes one shared resource: its id, its owner, a cap on concurrent holders and the current
 * holder list. addHolder and removeHolder maintain the list, keyed by applicant id. isFree tells
 * ResourceContainer whether the resource may be unregistered. The list is not synchronized;
 * ResServerImpl calls these methods while holding the container's sync object.
 */
package com.draronex.sharedres_core.server;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享资源描述
 */
public class Resource {

    /**
     * 资源ＩＤ
     */
    public int getResId() {
        return resId;
    }

    /**
     * 最大持有者数
     */
    public int getMaxUsers() {
        return maxUsers;
    }

    /**
     * 该资源的创建者
     */
    public String getOwner() {
        return owner;
    }

    private int resId;
    /**
     * Holder limit checked in addHolder. With a value of 0 or less, no applicant can ever lock the
     * resource.
     */
    private int maxUsers;
    private List<ResourceHolder> currentHolders;
    private String owner;

    public Resource(int resId, int maxUsers, String owner) {
        this.resId = resId;
        this.maxUsers = maxUsers;
        this.owner = owner;
        currentHolders = new ArrayList<ResourceHolder>();
    }

    /**
     * 判断资源是否在假释状态或是否已经释放资源给系统
     *
     * @return true/false
     */
    public boolean isFree() {
        // Also true after dispose has set the list to null.
        return currentHolders == null || currentHolders.size() == 0;
    }

    /**
     * 添加此资源的一个持有者
     *
     * @param clientId  持有者ＩＤ
     * @param claimTime 要抓住其多长毫秒
     * @return 是否成功，如果已超最大可持有数，即返回false
     */
    public boolean addHolder(String clientId, long claimTime) {
        ResourceHolder holder = findHolder(clientId);
        // An existing holder keeps its slot and its lockedTime; only claimTime is replaced.
        if (holder != null) {
            holder.claimTime = claimTime;
        } else {
            int count = currentHolders == null ? 0 : currentHolders.size();
            // Example: with maxUsers 1 and one other holder, count is 1, so the call returns
            // false.
            if (count >= maxUsers) {
                return false;
            } else {
                holder = new ResourceHolder();
                holder.claimTime = claimTime;
                holder.applicantId = clientId;
                holder.lockedTime = System.currentTimeMillis();
                currentHolders.add(holder);
            }
        }
        return true;
    }

    /**
     * 注销此资源的一个持有者
     *
     * @param clientId 持有者ＩＤ
     */
    public void removeHolder(String clientId) {
        ResourceHolder holder = findHolder(clientId);
        if (holder != null) {
            currentHolders.remove(holder);
        }
    }

    /**
     * 释放所引用的对象以及自身对象
     */
    public void dispose() {
        if (currentHolders != null) {
            currentHolders.clear();
        }
        currentHolders = null;
    }

    private ResourceHolder findHolder(String clientId) {
        ResourceHolder holder = null;
        // Guards the loop below against the null list left by dispose.
        if (isFree()) {
            return holder;
        }
        for (ResourceHolder h : currentHolders) {
            if (clientId.equals(h.applicantId)) {
                holder = h;
                break;
            }
        }
        return holder;
    }

    /**
     * 资源持有者
     */
    public static class ResourceHolder {
        /**
         * claimTime is stored as given. lockedTime is the wall-clock millisecond time of the first
         * lock, and a relock does not change it.
         */
        public String applicantId;
        public long claimTime;
        public long lockedTime;
    }
}
