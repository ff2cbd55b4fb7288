/*
 * Handles key presses on a tabbed chat screen. A key either moves between the ChatTab objects in
 * chatItems2, moves a line cursor inside the current tab, opens a compose TextBox, or answers a
 * request tab by sending MenuItem messages through ChatSession.send. currentIndex, previousIndex
 * and highlightIndex together track the tab selection and are rewritten on every tab move or
 * close. After each move, setState picks a screen state from the new tab's type, and selectTab
 * activates the tab. Request tabs (command "rq") are matched by their "no" value against
 * session.requestTabs, and the matching entry is flagged done before any message goes out.
 */
package unnamed;

import MideRen.beoFrenz;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also serves as the CommandListener for its own compose TextBox and as a Runnable.
 * All tab and cursor state is kept in public fields, readable from outside the class.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable {
   public int mode = 0;
   public MIDlet midlet;
   /**
    * Command types 4, 3 and 2 are the MIDP constants Command.OK, Command.CANCEL and Command.BACK.
    * handleAction2 replaces these objects each time it builds a compose box, so the fields always
    * refer to the commands on the latest box.
    */
   public Command okCommand = new Command("OK", 4, 2);
   public Command cancelCommand = new Command("Cancel", 3, 2);
   public Command insertIconCommand = new Command("Insert Icon", 4, 2);
   public String userName = "";
   public String statusText2 = "";
   public String inputText = "";
   /**
    * Holds ChatTab objects. Index 0 gets special handling: it always maps to state 5, it is never
    * passed to selectTab, and the answer block ignores it.
    */
   public Vector chatItems2 = new Vector();
   /**
    * Selected tab in chatItems2. previousIndex and highlightIndex are updated together with it on
    * every move. When the selection is index 0, highlightIndex is set to 1 rather than 0.
    */
   public int currentIndex = 0;
   public int previousIndex = 0;
   public int highlightIndex = 1;
   public int scrollOffset3 = 0;
   public int lineInPage = 0;
   /**
    * Cursor inside the current tab's lines, ranging from -1 to lines.size()-1. The value -1
    * selects the banner, which the fire key opens in the browser.
    */
   public int itemIndex2 = 0;
   public int offset = 0;
   public int count = 0;
   /**
    * Font height plus 32 fixed pixels; with a 14-pixel font this gives 46. The field is static, so
    * it is computed once when the class loads.
    */
   public static int headerHeight = ChatCanvas.font.getHeight() + 4 + 2 + 26;
   public ChatSession session;
   /**
    * Cleared to 0 whenever a key leads to a state change for an IRC tab.
    */
   private int pendingAction = 0;
   /**
    * Index into session.banners, used when the cursor sits on the banner position (itemIndex2 of
    * -1).
    */
   public int animIndex = 0;
   public String insertIconLabel = "Insert Icon";
   public TextBox composeBox;
   /**
    * Answer chosen by a key, kept as a string and parsed after the switch. It is reset to "-1" on
    * every call, and "-1" means no answer.
    */
   public String actionCode = "-1";

   /**
    * Dispatches one key code. The values 1, 2, 5, 6 and 8 match the Canvas game actions UP, LEFT,
    * RIGHT, DOWN and FIRE, and 49 to 53 match KEY_NUM1 to KEY_NUM5. Navigation cases return or
    * break. Cases that pick an answer set actionCode and leave the switch, so the answer block
    * below acts on them, but only for request tabs.
    */
   private void handleAction2(int key) {
      this.actionCode = "-1";
      switch (key) {
         case -7: {
            // close the current tab
            ChatTab tab;
            // An IRC tab that is not a request is not removed here. State 7 is set and the switch
            // is left with actionCode "-1", so the answer block returns without sending anything.
            if ((tab = (ChatTab) this.chatItems2.elementAt(this.currentIndex)).info.type.equals("IRC")) {
               if (!tab.info.command.equals("rq")) {
                  this.pendingAction = 0;
                  this.setState((byte) 7);
                  break;
               }

               ChatTab current;
               // For a request tab, the matching entry in session.requestTabs is flagged done,
               // then a type "12" message with command "rq" is sent before the tab is removed.
               if ((current = (ChatTab) this.chatItems2.elementAt(this.currentIndex)).info.type.equals("IRC") && tab.info.command.equals("rq")) {
                  current.info.get("no");

                  // mark the matching request as done
                  for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                     // Each match is taken out, given done "1" and appended at the end of
                     // requestTabs, and session.update() runs after every such move.
                     if (((ChatTab) this.session.requestTabs.elementAt(i)).info.get("no").equals(current.info.get("no"))) {
                        ChatTab done = (ChatTab) this.session.requestTabs.elementAt(i);
                        this.session.requestTabs.removeElementAt(i);
                        this.session.requestTabs.trimToSize();
                        done.info.put("done", "1");
                        this.session.requestTabs.addElement(done);
                        this.session.update();
                     }
                  }

                  MenuItem reply;
                  (reply = new MenuItem()).type = "12";
                  reply.command = "rq";
                  ChatSession.send(reply);
               }

               // The selection steps back one tab, or wraps to the last tab when closing index 0.
               // This is computed before the removal shifts the later indexes down by one.
               int closed = this.currentIndex;
               if (this.currentIndex > 0) {
                  this.highlightIndex = this.currentIndex;
                  --this.currentIndex;
                  this.previousIndex = this.currentIndex;
               } else {
                  this.highlightIndex = this.currentIndex;
                  this.currentIndex = this.chatItems2.size() - 1;
                  this.previousIndex = this.currentIndex;
               }

               ((ChatTab) this.chatItems2.elementAt(closed)).dispose();
               this.chatItems2.removeElementAt(closed);
               this.chatItems2.trimToSize();
               // After the step above, currentIndex always equals previousIndex, so the selection
               // lands on the next-to-last remaining tab. Example: closing index 1 of 5 tabs
               // leaves 4, with currentIndex 2 and highlightIndex 3.
               if (this.currentIndex == this.previousIndex) {
                  this.currentIndex = this.chatItems2.size() - 2;
                  this.highlightIndex = this.chatItems2.size() - 1;
                  this.previousIndex = this.currentIndex;
                  // With only one tab left, size-2 is -1, so the selection resets to the first tab
                  // with highlight 1.
                  if (this.currentIndex == -1) {
                     this.currentIndex = 0;
                     this.highlightIndex = 1;
                     this.previousIndex = 0;
                  }
               } else if (this.currentIndex == this.highlightIndex) {
                  this.currentIndex = this.chatItems2.size() - 1;
                  this.highlightIndex = this.currentIndex;
                  this.previousIndex = this.chatItems2.size() - 2;
               }

               if (this.previousIndex == -1) {
                  this.currentIndex = 0;
                  this.highlightIndex = 1;
                  this.previousIndex = 0;
               }

               // The new state follows the tab's type: "adv" gives 15, "VM" gives 23, any other
               // type gives 6, and the first tab gives 5. selectTab is called only for tabs past
               // index 0.
               if (this.currentIndex != 0) {
                  MenuItem info;
                  if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).type.equals("adv")) {
                     this.setState((byte) 15);
                  } else if (info.type.equals("VM")) {
                     this.setState((byte) 23);
                  } else {
                     this.setState((byte) 6);
                  }
               } else {
                  this.setState((byte) 5);
               }

               if (this.currentIndex != 0) {
                  this.selectTab((ChatTab) this.chatItems2.elementAt(this.currentIndex));
               }
               return;
            }

            ChatTab other;
            if ((other = (ChatTab) this.chatItems2.elementAt(this.currentIndex)).info.type.equals("IRC")) {
               MenuItem leave;
               (leave = new MenuItem()).type = "6";
               leave.command = "lou";
               leave.put("ch", other.info.get("ch"));
               ChatSession.send(leave);
            }

            // Other tabs close with the same sequence as request tabs, but without updating
            // requestTabs or sending an "rq" message.
            int closed = this.currentIndex;
            if (this.currentIndex > 0) {
               this.highlightIndex = this.currentIndex;
               --this.currentIndex;
               this.previousIndex = this.currentIndex;
            } else {
               this.highlightIndex = this.currentIndex;
               this.currentIndex = this.chatItems2.size() - 1;
               this.previousIndex = this.currentIndex;
            }

            ((ChatTab) this.chatItems2.elementAt(closed)).dispose();
            this.chatItems2.removeElementAt(closed);
            this.chatItems2.trimToSize();
            // Same index repair as above. Example: closing the first of 4 tabs leaves 3, and the
            // selection moves to index 1 with highlight 2.
            if (this.currentIndex == this.previousIndex) {
               this.currentIndex = this.chatItems2.size() - 2;
               this.highlightIndex = this.chatItems2.size() - 1;
               this.previousIndex = this.currentIndex;
               if (this.currentIndex == -1) {
                  this.currentIndex = 0;
                  this.highlightIndex = 1;
                  this.previousIndex = 0;
               }
            } else if (this.currentIndex == this.highlightIndex) {
               this.currentIndex = this.chatItems2.size() - 1;
               this.highlightIndex = this.currentIndex;
               this.previousIndex = this.chatItems2.size() - 2;
            }

            if (this.previousIndex == -1) {
               this.currentIndex = 0;
               this.highlightIndex = 1;
               this.previousIndex = 0;
            }

            // Same choice of state by tab type as in the request-tab close path.
            if (this.currentIndex != 0) {
               MenuItem info;
               if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).type.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.type.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectTab((ChatTab) this.chatItems2.elementAt(this.currentIndex));
            }
            return;
         }
         case 1: {
            ChatTab tab = (ChatTab) this.chatItems2.elementAt(this.currentIndex);
            // Moves the cursor up. From 0 it goes to -1 (the banner), and from -1 it wraps to the
            // last line, so with 3 lines the order is 0, -1, 2.
            if (this.itemIndex2 > -1) {
               --this.itemIndex2;
               break;
            }

            this.itemIndex2 = tab.lines.size() - 1;
            break;
         }
         case 2:
            // Selects the previous tab, wrapping from index 0 to the last tab.
            if (this.currentIndex > 0) {
               this.highlightIndex = this.currentIndex;
               --this.currentIndex;
               this.previousIndex = this.currentIndex;
            } else {
               this.highlightIndex = this.currentIndex;
               this.currentIndex = this.chatItems2.size() - 1;
               this.previousIndex = this.currentIndex;
            }

            // Picks the state from the newly selected tab's type, then activates that tab unless
            // it is index 0.
            if (this.currentIndex != 0) {
               MenuItem info;
               if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).type.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.type.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectTab((ChatTab) this.chatItems2.elementAt(this.currentIndex));
            }
            break;
         case 5:
            // Selects the next tab, wrapping from the last tab back to index 0 with highlightIndex
            // 1.
            if (this.currentIndex < this.chatItems2.size() - 1) {
               this.previousIndex = this.currentIndex;
               ++this.currentIndex;
               this.highlightIndex = this.currentIndex;
            } else {
               this.currentIndex = 0;
               this.previousIndex = 0;
               this.highlightIndex = 1;
            }

            // Same state choice by tab type as for the left move.
            if (this.currentIndex != 0) {
               MenuItem info;
               if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).type.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.type.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectTab((ChatTab) this.chatItems2.elementAt(this.currentIndex));
            }
            break;
         case 6: {
            ChatTab tab = (ChatTab) this.chatItems2.elementAt(this.currentIndex);
            // Moves the cursor down. After the last line it wraps to -1, the banner position.
            if (this.itemIndex2 < tab.lines.size() - 1) {
               ++this.itemIndex2;
               break;
            }

            this.itemIndex2 = -1;
            break;
         }
         case 8:
         case 53:
            try {
               // On the banner position, fire or key 5 opens that banner's "url" value through the
               // midlet's browser method.
               if (this.itemIndex2 == -1) {
                  ((beoFrenz) this.midlet).browser(this.session.banners[this.animIndex].info.get("url"));
                  break;
               }

               if (!((ChatTab) this.chatItems2.elementAt(this.currentIndex)).lines.isEmpty()) {
                  // If the line at lineInPage starts with '#', a session command runs instead of
                  // composing. An empty line makes charAt throw, and the catch below prints the
                  // stack trace and leaves the switch.
                  if (((String) ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).lines.elementAt(this.lineInPage)).charAt(0) == '#') {
                     this.session.runCommand();
                     break;
                  }

                  MenuItem info;
                  // Request tabs get a compose box only when "qt" parses to 1; other request tabs
                  // do nothing on this key.
                  if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).command.equals("rq")) {
                     if (Integer.parseInt(info.get("qt")) == 1) {
                        // Opens a free-text reply box of up to 500 characters with constraint 0
                        // (TextField.ANY), offering Send and Back. stopLoop runs before the box
                        // replaces the canvas on the display.
                        this.composeBox = new TextBox("Compose", "", 500, 0);
                        this.okCommand = new Command("Send", 4, 1);
                        this.cancelCommand = new Command("Back", 2, 1);
                        this.composeBox.addCommand(this.okCommand);
                        this.composeBox.addCommand(this.cancelCommand);
                        this.composeBox.setCommandListener(this);
                        this.stopLoop();
                        Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                     }
                     break;
                  }

                  // Ordinary tabs get a compose box with Send and an icon command labelled by
                  // insertIconLabel.
                  this.composeBox = new TextBox("Compose", "", 500, 0);
                  this.okCommand = new Command("Send", 4, 1);
                  this.insertIconCommand = new Command(this.insertIconLabel, 4, 1);
                  this.composeBox.addCommand(this.okCommand);
                  this.composeBox.addCommand(this.insertIconCommand);
                  this.composeBox.setCommandListener(this);
                  this.stopLoop();
                  Display.getDisplay(this.midlet).setCurrent(this.composeBox);
               }
               break;
            } catch (Throwable e) {
               e.printStackTrace();
               break;
            }
         case 49: {
            ChatTab tab;
            // Key 1 does nothing on tabs of type "sht".
            if (!(tab = (ChatTab) this.chatItems2.elementAt(this.currentIndex)).info.type.equals("sht")) {
               if (!tab.info.command.equals("rq")) {
                  if (tab.info.type.equals("IRC")) {
                     // add the selected channel member as a contact
                     Object member;
                     MenuItem memberInfo;
                     // The member at itemIndex2 is added only if it is a MenuItem with an "n"
                     // value. It is sent as a type "3" message with command "ct", carrying t=add,
                     // frm set to userName and to set to the member's name.
                     if ((member = tab.members.elementAt(this.itemIndex2)) instanceof MenuItem && (memberInfo = (MenuItem) member).get("n") != null) {
                        String name = memberInfo.get("n");
                        MenuItem contact;
                        (contact = new MenuItem()).put("t", "add");
                        contact.type = "3";
                        contact.put("frm", this.userName);
                        contact.put("to", name);
                        contact.command = "ct";
                        ChatSession.send(contact);
                     }

                     this.setState((byte) 6);
                     this.pendingAction = 0;
                  }
                  break;
               }

               MenuItem info;
               // On request tabs, key 1 either opens the reply box when "qt" is 1, or selects
               // answer 1 for the block after the switch.
               if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).command.equals("rq")) {
                  if (Integer.parseInt(info.get("qt")) == 1) {
                     this.composeBox = new TextBox("Compose", "", 500, 0);
                     this.okCommand = new Command("Send", 4, 1);
                     this.cancelCommand = new Command("Back", 2, 1);
                     this.composeBox.addCommand(this.okCommand);
                     this.composeBox.addCommand(this.cancelCommand);
                     this.composeBox.setCommandListener(this);
                     this.stopLoop();
                     Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                     break;
                  }

                  this.actionCode = "1";
               }
            }
            break;
         }
         default: {
            MenuItem info;
            // On request tabs, keys 2, 3 and 4 select answers 2 to 4, and any other key leaves
            // actionCode at "-1". A "qt" of 1 opens the reply box instead of answering.
            if ((info = ((ChatTab) this.chatItems2.elementAt(this.currentIndex)).info).command.equals("rq")) {
               int questionType = Integer.parseInt(info.get("qt"));
               switch (key) {
                  case 50:
                     this.actionCode = "2";
                     break;
                  case 51:
                     this.actionCode = "3";
                     break;
                  case 52:
                     this.actionCode = "4";
                     break;
                  default:
                     break;
               }

               Integer.parseInt(this.actionCode);
               if (questionType == 1) {
                  this.composeBox = new TextBox("Compose", "", 500, 0);
                  this.okCommand = new Command("Send", 4, 1);
                  this.cancelCommand = new Command("Back", 2, 1);
                  this.composeBox.addCommand(this.okCommand);
                  this.composeBox.addCommand(this.cancelCommand);
                  this.composeBox.setCommandListener(this);
                  this.stopLoop();
                  Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                  return;
               }
               break;
            }

            // Any other key on a non-request tab opens the ordinary compose box and returns,
            // skipping the answer block.
            this.composeBox = new TextBox("Compose", "", 500, 0);
            this.okCommand = new Command("Send", 4, 1);
            this.insertIconCommand = new Command(this.insertIconLabel, 4, 1);
            this.composeBox.addCommand(this.okCommand);
            this.composeBox.addCommand(this.insertIconCommand);
            this.composeBox.setCommandListener(this);
            this.stopLoop();
            Display.getDisplay(this.midlet).setCurrent(this.composeBox);
            return;
         }
      }

      // answer the request in the current tab with the chosen option
      try {
         // Proceeds only for request tabs past index 0. Exceptions here, such as a missing or
         // non-numeric "qt" or a missing "done" entry, end the method silently through the empty
         // catch.
         int answer = Integer.parseInt(this.actionCode);
         ChatTab tab;
         if (this.currentIndex == 0 || !(tab = (ChatTab) this.chatItems2.elementAt(this.currentIndex)).info.command.equals("rq")) {
            return;
         }

         String questionType;
         // "qt" also serves as the highest accepted answer. With qt "3", key 4 selects answer 4,
         // which exceeds 3, so nothing is sent; key 3 sends answer 3.
         int maxAnswer = Integer.parseInt(questionType = tab.info.get("qt"));
         MenuItem answerMessage = new MenuItem();
         MenuItem pollMessage = new MenuItem();
         switch (answer) {
            case -1:
               break;
            case 1:
               // A first answer flags the request done, then sends a type "12" "qa" message
               // carrying no, qt and the answer in "a", followed by a "qp" message carrying no and
               // qt. A rejected answer, or any answer when qt is "1", returns without sending
               // anything.
               if (!tab.info.get("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     tab.info.get("no");

                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatTab) this.session.requestTabs.elementAt(i)).info.get("no").equals(tab.info.get("no"))) {
                           ChatTab done = (ChatTab) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.info.put("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.type = "12";
                     answerMessage.command = "qa";
                     answerMessage.put("no", tab.info.get("no"));
                     answerMessage.put("qt", tab.info.get("qt"));
                     answerMessage.put("a", "" + answer);
                     ChatSession.send(answerMessage);
                     pollMessage.type = "12";
                     pollMessage.put("no", tab.info.get("no"));
                     pollMessage.put("qt", tab.info.get("qt"));
                     pollMessage.command = "qp";
                     ChatSession.send(pollMessage);
                     break;
                  }
                  return;
               }

               // An already answered request only sends the "qp" message again.
               pollMessage.type = "12";
               pollMessage.put("no", tab.info.get("no"));
               pollMessage.put("qt", tab.info.get("qt"));
               pollMessage.command = "qp";
               ChatSession.send(pollMessage);
               break;
            case 2:
               // Same sequence as answer 1, applied to answer 2.
               if (!tab.info.get("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     tab.info.get("no");

                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatTab) this.session.requestTabs.elementAt(i)).info.get("no").equals(tab.info.get("no"))) {
                           ChatTab done = (ChatTab) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.info.put("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.type = "12";
                     answerMessage.command = "qa";
                     answerMessage.put("no", tab.info.get("no"));
                     answerMessage.put("qt", tab.info.get("qt"));
                     answerMessage.put("a", "" + answer);
                     ChatSession.send(answerMessage);
                     pollMessage.type = "12";
                     pollMessage.put("no", tab.info.get("no"));
                     pollMessage.put("qt", tab.info.get("qt"));
                     pollMessage.command = "qp";
                     ChatSession.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.type = "12";
               pollMessage.put("no", tab.info.get("no"));
               pollMessage.put("qt", tab.info.get("qt"));
               pollMessage.command = "qp";
               ChatSession.send(pollMessage);
               break;
            case 3:
               // Same sequence as answer 1, applied to answer 3.
               if (!tab.info.get("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     tab.info.get("no");

                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatTab) this.session.requestTabs.elementAt(i)).info.get("no").equals(tab.info.get("no"))) {
                           ChatTab done = (ChatTab) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.info.put("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.type = "12";
                     answerMessage.command = "qa";
                     answerMessage.put("no", tab.info.get("no"));
                     answerMessage.put("qt", tab.info.get("qt"));
                     answerMessage.put("a", "" + answer);
                     ChatSession.send(answerMessage);
                     pollMessage.type = "12";
                     pollMessage.put("no", tab.info.get("no"));
                     pollMessage.put("qt", tab.info.get("qt"));
                     pollMessage.command = "qp";
                     ChatSession.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.type = "12";
               pollMessage.put("no", tab.info.get("no"));
               pollMessage.put("qt", tab.info.get("qt"));
               pollMessage.command = "qp";
               ChatSession.send(pollMessage);
               break;
            case 4:
               // Same sequence as answer 1, applied to answer 4, which passes only when qt is at
               // least 4.
               if (!tab.info.get("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     tab.info.get("no");

                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatTab) this.session.requestTabs.elementAt(i)).info.get("no").equals(tab.info.get("no"))) {
                           ChatTab done = (ChatTab) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.info.put("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.type = "12";
                     answerMessage.command = "qa";
                     answerMessage.put("no", tab.info.get("no"));
                     answerMessage.put("qt", tab.info.get("qt"));
                     answerMessage.put("a", "" + answer);
                     ChatSession.send(answerMessage);
                     pollMessage.type = "12";
                     pollMessage.put("no", tab.info.get("no"));
                     pollMessage.put("qt", tab.info.get("qt"));
                     pollMessage.command = "qp";
                     ChatSession.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.type = "12";
               pollMessage.put("no", tab.info.get("no"));
               pollMessage.put("qt", tab.info.get("qt"));
               pollMessage.command = "qp";
               ChatSession.send(pollMessage);
               return;
            // Any other value, including -1, sends nothing.
            default:
               return;
         }
      } catch (Throwable e) {
      }
   }
}
