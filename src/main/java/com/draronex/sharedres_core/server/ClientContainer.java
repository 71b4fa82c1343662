/*
 * Keeps registered AIDL clients keyed by id in a concurrent map and sends server events to them
 * through their IResApplicant callbacks. ResServerImpl owns one instance: it adds and removes
 * clients as they register, unregister or die, and relays broadcasts here.
 */
package com.draronex.sharedres_core.server;

import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AIDL接口客户端管理容器
 */
public class ClientContainer {

    private Map<String, ClientInfo> clients;

    protected ClientContainer() {
        clients = new ConcurrentHashMap();
    }

    /**
     * 注册一个客户端
     *
     * @param clientId 客户端ID
     * @param client   客户端对象
     */
    public void register(String clientId, ClientInfo client) {
        // A later registration with the same id replaces the earlier entry, so each id maps to at
        // most one client.
        if (clients.containsKey(clientId)) {
            clients.remove(clientId);
        }
        clients.put(clientId, client);
    }

    /**
     * 注册一个客户端
     *
     * @param client 客户端对象
     */
    public void register(ClientInfo client) {
        register(client.getId(), client);
    }

    /**
     * 注销一个客户端
     *
     * @param clientId 客户端ID
     */
    public void unregister(String clientId) {
        clients.remove(clientId);
    }

    /**
     * 已注册客户端数量
     */
    public int size() {
        return clients.size();
    }

    /**
     * 获取一个客户端对象
     *
     * @param clientId 客户端ID
     */
    public ClientInfo getClient(String clientId) {
        // Returns null for unknown ids, including ids already unregistered.
        if (clients.containsKey(clientId)) {
            return clients.get(clientId);
        } else {
            return null;
        }
    }

    /**
     * 将事件广播给所有客户端
     *
     * @param applicantId 事件发起者ＩＤ
     * @param resId       资源ＩＤ
     * @param eventId     事件ＩＤ
     * @param eventData   事件数据
     */
    public void broadcastEvent(String applicantId, int resId, int eventId, String eventData) throws RemoteException {
        for (ClientInfo client : clients.values()) {
            // The sender is skipped, so a client is not sent its own broadcast. A RemoteException
            // from one client is printed, and the remaining clients are still notified.
            if (!client.getId().equals(applicantId)) {
                try {
                    client.getClient().onResServerEvent(applicantId, resId, eventId, eventData);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 系统销毁时的一系列清理操作
     */
    public void whenSystemDestroy() {
        //通知所有客户端系统将销毁
        for (ClientInfo client : clients.values()) {
            // Unlike broadcastEvent, every registered client is notified here, and any exception
            // is caught per client so the loop continues.
            try {
                client.getClient().onResServerEvent("SharedResourceSystem", 2023,
                        100, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
