package com.calbedor.ydh;

/**
 * Auto-generated, do not edit.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static final int screen = 0x7f010000;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f020000;
    public static final int ic_launcher_background = 0x7f020001;
    public static final int ic_launcher_foreground = 0x7f020002;

    private mipmap() {}
  }

  public static final class raw {
    public static final int beep = 0x7f030000;
    public static final int call = 0x7f030001;
    public static final int collision = 0x7f030002;
    public static final int elm = 0x7f030003;
    public static final int meituan = 0x7f030004;
    public static final int order = 0x7f030005;
    public static final int pay = 0x7f030006;
    public static final int robot = 0x7f030007;
    public static final int wxorder = 0x7f030008;

    private raw() {}
  }

  public static final class string {
    public static final int activity_name = 0x7f040000;
    public static final int app_name = 0x7f040001;
    public static final int launcher_name = 0x7f040002;

    private string() {}
  }

  public static final class xml {
    public static final int camera_provider_paths = 0x7f050000;
    public static final int config = 0x7f050001;

    private xml() {}
  }
}
