package com.selrinia.dine.waiter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int selrinia_dine_icon_background = 0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static int selrinia_dine_icon_foreground = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;
  }
}
