package app.nexo;

public final class R {
  private R() {}
  public static final class string {
    public static int app_name = 0x7f030000;
    public static int app_url = 0x7f030001;
    public static int klasor = 0x7f030002;
    public static int vurgu1 = 0x7f030003;
    public static int vurgu2 = 0x7f030004;
    private string() {}
  }
  public static final class style {
    public static int NexoTheme = 0x7f040000;
    private style() {}
  }
  public static final class color {
    public static int nexo_bg = 0x7f010000;
    private color() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;
    private mipmap() {}
  }
}
