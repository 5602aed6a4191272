package com.prilalor.aklbayti;

public final class R {
  public static final class layout       { public static final int main            = 0x7f040000; }
  public static final class id           { public static final int splash = 0x7f030003, web = 0x7f030004,
                                                bar = 0x7f030000, offline = 0x7f030001, retry = 0x7f030002; }
  public static final class string       { public static final int app_name = 0x7f060000,
                                                offline_title = 0x7f060003, offline_sub = 0x7f060002,
                                                offline_retry = 0x7f060001; }
  public static final class style        { public static final int AppTheme = 0x7f070000; }
  public static final class color        { public static final int clay = 0x7f010000, cream = 0x7f010001,
                                                ink = 0x7f010002, splash_bg = 0x7f010003; }
  public static final class drawable     { public static final int logo = 0x7f020001, splash = 0x7f020002,
                                                ic_notif = 0x7f020000; }
  public static final class mipmap       { public static final int ic_launcher = 0x7f050001,
                                                ic_launcher_round = 0x7f050002, ic_fore = 0x7f050000; }
}
