package relax.jigsaw.puzzle.brain.calm.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "relax.jigsaw.puzzle.brain.calm.free";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.3.8";

  public static final int VERSION_CODE = 39;
}
