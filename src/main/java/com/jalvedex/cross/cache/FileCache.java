/*
 * A lazily created singleton that stores byte arrays as files in a "ppy_cross" directory, one file
 * per key. Each file name comes from the key through CommonUtils.toFileName. The directory is
 * chosen once, on the first getInstance call, using CrossPromotion.ctx, so that context has to be
 * set before then.
 */
package com.jalvedex.cross.cache;

import android.content.Context;

import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.DeviceInfo;

import java.io.File;

public final class FileCache {
  private File dir;
  private String dirName;
  private Context context;
  private static FileCache cache = null;
  
  private FileCache(String name, Context context) {
    this.dirName = name;
    this.context = context;
    
    // External app storage is used only when the device reports it writable and
    // getExternalFilesDir returns a directory; it returns null when storage is unavailable.
    // Otherwise getDir creates a private directory in internal storage.
    File externalBase = DeviceInfo.externalStorageWritable ? this.context.getExternalFilesDir(null) : null;
    if (externalBase != null) {
      this.dir = new File(externalBase, this.dirName);
      if (!this.dir.exists()) {
        this.dir.mkdirs();
      }
      CommonUtils.logInfo("cache dir in external storage");
    } else {
      this.dir = this.context.getDir(this.dirName, Context.MODE_PRIVATE);
      CommonUtils.logInfo("cache dir in phone storage");
    }
    
    if (!this.dir.exists())
      CommonUtils.logError(null, "cache dir "+this.dir.getAbsolutePath()+" doesn't exist");
    CommonUtils.ensureDir(this.dir);
  }
  
  public static FileCache getInstance() {
    if (cache == null)
      cache = new FileCache("ppy_cross", CrossPromotion.ctx);
    
    return cache;
  }
  
  public final boolean save(String key, byte[] data) {
    return CommonUtils.writeBytes(this.fileFor(key), data);
  }
  
  private File fileFor(String key) {
    return new File(this.dir, CommonUtils.toFileName(key));
  }
  
  public final byte[] load(String key) {
    return CommonUtils.readBytes(this.fileFor(key));
  }
  
  public final boolean exists(String key) {
    File file = this.fileFor(key);
    if (file == null) {
      return false;
    } else {
      return file.exists();
    }
  }
}
