/*
 * Holds a thread-safe queue of pending items and lazily creates a single SettingsStore and a
 * single PatchManager, each given this queue as its host. The getters are synchronized, so
 * concurrent first calls share one instance.
 */
package com.draronex.diagnostic.framework;

import com.draronex.settings.SettingsStore;

import patch.PatchManager;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {
    public final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue();
    public SettingsStore settings;
    public PatchManager config;

   public MessageQueue() {
      (new Random((int)System.currentTimeMillis())).nextInt();
   }

   public final void clear() {
      this.pending.clear();
   }

   /**
    * ConcurrentLinkedQueue rejects null, so enqueue(null) throws NullPointerException.
    */
   public final void enqueue(Object item) {
      this.pending.offer(item);
   }

    public final synchronized SettingsStore getSettings() {
        if (settings == null) {
            SettingsStore req = new SettingsStore();
            req.host = this;
            settings = req;
        }

        return settings;
    }

    public final synchronized PatchManager getConfig() {
        if (config == null) {
            PatchManager req = new PatchManager();
            req.host = this;
            config = req;
        }

        return config;
    }

}
