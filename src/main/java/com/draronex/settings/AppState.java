package com.draronex.settings;

public class AppState {
}
