/*
 * Holds the app's five settings in one shared instance, loading them from a ConfigStore or writing
 * the defaults when the store reports nothing loaded. save updates the fields and the store
 * together.
 */
package unnamed;

/**
 * Singleton holding the settings data, backed by a ConfigStore.
 */

public final class Settings {

  public int connection = 1;
  public int sound = 1;
  public int vibrate = 0;
  public int idleTime = 2;
  private static Settings instance = null;
  private ConfigStore store;
  
  public int autoLogin=1;

  public Settings() {
    instance = this;
    store = new ConfigStore();
    // A result of zero or less means no saved settings, so the field defaults are written to the
    // store.
    if (store.loadSettings() > 0) {
      idleTime = store.idleTime;
      connection = store.connection;
      vibrate = store.vibrate;
      sound = store.sound;
      autoLogin=store.autoLogin;
    }
    else {
      store.saveSettings(connection, sound, vibrate, idleTime,autoLogin);
    }
  }

  public final void save(int connection, int sound, int vibrate, int idle,int autoLogin) {
    this.idleTime = idle;
    this.connection = connection;
		this.vibrate = vibrate;
		this.sound = sound;
    
    this.autoLogin = autoLogin;
    store.saveSettings(connection, sound, vibrate, idle,autoLogin);

  }

  // Accessor

  public final static Settings getInstance() {
    // The first call builds the instance, and the constructor stores itself in instance.
    if (instance == null) {
      new Settings();
    }
    return instance;
  }
}
