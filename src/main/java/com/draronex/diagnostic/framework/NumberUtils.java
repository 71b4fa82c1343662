/*
 * Checks whether a string, after trimming, is an optional minus sign, digits, an optional dot and
 * optional digits.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.util.regex.Pattern;

// 数值工具类
public final class NumberUtils {

   /**
    * -12.5 and 3. match, while .5, +1 and 1e3 do not.
    */
   public static final Pattern NUMBER_PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");

   public static boolean isNumeric(String value) {
      boolean result = true;
      if(TextUtils.isEmpty(value)) {
         result = false;
      } else {
         String trimmed = value.trim();
         if(!NUMBER_PATTERN.matcher(trimmed).matches()) {
            result = false;
         }
      }
      return result;
   }
}
