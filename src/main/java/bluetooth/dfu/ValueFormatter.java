/*
 * Turns a packed version number into text, choosing the bit layout from dataType. Unknown types,
 * types 4 and 7, and any non-positive length all give the plain decimal value.
 */
package bluetooth.dfu;

import java.util.Locale;

public final class ValueFormatter {

   // Renders a packed version value as dotted text according to its encoding type.
   public static String format(int length, int dataType, long value) {
      if (length <= 0)
         return String.valueOf(value);
      if (dataType == 1)
         return String.format(Locale.US, "%d.%d.%d.%d",
               value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF, (value >> 24) & 0xFF);
      if (dataType == 2)
         return String.format(Locale.US, "%d.%d.%d.%d",
               (value >> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
      if (dataType == 3)
         return String.format(Locale.US, "%d.%d.%d.%d",
               value & 0x0F, (value >> 4) & 0xFF, (value >> 12) & 0x7FFF, (value >> 27) & 0x1F);
      // Type 5 uses fields of 4, 8, 9 and 11 bits starting at bit 0.
      if (dataType == 5)
         return String.format(Locale.US, "%d.%d.%d.%d",
               value & 0x0F, (value >> 4) & 0xFF, (value >> 12) & 0x01FF, (value >> 21) & 0x07FF);
      if (dataType == 515)
         return String.format(Locale.US, "%d.%d.%d.%d",
               (value >> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
      if (dataType == 4)
         return String.valueOf(value);
      if (dataType == 7)
         return String.valueOf(value);
      if (dataType == 514)
         return String.format(Locale.US, "%d.%d.%d.%d",
               (value >> 8) & 0xFF, value & 0xFF, (value >> 24) & 0xFF, (value >> 16) & 0xFF);
      return String.valueOf(value);
   }
}
