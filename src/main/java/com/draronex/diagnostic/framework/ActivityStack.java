/*
 * Keeps one shared instance holding a stack of activities that callers can remove entries from or
 * write, entry by entry, to the verbose Lifecycle log.
 */
package com.draronex.diagnostic.framework;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Stack;

public final class ActivityStack {

   public static final ActivityStack instance;
   public WeakReference topActivity;
   public Object lock;
   public Stack activities;

   static {
      ActivityStack stack = new ActivityStack();
      stack.lock = new Object();
      stack.activities = new Stack();
      instance = stack;
   }

   public final void remove(Activity activity) {
      Stack stack;
      // search returns -1 for an absent activity, so removal runs only when the activity is on the
      // stack, and a null or empty stack is skipped.
      if((stack = this.activities) != null && stack.size() > 0 && -1 != stack.search(activity)) {
         stack.remove(activity);
      }
   }

   public final void logActivities() {
      Stack stack = this.activities;
      if(stack != null && stack.size() > 0) {
         for(Object item : stack) {
            Activity activity = (Activity)item;
            Log.v("Lifecycle", "----on activity show: " + activity.getClass().getSimpleName() + ", " + activity);
         }
      }
   }
}
