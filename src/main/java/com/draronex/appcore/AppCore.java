package com.draronex.appcore;

public class AppCore {
}
