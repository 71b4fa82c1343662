package com.peldatix;

import com.alibaba.fastjson.serializer.ValueFilter;

// Escape filter for JSON serialization (literal replace vs regex replace)
public final class EscapeFilter implements ValueFilter {

  public final int mode;

  public EscapeFilter(int mode) {
    this.mode = mode;
  }

  @Override
  public final Object process(Object object, String name, Object value) {
    // Mode 0: literal replace; other modes: regex replace
    switch (this.mode) {
      // Mode 0: Literal string replacement
      case 0:
        // Check if value is string
        if (value instanceof String) {
          // Get string representation
          String content = value.toString();
          // Replace \\n with \n
          if (content.contains("\\\\n")) {
            content = content.replace("\\\\n", "\\n");
          }
          // Replace \\r with \r
          if (content.contains("\\\\r")) {
            content = content.replace("\\\\r", "\\r");
          }
          // Replace \\t with \t
          if (content.contains("\\\\t")) {
            content = content.replace("\\\\t", "\\t");
          }
          value = content;
        }
        break;
      // Other modes: Regex string replacement
      default:
        if (value instanceof String) {
          String content = value.toString();
          if (content.contains("\\\\n")) {
            // Replace using regex
            content = content.replaceAll("\\\\n", "\\n");
          }
          if (content.contains("\\\\r")) {
            content = content.replaceAll("\\\\r", "\\r");
          }
          if (content.contains("\\\\t")) {
            content = content.replaceAll("\\\\t", "\\t");
          }
          value = content;
        }
        break;
    }
    return value;
  }
}
