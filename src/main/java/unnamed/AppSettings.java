package unnamed;

/**
 * Process-wide settings persisted through ConfigStore.
 */
public final class AppSettings
{
  private ConfigStore store;
  private static AppSettings instance = null;
  public int style = 2;
  public int vibrate = 0;
  public int level = 1;
  public int soundMode = 1;
  public int flags = 1;

  public final void update(int level, int soundMode, int vibrate, int style, int flags)
  {
    this.style = style;
    this.flags = flags;
    this.level = level;
    this.vibrate = vibrate;
    this.soundMode = soundMode;
    this.store.saveSettings(level, soundMode, vibrate, style, flags);
  }

  public static AppSettings getInstance() {
    // The constructor assigns the static instance itself.
    if (instance == null) new AppSettings();
    return instance;
  }

  public AppSettings() {
    instance = this;
    this.store = new ConfigStore();
    // A positive load result means stored values exist; otherwise the defaults are written out.
    if (this.store.loadSettings() > 0) {
      this.style = this.store.idleTime;
      this.level = this.store.connection;
      this.vibrate = this.store.vibrate;
      this.soundMode = this.store.sound;
      this.flags = this.store.autoLogin;
    } else {
      this.store.saveSettings(this.level, this.soundMode, this.vibrate, this.style, this.flags);
    }
  }
}
