package com.draronex.settings;

public class StateTracker {
}
