package ru.bratador.wbfbs;

/**
 * Aggregates resource ids into static classes grouped by type.
 */
public final class R {
  private R() {}

  public static final class drawable {

    private drawable() {}

    /** Application icon. */
    public static int app_icon = 0x7f07004f;
  }

  public static final class string {

    private string() {}

    /** Application name. */
    public static int app_name = 0x7f0c001e;
  }

  public static final class style {

    private style() {}

    /** Application theme. */
    public static int Theme_OzonFBS = 0x7f0d010e;
  }

  public static final class xml {

    private xml() {}

    /** File paths configuration. */
    public static int file_paths = 0x7f0f0000;
  }
}
