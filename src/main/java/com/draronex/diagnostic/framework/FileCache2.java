/*
 * Stores keyed cache entries as files in a directory under the app cache dir, with one instance
 * per directory and process kept in a static map. Writes go through FileCache.fileFor and are then
 * registered with FileCache. Reads check existence through fileFor, open the file through newFile,
 * and pass the content to BinaryCodec, which decides whether it has expired or carries a prefix
 * that ends at the first space. Expired entries are deleted through delete2, which also drops
 * FileCache's time and size bookkeeping. Objects are stored with Java serialization, and text is
 * stored as written.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.os.Process;


import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

public final class FileCache2 {

   public static final HashMap instances = new HashMap();
   public FileCache cache;

   /**
    * The lookup key uses getAbsoluteFile and the stored key uses getAbsolutePath, which give the
    * same string, so a second call with the same name in the same process returns the cached
    * instance; if mkdirs fails, a RuntimeException is thrown.
    */
   public static FileCache2 getInstance(Context context, String name) {
      File dir = new File(context.getCacheDir(), name);
      FileCache2 instance;
      if((instance = (FileCache2)instances.get(dir.getAbsoluteFile() + "_" + Process.myPid())) == null) {
         instance = new FileCache2();

         if(!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("can\'t make dirs in " + dir.getAbsolutePath());
         }

         instance.cache = new FileCache(dir);
         instances.put(dir.getAbsolutePath() + "_" + Process.myPid(), instance);
      }

      return instance;
   }

   public final Object readObject(String key) {
      RandomAccessFile file = null;
      byte[] data;
      boolean expired = false;
      try {
         if(!this.cache.fileFor(key).exists()) {
            return null;
         }
         File cacheFile = this.cache.newFile(key);

         file = new RandomAccessFile(cacheFile, "r");
         int length = (int)file.length();
         data = new byte[length];
         file.read(data);
         if(BinaryCodec.isExpired(data)) {
            expired = true;
            data = null;
         } else if(BinaryCodec.hasPrefix(data)) {
            // drop the prefix up to and including the first space
            int start = 0;
            while(true) {
               if(start >= length) {
                  // With no space, start becomes -1 and the copy below starts at 0, keeping the
                  // whole content; with abc xyz, start is 3 and the copy begins at 4.
                  start = -1;
                  break;
               }
               if(data[start] == ' ') {
                  break;
               }
               start++;
            }
            data = BinaryCodec.copyOfRange(data, start + 1, length);
         }
      } catch (Exception e) {
         e.printStackTrace();
         data = null;
      } finally {
         if(file != null) {
            try {
               file.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Deletion waits until the finally block has closed the file.
      if(expired) {
         delete2(key);
      }

      // Deserialization errors, such as a class mismatch, return null rather than throwing.
      if(data != null) {
         ByteArrayInputStream byteStream = null;
         ObjectInputStream objectStream = null;
         try {
            byteStream = new ByteArrayInputStream(data);
            objectStream = new ObjectInputStream(byteStream);
            return objectStream.readObject();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         } finally {
            if(byteStream != null) {
               try {
                  byteStream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            if(objectStream != null) {
               try {
                  objectStream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }

      return null;
   }

   public final String readText(String key) {
      if(!this.cache.fileFor(key).exists()) {
         return null;
      }
      File file = this.cache.newFile(key);

      BufferedReader reader = null;
      boolean expired = false;
      String text;
      try {
         reader = new BufferedReader(new FileReader(file));
         text = "";

         String line;
         // Lines are joined without their line breaks, so multi-line text comes back as one line.
         while((line = reader.readLine()) != null) {
            text = text + line;
         }

         if(BinaryCodec.isExpired(text.getBytes())) {
            expired = true;
            text = null;
         } else if(BinaryCodec.hasPrefix(text.getBytes())) {
            // indexOf returns -1 when there is no space, giving substring(0) and the unchanged
            // text.
            text = text.substring(text.indexOf(' ') + 1, text.length());
         }
      } catch (IOException e) {
         e.printStackTrace();
         text = null;
      } finally {
         if(reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if(expired) {
         delete2(key);
      }

      return text;
   }

   /**
    * Stores a serialized Integer 1 under the key through writeBytes, so readObject on that key
    * yields 1.
    */
   public final void writeFlag(String key) {
      ObjectOutputStream stream = null;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         stream = new ObjectOutputStream(buffer);
         stream.writeObject(Integer.valueOf(1));
         this.writeBytes(key, buffer.toByteArray());
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * The value is written as given, with no prefix. FileCache.register runs in finally, so the file is
    * registered even when the write throws.
    */
   public final void writeText(String key, String value) {
      File file = this.cache.fileFor(key);
      BufferedWriter writer = null;
      try {
         // FileWriter replaces any earlier content, and the buffer is flushed in finally before
         // close.
         writer = new BufferedWriter(new FileWriter(file), 1024);
         writer.write(value);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if(writer != null) {
            try {
               writer.flush();
               writer.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         FileCache.register(this.cache, file);
      }
   }

   public final void writeBytes(String key, byte[] value) {
      File file = this.cache.fileFor(key);
      FileOutputStream stream = null;
      try {
         // FileOutputStream replaces any earlier content, and register runs in finally even when
         // the write fails.
         stream = new FileOutputStream(file);
         stream.write(value);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(stream != null) {
            try {
               stream.flush();
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         FileCache.register(this.cache, file);
      }
   }

   /**
    * The result of delete is ignored, and a missing file is not an error. A registered file gives
    * back its size and count.
    */
   public final void delete2(String key) {
      File file = this.cache.fileFor(key);
      file.delete();
      this.cache.fileTimes.remove(file);
      Long size = this.cache.fileSizes.remove(file);
      if (size != null) {
         // The totals shrink by the recorded size, not by the file's current length, and only when
         // the file was registered.
         this.cache.totalBytes.addAndGet(-size);
         this.cache.fileCount.addAndGet(-1);
      }
   }
}
