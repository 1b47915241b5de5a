package com.ralsatia.finanzas;

public final class R {
  private R() {}

  public static final class drawable {
    public static int cx_launcher_art = 0x7f040000;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090000;
    private string() {}
  }

  public static final class style {
    public static int Theme_Ralsatia = 0x7f0a0005;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    private xml() {}
  }
}
