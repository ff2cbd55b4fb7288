/*
 * Keeps five integer user preferences in one shared static instance, loaded from a ConfigStore
 * when it is built. If the load returns zero or less, the default values are written back instead.
 * update replaces all five values and saves them in one call.
 */
package unnamed;

public final class AppSettings
{
  private ConfigStore store;
  private static AppSettings instance = null;
  public int idleTime = 2;
  public int vibrate = 0;
  public int connection = 1;
  public int soundMode = 1;
  public int autoLogin = 1;

  public final void update(int connection, int soundMode, int vibrate, int idleTime, int autoLogin)
  {
    this.idleTime = idleTime;
    this.autoLogin = autoLogin;
    this.connection = connection;
    this.vibrate = vibrate;
    this.soundMode = soundMode;
    this.store.saveSettings(connection, soundMode, vibrate, idleTime, autoLogin);
  }

  public static AppSettings getInstance() {
    // The constructor assigns instance itself, so this discarded new expression is what fills the
    // field.
    if (instance == null) new AppSettings();
    return instance;
  }

  public AppSettings() {
    // Any later construction replaces the shared instance.
    instance = this;
    this.store = new ConfigStore();
    if (this.store.loadSettings() > 0) {
      this.idleTime = this.store.idleTime;
      this.connection = this.store.connection;
      this.vibrate = this.store.vibrate;
      this.soundMode = this.store.sound;
      this.autoLogin = this.store.autoLogin;
    } else {
      this.store.saveSettings(this.connection, this.soundMode, this.vibrate, this.idleTime, this.autoLogin);
    }
  }
}
