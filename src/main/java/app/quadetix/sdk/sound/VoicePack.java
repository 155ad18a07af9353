package app.quadetix.sdk.sound;

/**
 * The downloadable pack of the natural voice: where it comes from, its size, where the download
 * goes, and what the core found in it once installed.
 */
public abstract class VoicePack
{
  /** The mirror to download the pack from. */
  public static native String nativeUrl();
  /** The pack's origin, tried when the mirror fails. */
  public static native String nativeOriginUrl();
  /** The pack's exact size in bytes. */
  public static native long nativeBytes();
  /** The file the download is written to. */
  public static native String nativeDownloadPath();
  /** Checks and unpacks the downloaded file; true when the pack is installed. */
  public static native boolean nativeInstall();
  public static native boolean nativeIsInstalled();
  public static native void nativeRemove();
  /** Flat groups of four: id, speaker id, language, description. */
  public static native String[] nativeVoices();
  /** {model, voices, tokens, dataDir, lexicon, lexicon-en-gb}. */
  public static native String[] nativePaths();
  /** The engine's language code for a voice's language. */
  public static native String nativeEngineLang(String lang);
}
