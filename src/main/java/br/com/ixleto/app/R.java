package br.com.ixleto.app;

public final class R {
  public static final class xml {
    public static final int accessibility_service_config = 0x7f040000;
  }

  public static final class style {
    public static final int AppTheme = 0x7f030000;
  }

  public static final class string {
    public static final int accessibility_description = 0x7f020000;
    public static final int accessibility_label = 0x7f020001;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f010000;
  }
}
