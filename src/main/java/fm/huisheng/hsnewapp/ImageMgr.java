/*
 * Sets up the app-wide image loader once and exposes it, along with its default display options
 * and the size and clearing of the loader's cache directory. getInstance lazily builds the single
 * ImageMgr, whose constructor runs initAUIL. initAUIL builds a configuration whose default options
 * come from getAUILOptions and initialises the library's ImageLoader singleton with it.
 * getCacheSize and clearCacheFiles both resolve the same cache directory through StorageUtils and
 * hand it to FileUtil.
 */
package fm.huisheng.hsnewapp;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import fm.huisheng.hsnewapp.util.FileUtil;

import java.io.File;

public class ImageMgr {
  private static ImageMgr sInstance = null;
  private ImageLoader mImageLoader;
  private DisplayImageOptions mOptions;

  private ImageMgr() {
    initAUIL();
  }

  public static ImageMgr getInstance() {
    if (sInstance == null)
      sInstance = new ImageMgr();

    return sInstance;
  }

  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  /**
   * The disk cache limit is 200 * 1024 * 1024 = 209,715,200 bytes and loading runs on two threads.
   * The options built here become the defaults for every display call that passes no options of
   * its own.
   */
  private ImageLoader initAUIL() {
    ImageLoaderConfiguration ilc = new ImageLoaderConfiguration.Builder(AppContext.getContext())
        .diskCacheSize(200 * 1024 * 1024)
        .defaultDisplayImageOptions(getAUILOptions())
        .memoryCache(new WeakMemoryCache())
        .memoryCacheSize(2 * 1024 * 1024)
        .memoryCacheSizePercentage(13)
        .threadPoolSize(2)
        .build();

    mImageLoader = ImageLoader.getInstance();
    mImageLoader.init(ilc);
    mImageLoader.handleSlowNetwork(true);
    return mImageLoader;
  }

  /**
   * Built on the first call and reused, so initAUIL and later callers share one options object;
   * images decode as RGB_565 and are cached on disk and in memory.
   */
  public DisplayImageOptions getAUILOptions() {
    if (mOptions == null)
      mOptions = new DisplayImageOptions.Builder()
          .showImageOnLoading(R.drawable.w_loading2)
          .cacheOnDisk(true)
          .cacheInMemory(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .imageScaleType(ImageScaleType.EXACTLY)
          .build();

    return mOptions;
  }

  public long getCacheSize() {
    File file = StorageUtils.getCacheDirectory(AppContext.getContext());
    return FileUtil.getFolderSize(file);
  }

  public void clearCacheFiles() {
    File file = StorageUtils.getCacheDirectory(AppContext.getContext());
    // Clears the same directory that getCacheSize measures, so a later getCacheSize call reports
    // whatever cleanupFolder left behind.
    FileUtil.cleanupFolder(file.getAbsolutePath(), false);
  }
}
