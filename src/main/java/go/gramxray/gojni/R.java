package go.gramxray.gojni;

public final class R {
  private R() {}
}
