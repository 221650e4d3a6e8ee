package com.zalrevik.qunliao;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;

    public static int bg_ready = 0x7f090004;

    public static int channel_bg_name = 0x7f09000c;

    public static int channel_msg_name = 0x7f09000d;
  }

  public static final class style {
    private style() {}

    public static int Theme_Qunliao = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
  }
}
