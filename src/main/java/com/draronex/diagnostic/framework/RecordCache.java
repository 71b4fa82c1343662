/*
 * Keeps records in a concurrent map keyed by long id, boxed to Long. Subclasses supply create,
 * which getOrCreate calls on a miss and then stores the result.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.ConcurrentHashMap;

// 记录缓存类
public abstract class RecordCache {
   public final ConcurrentHashMap entries;

   /**
    * Every kind, whether 1 or any other value, gets the same empty ConcurrentHashMap.
    */
   public RecordCache(int kind) {
      switch (kind) {
         case 1:
            this.entries = new ConcurrentHashMap();
            return;
         default:
            this.entries = new ConcurrentHashMap();
            return;
      }
   }

   /**
    * 根据记录ID生成记录类型
    */
   public abstract ServiceTag create(long id);

    /**
     * 根据记录ID查找记录缓存
     */
    public Object get(long id) {
        // If another thread removes the id between containsKey and get, get returns null, the same
        // result as a miss.
        if (entries.containsKey(id)) {
            return entries.get(id);
        }
        return null;
    }

    /**
     * 添加或修改记录缓存
     *
     * @param id           记录缓存ID
     * @param sessionState 记录缓存信息
     */
    public void put(long id, SessionState sessionState) {
        // Removing first gives the same end state as a plain put, which replaces the value.
        if (entries.containsKey(id)) {
            // 移除记录
            entries.remove(id);
        }
        // 添加新的记录
        entries.put(id, sessionState);
    }

    /**
     * 移除指定记录ID的缓存
     */
    public void remove(long id) {
        if (entries.containsKey(id)) {
            entries.remove(id);
        }
    }

    /**
     * 根据ID获取或创建记录
     */
    public ServiceTag getOrCreate(long id) {
        ServiceTag ent;
        if (!this.entries.containsKey(id)) {
            ent = create(id);
            this.entries.put(id, ent);
        } else {
            // The stored entry must be a ServiceTag, or the cast throws ClassCastException.
            ent = (ServiceTag) this.entries.get(id);
        }
        return ent;
    }
}
