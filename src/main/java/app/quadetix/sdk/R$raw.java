/*
 * Raw resource ids, one static int per bundled file, passed to Android resource APIs to open that
 * file.
 */
package app.quadetix.sdk;

public abstract class R$raw {

  public static int gtsrootr1 = 2131820545;

  public static int gtsrootr2 = 2131820546;

  public static int gtsrootr3 = 2131820547;

  public static int gtsrootr4 = 2131820548;

  public static int globalsignr4 = 2131820544;

  public static int isrgrootx1 = 2131820554;

}
