package port.launcher;

/**
 * Bridge to the native converter in libpartyconvert.so.
 */
final class NativeConvert {
  static {
    // Runs on first use of this class; a missing library fails class initialisation with
    // UnsatisfiedLinkError.
    System.loadLibrary("partyconvert");
  }

  private NativeConvert() {}

  /** Hands the payload to the native converter and returns its result. */
  static native byte[] convert(byte[] payload);
}
