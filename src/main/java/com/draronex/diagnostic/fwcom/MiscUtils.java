package com.draronex.diagnostic.fwcom;

public class MiscUtils {
}
