package io.prirofen.android;

/** Android resource IDs. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_gram = 0x7f040006;
    public static int tv_banner = 0x7f040014;

    private drawable() {}
  }

  public static final class style {
    public static int Base_PriroFen = 0x7f0a0000;
    public static int Theme_PriroFen = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths = 0x7f0c0000;

    private xml() {}
  }
}
