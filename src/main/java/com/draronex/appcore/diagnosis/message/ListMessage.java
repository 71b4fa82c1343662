package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 13: a multi-select list; maxSelectedNum is how many items the user may pick.
 */
public class ListMessage implements Serializable {
    public String title;
    public String[] items;
    public int maxSelectedNum;
}
