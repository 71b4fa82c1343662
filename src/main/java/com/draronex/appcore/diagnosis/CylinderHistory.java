/*
 * A snapshot list plus cursor; reset empties the list and rewinds the cursor.
 */
package com.draronex.appcore.diagnosis;

import java.util.ArrayList;

public final class CylinderHistory {

  public ArrayList entries;
  public int cursor;

  void reset() {
    cursor = 0;
    if (null != entries) {
      entries.clear();
    }
  }
}
