/*
 * Builds a DiagnosticPackageInfo for a package installed on disk from its per-culture .cfg files,
 * its version subdirectories, an optional link file and a native scan library. getPackageInfo
 * drives the work: it resolves versionDir, turns each .cfg into a culture entry, picks the entry
 * matching defaultCulture (else the first), and copies that entry's fields, its link dependencies
 * and fixed defaults into packageInfo. resolveVersionDir has to run before parseCultures and
 * parseLinks because both read versionDir; getPackageInfo keeps that order. The built object is
 * cached in packageInfo, and the method is synchronized so that concurrent first calls do not
 * build it twice.
 */
package packageparser;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.cache.PackageFileFilter;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.filters.TypedFileFilter;
import app.install.PinyinUtils;

import app.files.FileUtils;
import app.remote.RemotePackageInfo;
import R.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageParserV1 {
   public final String installPath;
   public final String lang;
   public final String defaultCulture;
   public final String versionDirName;
   /**
    * Stays null until resolveVersionDir sets it; parseCultures skips the PDF lookup and parseLinks
    * returns null while it is null.
    */
   public File versionDir;
   /**
    * Cache filled by getPackageInfo; it is reset to null when no version directory is found, so a
    * later call tries again.
    */
   public DiagnosticPackageInfo packageInfo;
   /**
    * Picks the PDF suffix in pdfFileName; the switch unboxes it, so it must not be null.
    */
   public final Integer pdfType;

   public PackageParserV1(String installPath, String lang, String packageCulture, String versionName, Integer pdfType) {
      this.installPath = installPath;
      this.lang = lang;
      this.defaultCulture = packageCulture;
      this.versionDirName = versionName;
      this.versionDir = null;
      this.pdfType = pdfType;
   }

   /**
    * Returns null when any step comes up empty: no entry from the TypedFileFilter(4) listing, an
    * empty PDF name, or no matching file inside the first listed entry.
    */
   public static File findPdfFile(File versionDir, String packageName, Integer pdfType) {
      File[] dpFiles = versionDir.listFiles(new TypedFileFilter(4));
      if (dpFiles == null || dpFiles.length == 0) {
         return null;
      }
      File dpFile = dpFiles[0];
      if (dpFile == null) {
         return null;
      } else {
         String pdfName = pdfFileName(packageName, pdfType);
         if (TextUtils.isEmpty(pdfName)) {
            return null;
         } else {
            File[] pdfFiles = FileUtils.listFilesMatching(dpFile.getAbsolutePath(), pdfName, "");
            if (pdfFiles != null && pdfFiles.length > 0) {
               File pdfFile = pdfFiles[0];
               if (pdfFile != null) {
                  return pdfFile;
               }
            }

            return null;
         }
      }
   }

   public static String pdfFileName(String packageName, Integer pdfType) {
      String fileName = "";
      // 0 gives "_func.pdf", 1 gives "_diag.pdf" and 3 gives "_base.pdf"; any other value leaves
      // the name empty, which callers treat as "no PDF".
      switch(pdfType) {
      case 0:
         fileName = StringHelper.concat(packageName, "_func.pdf");
         break;
      case 1:
         fileName = StringHelper.concat(packageName, "_diag.pdf");
         break;
      case 3:
         fileName = StringHelper.concat(packageName, "_base.pdf");
      }

      return fileName;
   }

   public final DiagnosticPackageCultureInfo[] parseCultures() {
      File installDir = new File(this.installPath);
      File dpDir = new File(this.installPath);
      // Each .cfg file in the install directory becomes one culture entry; with no .cfg files the
      // method returns null instead of an empty array.
      File[] cfgs = FileUtils.listFilesMatching(this.installPath, (String)null, ".cfg");
      if (cfgs != null && cfgs.length != 0) {
         DiagnosticPackageCultureInfo[] packageCultures = new DiagnosticPackageCultureInfo[cfgs.length];

         for(int i = 0; i < cfgs.length; ++i) {
            File cfg = cfgs[i];
            DiagnosticPackageCultureInfo culture = new DiagnosticPackageCultureInfo();
            String shortCfgName = cfg.getName();
            shortCfgName = shortCfgName.substring(0, shortCfgName.lastIndexOf("."));
            String cultureStr;
            // A dash after the first character marks a language-country name: "EN-us.cfg" becomes
            // "en-US" from the first two dash-separated parts.
            if (shortCfgName.indexOf("-") > 0) {
               String[] countryLang = shortCfgName.split("-");
               cultureStr = countryLang[0].toLowerCase(Locale.ENGLISH) + "-" + countryLang[1].toUpperCase(Locale.ENGLISH);
            } else {
               // Two-letter names are lower-cased and mapped when known, e.g. "CN.cfg" gives "cn"
               // and then "zh-CN"; unknown names such as "fr" stay as they are.
               cultureStr = shortCfgName.toLowerCase(Locale.ENGLISH);
               // short config names map to full culture names
               switch(cultureStr) {
               case "cn":
                  cultureStr = "zh-CN";
                  break;
               case "en":
                  cultureStr = "en-US";
                  break;
               case "hk":
                  cultureStr = "zh-HK";
                  break;
               case "tw":
                  cultureStr = "zh-TW";
                  break;
               default:
                  break;
               }
            }

            culture.setCulture(cultureStr);
            // The .cfg text is the culture's description, read with a charset chosen from the
            // normalized culture name.
            String description = FileUtils.readText(cfg, DataUtils.getCharsetForLocale(culture.getCulture()));
            culture.setDescription(DataUtils.removeNewlines(description));
            // findMatchingFileName uses this.lang, not the culture being parsed, so every culture
            // entry gets the same icon.
            String iconPath = this.findMatchingFileName("x2");
            // Packages under a /Vehicles/CMPT/ path prefer a "parts" icon when one exists and
            // otherwise keep the "x2" icon.
            if (this.installPath != null && this.installPath.contains("/Vehicles/CMPT/")) {
               String partsIconPath = this.findMatchingFileName("parts");
               if (!TextUtils.isEmpty(partsIconPath)) {
                  iconPath = partsIconPath;
               }
            }

            if (!TextUtils.isEmpty(iconPath)) {
               culture.setIconPath(this.installPath + "/" + iconPath);
            } else {
               culture.setIconPath("");
            }

            // The keywords always start with the description; Chinese cultures with a description
            // also get its full pinyin and a pinyin-initials form.
            ArrayList<String> keywords = new ArrayList();
            keywords.add(culture.getDescription());
            if (culture.getCulture().startsWith("zh") && !TextUtils.isEmpty(culture.getDescription())) {
               keywords.add(PinyinUtils.toPinyin(culture.getDescription(), ""));
               String text = culture.getDescription();
               String ext = PinyinUtils.toPinyin(text, "\\|");
               if (!TextUtils.isEmpty(ext)) {
                  // The separated pinyin is split on '|' and the upper-cased first character of
                  // each non-empty part is concatenated, e.g. parts "ben" and "chi" give "BC"; if
                  // the split yields no parts, text keeps the description.
                  String[] words = ext.split("\\|");
                  if (!CollectionUtils.isEmptyArray(words)) {
                     // keyword built from the upper-cased first letter of each part
                     ext = "";

                     for(String word : words) {
                        if (!TextUtils.isEmpty(word)) {
                           ext = StringHelper.newBuilderFrom(ext).append(word.substring(0, 1).toUpperCase(Locale.ENGLISH)).toString();
                        }
                     }

                     text = ext;
                  }
               } else {
                  // An empty separated pinyin turns the third keyword into an empty string.
                  text = ext;
               }

               keywords.add(text);
            }

            String[] arrKeywords = new String[keywords.size()];
            keywords.toArray(arrKeywords);
            culture.setKeywords(arrKeywords);
            keywords.clear();
            culture.setText(culture.getDescription());
            culture.getCulture();
            String dpInfo = this.installPath;
            if (dpInfo.endsWith("/")) {
               dpInfo = StringHelper.substringRange(1, 0, dpInfo);
            }

            // The top menu path is everything before the last '/', e.g. "/sd/Vehicles/BENZ" gives
            // "/sd/Vehicles".
            culture.setTopMenuPath(dpInfo.substring(0, dpInfo.lastIndexOf("/")));
            File pdfFile = null;
            // Unlike findPdfFile, the PDF is looked up directly in versionDir and is named after
            // the .cfg base name, e.g. "EN" with pdfType 1 gives "EN_diag.pdf".
            if (this.versionDir != null && !TextUtils.isEmpty(pdfFileName(shortCfgName, this.pdfType))) {
               File[] pdfFiles = FileUtils.listFilesMatching(this.versionDir.getAbsolutePath(), pdfFileName(shortCfgName, this.pdfType), "");
               if (pdfFiles != null && pdfFiles.length > 0 && pdfFiles[0] != null) {
                  pdfFile = pdfFiles[0];
               }
            }

            if (pdfFile != null) {
               culture.setFuncPdfPath(pdfFile.getAbsolutePath());
            } else {
               culture.setFuncPdfPath((String)null);
            }

            File[] versionDirs = installDir.listFiles(new PackageFileFilter(1));
            if (!CollectionUtils.isEmptyObjectArray(versionDirs)) {
               // After sorting, the first version directory that holds this culture's "<country
               // code>_DATA.MDB" supplies the version name.
               Arrays.sort(versionDirs, new VersionComparator(0));

               for(int j = 0; j < versionDirs.length; ++j) {
                  if (FileUtils.isPathUsable(versionDirs[j].getPath() + File.separator + DataUtils.getCountryCode(shortCfgName) + "_DATA.MDB")) {
                     culture.setVersionName(versionDirs[j].getName());
                     break;
                  }
               }

               // When no directory has the culture's data file, the first directory in sorted
               // order is used; with no version directories at all, the version name is not set.
               if (TextUtils.isEmpty(culture.getVersionName())) {
                  culture.setVersionName(versionDirs[0].getName());
               }
            }

            packageCultures[i] = culture;
         }

         return packageCultures;
      } else {
         return null;
      }
   }

   public final String[] parseLinks(String culture) {
      if (this.versionDir == null) {
         return null;
      } else {
         // link.txt is checked first and link.json is read only when link.txt is not usable;
         // isTextLink records which one was found.
         String legacyLinkFile = StringHelper.appendStringString(new StringBuilder().append(this.versionDir.getAbsolutePath()), File.separator, "link.txt");
         boolean hasLegacy = FileUtils.isPathUsable(legacyLinkFile);
         boolean isTextLink;
         if (hasLegacy) {
            isTextLink = true;
         } else {
            legacyLinkFile = this.versionDir.getAbsolutePath() + File.separator + "link.json";
            hasLegacy = FileUtils.isPathUsable(legacyLinkFile);
            isTextLink = false;
         }

         if (!hasLegacy) {
            return null;
         } else {
            // Link text is decoded with the charset for the culture passed in, which
            // getPackageInfo sets to the selected culture.
            String text = FileUtils.readText(new File(legacyLinkFile), DataUtils.getCharsetForLocale(culture));
            if (TextUtils.isEmpty(text)) {
               Log.w("PackageParserV1", "the package has link file,but it is empty." + legacyLinkFile);
               return null;
            } else if (isTextLink) {
               // link.txt holds a single path
               String link = DataUtils.removeNewlines(text).replace('\\', '/');
               return new String[]{link.substring(link.lastIndexOf('/') + 1)};
            } else {
               try {
                  JSONObject linkObj;
                  // link.json may be an array of objects or a single object; each must have a
                  // "path", whose last segment becomes one dependency.
                  if (text.trim().startsWith("[")) {
                     JSONArray array = new JSONArray(text);
                     String[] links = new String[array.length()];

                     for(int i = 0; i < array.length(); ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        String link = obj.getString("path");
                        links[i] = link.substring(link.lastIndexOf("/") + 1);
                     }

                     return links;
                  } else {
                     linkObj = new JSONObject(text);
                     String link = linkObj.getString("path");
                     return new String[]{link.substring(link.lastIndexOf("/") + 1)};
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
                  Log.w("PackageParserV1", "the package has link.json file,but parse failed." + legacyLinkFile);
                  return null;
               }
            }
         }
      }
   }

   public final synchronized DiagnosticPackageInfo getPackageInfo() {
      if (this.packageInfo == null) {
         this.packageInfo = new DiagnosticPackageInfo("SchemaV1");
         // The version directory is resolved first because parseCultures and parseLinks both read
         // versionDir.
         this.resolveVersionDir();
         if (this.versionDir == null) {
            Log.d("PackageParserV1", "version dir not found,it is a invalid package.");
            this.packageInfo = null;
            return null;
         }

         DiagnosticPackageCultureInfo[] cultures = this.parseCultures();
         DiagnosticPackageCultureInfo matchingCulture = null;
         if (cultures != null && cultures.length > 0) {
            matchingCulture = cultures[0];
            // cultures[0] is the fallback; the scan runs only when the first entry does not
            // already match defaultCulture.
            if (!DataUtils.isSameLocale(matchingCulture.getCulture(), this.defaultCulture)) {
               for(DiagnosticPackageCultureInfo culture : cultures) {
                  if (DataUtils.isSameLocale(culture.getCulture(), this.defaultCulture)) {
                     matchingCulture = culture;
                     break;
                  }
               }
            }

            // Every parsed culture name is recorded, not only the selected one.
            String[] cultureNames = new String[cultures.length];

            for(int i = 0; i < cultureNames.length; ++i) {
               cultureNames[i] = cultures[i].getCulture();
            }

            this.packageInfo.setCultures(cultureNames);
         }

         if (matchingCulture != null) {
            this.packageInfo.setDescription(matchingCulture.getDescription());
            this.packageInfo.setKeywords(matchingCulture.getKeywords());
            this.packageInfo.setTopMenuPath(matchingCulture.getTopMenuPath());
            this.packageInfo.setIconPath(matchingCulture.getIconPath());
            this.packageInfo.setText(matchingCulture.getText());
            this.packageInfo.setSelectedCulture(matchingCulture.getCulture());
            // Dependencies are read only when a culture was selected; otherwise they are never
            // set.
            this.packageInfo.setDependencies(this.parseLinks(matchingCulture.getCulture()));
            this.packageInfo.setFuncPdfPath(matchingCulture.getFuncPdfPath());
         }

         String entryAssembly = null;
         if (this.versionDir != null) {
            String libFileName;
            // The ARM64 library name is chosen on 64-bit ARM; entryAssembly stays null if the
            // chosen file is not in the version directory.
            if (DataUtils.isArm64()) {
               libFileName = "libscan_r27d_x64.so";
            } else {
               libFileName = "libscan_r27d.so";
            }

            File libFile = new File(this.versionDir.getPath(), libFileName);
            if (libFile.exists()) {
               entryAssembly = libFile.getPath();
            }
         }

         this.packageInfo.setEntryAssembly(entryAssembly);
         this.packageInfo.setVersionName(this.versionDir != null ? this.versionDir.getName() : null);
         this.packageInfo.setVersionCode(0);
         this.packageInfo.setPermissions(new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK"});
         this.packageInfo.setLocked(false);
         this.packageInfo.setLaunchedTimes(0);
         // Both timestamps are the time the info object is built, not values read from the package
         // files.
         this.packageInfo.setLastUpdateTime(new Date());
         this.packageInfo.setInstallTime(new Date());
         this.packageInfo.setInstallPath(this.installPath);
         this.packageInfo.setRunning(false);
         this.packageInfo.setKeepUpdateHistory(false);
         this.packageInfo.setCultureInformationList(cultures);
         String path = this.installPath;
         // The application id is the last segment of the install path, e.g. "/sd/Vehicles/BENZ"
         // gives "BENZ".
         this.packageInfo.setApplicationId(path.substring(path.lastIndexOf("/") + 1));
      }

      return this.packageInfo;
   }

   /**
    * Returns a file name that starts with prefix, preferring "<prefix>_<lang>." in any case, e.g.
    * "x2" with lang "EN" matches "X2_EN.png"; otherwise it takes the first listed file, and it
    * returns null when nothing matches.
    */
   public final String findMatchingFileName(String prefix) {
      File[] files = FileUtils.listFilesMatching(this.installPath, prefix, (String)null);
      String matchingFileName = null;
      if (files != null && files.length > 0) {
         String candidate;
         if (!TextUtils.isEmpty(this.lang)) {
            candidate = StringHelper.newBuilderTwo(prefix, "_").append(this.lang.toLowerCase(Locale.ENGLISH)).append(".").toString();

            for(int j = 0; j < files.length; ++j) {
               File file = files[j];
               if (file.getName().toLowerCase(Locale.ENGLISH).startsWith(candidate)) {
                  matchingFileName = files[j].getName();
                  break;
               }
            }
         }

         if (matchingFileName == null) {
            candidate = files[0].getName();
            matchingFileName = candidate;
         }
      }

      return matchingFileName;
   }

   /**
    * Builds a culture entry from remote metadata alone: the description is "<CategoryName> -
    * <SelName>", with no icon and no keywords, and the top menu path is the install path itself
    * rather than its parent.
    */
   public final DiagnosticPackageCultureInfo createCultureInfo(RemotePackageInfo remoteInfo) {
      DiagnosticPackageCultureInfo culture = new DiagnosticPackageCultureInfo();
      culture.setCulture(this.defaultCulture);
      culture.setDescription(DataUtils.removeNewlines(remoteInfo.CategoryName + " - " + remoteInfo.SelName));
      culture.setIconPath("");
      culture.setKeywords(new String[0]);
      culture.setText(remoteInfo.SelName);
      culture.setTopMenuPath(this.installPath);
      return culture;
   }

   /**
    * Does nothing once versionDir is set; when no directory passes PackageFileFilter(2),
    * versionDir stays null and getPackageInfo treats the package as invalid.
    */
   public final void resolveVersionDir() {
      if (this.versionDir == null) {
         File packageDir = new File(this.installPath);
         File[] verDirs = packageDir.listFiles(new PackageFileFilter(2));
         if (verDirs != null && verDirs.length != 0) {
            String verDirName = verDirs[0].getName();
            // If the first listed directory is not named versionDirName, a sibling path with that
            // name is used without checking that it exists.
            if (!this.versionDirName.equals(verDirName)) {
               this.versionDir = new File(StringHelper.appendStringString(new StringBuilder().append(verDirs[0].getParent()), File.separator, this.versionDirName));
            } else {
               this.versionDir = verDirs[0];
            }
         } else {
            this.versionDir = null;
         }
      }
   }
}
