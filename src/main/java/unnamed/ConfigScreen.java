/*
 * Builds a configuration form of five exclusive choice groups preset from Settings, and on Update
 * reads the choices back and saves them. buildForm must run before handleCommand, which reads form
 * items by position. Both commands return the display to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class ConfigScreen {

	public Form form;
	public Settings settings=Settings.getInstance();
	public Command updateCommand = new Command("Update", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 2);

	public int connectionIndex, soundIndex, vibrateIndex,idleIndex,autoLoginIndex;

	public ConfigScreen() {
	}


	public final Form buildForm() {
		form = new Form("Configuration");
		// Each option's position is the value stored in Settings, so choosing TCP saves connection
		// 1.
		String[] choices_Connection = { "HTTP", "TCP" };
		String[] choices_Sound = { "Off", "On" };
		String[] choices_Vibrate = { "Off", "On" };
		String[] choices_Idle = { "15 minutes" , "30 minutes", "Never"};
		String[] choices_autoLogin = { "Off", "On" };

		ChoiceGroup[] choiceGroups = {
			new ChoiceGroup("Connection", ChoiceGroup.EXCLUSIVE, choices_Connection, null),
			new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE, choices_Sound, null),
			new ChoiceGroup("Vibrate", ChoiceGroup.EXCLUSIVE, choices_Vibrate, null),
			new ChoiceGroup("Idle Disconection time", ChoiceGroup.EXCLUSIVE, choices_Idle, null),
      new ChoiceGroup("AutoLogin", ChoiceGroup.EXCLUSIVE, choices_autoLogin, null)
		};
  	  // Setting values are used directly as indices, so each must lie within its group's option
  	  // count, for example idleTime 0 to 2.
  	  choiceGroups[0].setSelectedIndex(settings.connection, true);
  	  choiceGroups[1].setSelectedIndex(settings.sound, true);
  	  choiceGroups[2].setSelectedIndex(settings.vibrate, true);
  	  choiceGroups[3].setSelectedIndex(settings.idleTime, true);
      choiceGroups[4].setSelectedIndex(settings.autoLogin, true);
    // Appending in array order fixes the form positions 0 to 4 that handleCommand reads.
    for (int i = 0; i < choiceGroups.length; i++) {
      form.append(choiceGroups[i]);
    }
		form.addCommand(updateCommand);
		form.addCommand(backCommand);
		return form;
	}


	public final void handleCommand(Command cmd,Display display,MainCanvas canvas) {

	  if (cmd == updateCommand) { //Update
			connectionIndex = ((ChoiceGroup) form.get(0)).getSelectedIndex();
			soundIndex = ((ChoiceGroup) form.get(1)).getSelectedIndex();
      vibrateIndex = ((ChoiceGroup) form.get(2)).getSelectedIndex();
			idleIndex = ((ChoiceGroup) form.get(3)).getSelectedIndex();
      autoLoginIndex = ((ChoiceGroup) form.get(4)).getSelectedIndex();
			// Arguments follow the order Settings.save expects: connection, sound, vibrate, idle,
			// autoLogin.
			settings.save(connectionIndex, soundIndex, vibrateIndex, idleIndex,autoLoginIndex);
			display.setCurrent(canvas);
		}else
		if(cmd==backCommand){ //Cancel

		  // Back leaves Settings unchanged; the next buildForm call builds a fresh form from the
		  // saved values.
		  display.setCurrent(canvas);
		}
	}


}
