package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 1: a menu page, its title and the item texts in engine order.
 */
public class MenuMessage implements Serializable {
    public String title;
    public String[] items;
}
