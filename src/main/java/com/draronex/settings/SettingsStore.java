package com.draronex.settings;

public class SettingsStore {
}
