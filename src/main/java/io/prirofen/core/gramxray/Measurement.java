package io.prirofen.core.gramxray;

import go.Seq;

import java.util.Arrays;

/**
 * Network measurement helper backed by Gramxray-core.
 *
 * <p>Socket protection is left to the caller-provided {@link Protector}.
 */
public final class Measurement implements Seq.Proxy {
  static {
    // Runs Gramxray's static initializer before any native method here is used.
    Gramxray.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /** Creates a measurement helper owned by the Java wrapper. */
  public Measurement() {
    this.refnum = __NewMeasurement();
    Seq.trackGoRef(refnum, this);
  }

  /**
   * Wraps an existing refnum without allocating a new one.
   */
  Measurement(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  // The wrapped struct has no exported fields, so any two instances compare equal.
  @Override
  public boolean equals(Object o) {
    if (o != null && o instanceof Measurement) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Always 1, the hash of an empty array, which matches equals treating all instances as equal.
    return Arrays.hashCode(new Object[0]);
  }

  @Override
  public String toString() {
    return "Measurement{}";
  }

  /** Runs a measurement probe against an explicit server configuration. */
  public native String run(String configBytes, Protector protector, long timeoutMs) throws Exception;

  /** Runs a measurement probe against the currently active generation. */
  public native String runActive(String configBytes, long expectedGeneration, long timeoutMs)
      throws Exception;

  /** Cancels the in-flight probe for this measurement helper. */
  public native void cancel();

  private static native int __NewMeasurement();
}
