/*
 * Process-wide application object that loads the native library, exposes build flags read from
 * native code, records platform feature bits and returns app directory paths as strings ending in
 * a slash. onCreate stores the instance that the path getters dereference, so they can only be
 * used after it has run.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressLint("Registered")
public class Application extends android.app.Application
{
  @Retention(RetentionPolicy.SOURCE)
  @IntDef(flag=true,
          value={Feature.Immersive,
                 Feature.Shortcuts})
  public @interface Feature
  {
    int Immersive = 1;
    // Immersive is 1 and Shortcuts is 2, so both fit in one mask as separate bits.
    int Shortcuts = 2 << 0;
  }
  private static int platformFeatures = 0;
  /**
   * Bits are only ORed in, so a feature once enabled stays enabled; enabling Immersive and then
   * Shortcuts leaves the mask at 3.
   */
  protected void setPlatformFeatures(int features){ platformFeatures |= features;}
  public static boolean isFeatureEnabled(@Feature int feature){ return 0 != (platformFeatures & feature); }

  public static Application instance;

  /**
   * Static initializers run in textual order, so the library is loaded before the static fields
   * below call their native methods.
   */
  static
  {
    System.loadLibrary("app");
  }

  private static native boolean useOBB();
  public static final boolean useOBB = useOBB();
  private static native boolean isFinal();
  public static final boolean isFinal = isFinal();
  private static native boolean isStaging();
  public static final boolean isStaging = isStaging();
  private static native boolean isQA();
  public static final boolean isQA = isQA();

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  public static native void onDialogCallback(int return_value);

  public static String getAPKPath()
  {
    return instance.getApplicationInfo().sourceDir;
  }

  public static String getFilesPath()
  {
    // getDir puts its folder under an app_ prefix, so this path is a different directory from the
    // one getDocumentsPath returns.
    return instance.getDir("files", MODE_PRIVATE).getAbsolutePath() + "/";
  }

  public static String getExternalFilesPath()
  {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
  }

  public static String getDocumentsPath()
  {
    return instance.getFilesDir().getAbsolutePath() + "/";
  }

  public static String getLibraryPath()
  {
    return instance.getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/";
  }

  public static String getCachePath()
  {
    return instance.getCacheDir().getAbsolutePath() + "/";
  }
}
