package com.quatato.woodfish;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f050021;
    public static int icon_bg = 0x7f050060;
    public static int page_dark = 0x7f0503ab;

    private color() {}
  }

  public static final class id {
    public static int body = 0x7f080064;
    public static int btnCheck = 0x7f08006a;
    public static int btnCopy = 0x7f08006b;
    public static int btnLine = 0x7f08006c;
    public static int btnRebind = 0x7f08006d;
    public static int btnShop = 0x7f08006e;
    public static int code = 0x7f080085;
    public static int headline = 0x7f0800e2;
    public static int msg = 0x7f08012b;
    public static int note = 0x7f080159;
    public static int root = 0x7f080192;
    public static int toolbar = 0x7f0801f8;

    private id() {}
  }

  public static final class layout {
    public static int activity_license = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_fg = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_WoodFish = 0x7f100350;

    private style() {}
  }
}
