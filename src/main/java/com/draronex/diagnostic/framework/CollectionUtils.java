/*
 * Tests whether a string is in an array, exactly or ignoring case, and checks arrays, maps and
 * lists for null or empty.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public final class CollectionUtils {

   /**
    * Unlike containsIgnoreCase, a null values array throws here. In both methods a null or empty
    * value gives false, so an empty string never matches even if the array holds one, and a null
    * element reached before a match throws.
    */
   public static boolean contains(String value, String[] values) {
      if(values.length == 0) {
         return false;
      } else if(TextUtils.isEmpty(value)) {
         return false;
      } else {
         int count = values.length;

         for(int i = 0; i < count; ++i) {
            if(values[i].equals(value)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Matches with String.equalsIgnoreCase, e.g. abc matches ABC.
    */
   public static boolean containsIgnoreCase(String value, String[] values) {
      if(values != null && values.length != 0) {
         if(TextUtils.isEmpty(value)) {
            return false;
         } else {
            int count = values.length;

            for(int i = 0; i < count; ++i) {
               if(values[i].equalsIgnoreCase(value)) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean isEmptyArray(Object[] array) {
      return array == null || array.length == 0;
   }

   public static boolean isEmptyMap(Map map) {
      return map == null || map.size() == 0;
   }

   public static boolean isEmptyList(List list) {
      return list == null || list.size() == 0;
   }

   public static boolean isEmptyObjectArray(Object[] array) {
      return array == null || array.length == 0;
   }
}
