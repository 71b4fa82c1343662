package com.peldatix;

import java.io.File;
import java.io.FilenameFilter;

// File name filter backed by MainActivity
public final class DiagnosisFileFilter implements FilenameFilter {
  @Override
  public final boolean accept(File dir, String filename) {
    return MainActivity.isSplashFrame(dir, filename);
  }
}
