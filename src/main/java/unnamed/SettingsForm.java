/*
 * Builds a configuration form of five exclusive choice groups, each preselected from AppSettings,
 * and turns the user's choices back into settings. buildForm must run before handleCommand, which
 * reads the groups by form position 0 to 4. Update passes the five selected indices to
 * AppSettings.update; Back leaves settings untouched. Both return to the chat canvas.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * SettingsForm
 */
public final class SettingsForm {

  public AppSettings settings = AppSettings.getInstance();

  // Form, Items and Command
  public Form form;

  /**
   * The selected indices from the last Update, in the same order as the groups.
   */
  public int connectionType;
  public int soundEnabled;
  public int vibrateEnabled;
  public int idleTimeout;
  public int autoLogin;

  public Command updateCommand = new Command("Update", Command.OK, 1);
  public Command backCommand = new Command("Back", Command.BACK, 2);

  public final Form buildForm() {

    form = new Form("Configuration");

    String conection[] = {"HTTP", "TCP"};

    String sound[] = {"Off", "On"};

    String vibration[] = {"Off", "On"};

    // There are three choices here, so idleTime must be 0, 1 or 2 for setSelectedIndex to accept
    // it.
    String idle[] = {"15 minutes", "30 minutes", "Never"};
    
    String loginoption[] = {"Off", "On"};
 

    ChoiceGroup group[] = { new ChoiceGroup("Connection", ChoiceGroup.EXCLUSIVE, conection, null),
                            new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE, sound, null),
                            new ChoiceGroup("Vibrate", ChoiceGroup.EXCLUSIVE, vibration, null),
                            new ChoiceGroup("Idle Disconection time", ChoiceGroup.EXCLUSIVE, idle, null),
                            new ChoiceGroup("AutoLogin", ChoiceGroup.EXCLUSIVE, loginoption, null) };


    // The choice order must match the stored setting values.
    group[0].setSelectedIndex(settings.connection, true);
    group[1].setSelectedIndex(settings.soundMode, true);
    group[2].setSelectedIndex(settings.vibrate, true);
    group[3].setSelectedIndex(settings.idleTime, true);
    group[4].setSelectedIndex(settings.autoLogin, true);
    // The groups are appended in array order, which handleCommand relies on when it calls
    // form.get.
    for (int x=0 ;x<group.length; x++) { form.append(group[x]); }

    form.addCommand(updateCommand);
    form.addCommand(backCommand);

    return form;
  }

  public final void handleCommand(Command c, Display display, ChatCanvas parent) {
    if (c == updateCommand) {

      // The casts hold because the form contains only the five groups.
      connectionType = ((ChoiceGroup) form.get(0)).getSelectedIndex();
      soundEnabled = ((ChoiceGroup) form.get(1)).getSelectedIndex();
      vibrateEnabled = ((ChoiceGroup) form.get(2)).getSelectedIndex();
      idleTimeout = ((ChoiceGroup) form.get(3)).getSelectedIndex();
      autoLogin = ((ChoiceGroup) form.get(4)).getSelectedIndex();
      settings.update(connectionType, soundEnabled, vibrateEnabled, idleTimeout, autoLogin);
      display.setCurrent(parent);
    }
    else if (c == backCommand)
      display.setCurrent(parent);
  }

}
