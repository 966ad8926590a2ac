package beldetia.naming.n2s.parse;

/**
 * Constants used for stereochemistry description
 * 
 */
public class StereoCalculator {
  // parity masks
  public static final int STEREO_R = 8;

  /**
   * Each constant is a single bit for masking. STEREO_s and STEREO_E have the same value, 64.
   */
  public static final int STEREO_S = 16;

  public static final int STEREO_r = 32;

  public static final int STEREO_s = 64;

  public static final int STEREO_E = 64;

  public static final int STEREO_Z = 128;
}

/* EOF */
