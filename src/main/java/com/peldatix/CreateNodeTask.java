/*
 * Creates a file or a directory at a path and reports the outcome to the page as a
 * STORAGE_OPERATION_RESULT event with operation code ADD_NODE and the source path. The createFile
 * flag chooses which kind of node is made. Every failure is printed and ends as state false
 * instead of propagating, so the event is posted on every run.
 */
package com.peldatix;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.files.FileUtils;

public final class CreateNodeTask implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final String path;
   public final boolean createFile;

   public CreateNodeTask(DiagnosticApplicationPlugin plugin, String path, boolean createFile) {
      this.plugin = plugin;
      this.path = path;
      this.createFile = createFile;
   }

   @Override
   public final void run() {
      JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
      result.optCode = "ADD_NODE";
      String path = this.path;
      result.fromPath = path;
      boolean created = false;

      try {
         String parent = (new File(path)).getParent();
         // A parent that exists as a plain file blocks creation. A path with no parent component
         // makes new File(null) throw, and the catch turns that into state false as well.
         if((new File(parent)).isFile()) {
            throw new Exception("root must be a directory.");
         }

         boolean createFile = this.createFile;
         File file = new File(path);
         if(createFile) {
            // An existing file counts as success, so repeating the call reports true.
            if(file.exists()) {
               created = true;
            } else {
               try {
                  created = file.createNewFile();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         } else {
            // For directories, success means that ensureDirectory returned a non-empty path.
            created = !TextUtils.isEmpty(FileUtils.ensureDirectory(path));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      result.state = created;
      JavascriptEvent event = new JavascriptEvent();
      event.setFrom("FileSystem");
      event.setData(result);
      event.setCode("STORAGE_OPERATION_RESULT");
      this.plugin.retResult(event.toString(), true);
   }
}
