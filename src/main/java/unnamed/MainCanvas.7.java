/*
 * Turns key presses into changes of screenState, the chat-list cursor and the account flags, and
 * sends Packet requests through the static Connection.send. The chat list works on three shared
 * vectors: chatItems holds the rows shown (String header rows and ContactGroup contact rows),
 * channels holds the open chat windows addressed by currentIndex, and collapsedItems holds the
 * keys of folded rows. Several key handlers hand the display to an LCDUI form or text box; each of
 * these calls stopLoop first and registers this canvas as the CommandListener, so entered values
 * come back through command callbacks. loadIcons fills the shared static icons array, including
 * the image the registration form shows at its top.
 */
package unnamed;

import MideRen.beoFrenz;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas
  implements CommandListener, Runnable
{
  /**
   * Screen selector read by the rest of the canvas; the handlers below pick it, e.g. 6, 15 or 23
   * from a contact's type and 5 when channel 0 is reached.
   */
  public byte screenState = 0;
  public int splashTicks = 0;
  public int progressStep = 0;
  public static final Font bodyFont = Fonts.plainSmall;
  /**
   * Highlighted row on the login and account screens; showLoginForm also reads it, with 0 choosing
   * the msn credentials and 1 the ym credentials.
   */
  public int listMode = 0;
  public MIDlet midlet;
  public Command okCommand = new Command("OK", Command.OK, 2);
  public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  public TextBox textBox;
  /**
   * userName and password feed the login packet built on key -6 in handleLoginKey, which does
   * nothing unless both are non-empty.
   */
  public String userName = "";
  public String password = "";
  public String statusText = "LOADING";
  public Packet pendingPacket = null;
  /**
   * Per-account credentials prefilled into the account form; an account is only asked for
   * credentials when one of its pair is still empty.
   */
  public String ymUser = "";
  public String ymPassword = "";
  public String msnPassword = "";
  public String msnUser = "";
  public boolean msnEnabled = false;
  public boolean yahooEnabled = false;
  public StatusIcons iconLoader;
  /**
   * Rows of the chat list: String rows starting with '@' are group headers, rows starting with '#'
   * toggle conversationsExpanded, and ContactGroup rows are contacts.
   */
  public Vector chatItems = new Vector();
  /**
   * Open chat windows. Index 0 is treated apart: reaching it sets screenState 5 and skips
   * scrollToMessage.
   */
  public Vector channels = new Vector();
  public int currentIndex = 0;
  public int previousChat = 0;
  public int currentChat = 1;
  /**
   * Number of list rows that fit on screen, recomputed in collapseSelectedGroup.
   */
  public int visibleRows = 0;
  public int chatScroll = 0;
  public int chatOffset = 0;
  public int selectedIndex = 0;
  public Vector collapsedItems = new Vector();
  // pixel width of the welcome ticker text
  public int welcomeWidth = bodyFont
      .stringWidth("Welcome to BeoFrenz...  We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ")
      + 2;
  public int tickerOffset = 0;
  public int tickerTicks = 0;
  public int tickerPause = 0;
  /**
   * Starts with 26 as the icon height; loadIcons replaces it with a value based on the loaded
   * status-icon height.
   */
  public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
  public static int screenWidth = 0;
  public Connection connection;
  public int maxCount = 1000;
  public boolean signedIn = true;
  /**
   * UP and DOWN in handleAccountMenuKey wrap menuSelection within 0..menuCount-1.
   */
  private int menuSelection = 0;
  private int menuCount = 3;
  public TextField phoneField;
  /**
   * The login screen has three rows: 0 edits the user name, 1 the password, 2 opens registration.
   */
  public int loginOptionCount = 3;
  /**
   * Slots 0 to 18 are loaded from PNG resources and slots 19 to 22 are drawn at run time by
   * loadIcons.
   */
  public static Image[] icons = new Image[23];
  public Form form = new Form("Registration");
  public TextField usernameField = new TextField("Username: ", "", 25, TextField.URL);
  public TextField passwordField = new TextField("Password: ", "", 25, TextField.PASSWORD);
  public TextField firstNameField;
  public TextField lastNameField;
  public TextField emailField;
  public TextField mobileField;
  public ChoiceGroup genderChoice;
  public ChoiceGroup statusChoice;
  private Command confirmCommand;
  private Command backCommand;
  public DateField dobField;
  public int nameScrollX;
  public boolean nameScrollDone;
  public boolean conversationsExpanded;
  public int disclaimerScroll;

  /**
   * selectedIndex is the absolute index into chatItems, chatScroll is the first visible row and
   * chatOffset is the row inside the viewport. Every branch keeps selectedIndex == chatScroll +
   * chatOffset.
   */
  private void handleChatListKey(int keyCode)
  {
    // Cases mix Canvas game-action constants (UP, FIRE, ...) with key-code constants (KEY_NUM1,
    // ...) and raw negative codes; their values do not overlap, so one switch can take either
    // kind.
    switch (keyCode)
    {
      case -7:
        this.menuSelection = 0;
        this.screenState = 12;
        break;
      case -6:
        this.menuSelection = 0;
        this.screenState = 11;
        return;
      case UP:
        // Moving up inside the viewport only shifts chatOffset; at the viewport top with rows
        // above, the view scrolls instead.
        if (this.chatOffset > 0)
        {
          this.selectedIndex -= 1;
          this.chatOffset -= 1;
        }
        else if ((this.chatOffset == 0) && (this.selectedIndex > 0))
        {
          this.selectedIndex -= 1;
          this.chatScroll -= 1;
        }
        else if (this.chatItems.size() > this.visibleRows)
        {
          // From the first row UP wraps to the last. With 20 items and 8 visible rows this gives
          // selectedIndex 19, chatOffset 7, chatScroll 12, keeping 12 + 7 = 19.
          this.selectedIndex = (this.chatItems.size() - 1);
          this.chatOffset = (this.visibleRows - 1);
          this.chatScroll = (this.chatItems.size() - this.visibleRows);
        }
        else
        {
          // When all items fit, e.g. 5 items, the cursor goes to row 4 with no scroll.
          this.selectedIndex = (this.chatItems.size() - 1);
          this.chatOffset = (this.chatItems.size() - 1);
          this.chatScroll = 0;
        }
        this.nameScrollDone = false;
        // Restarts the horizontal scroll of the newly selected name at x = 8 plus three
        // status-icon widths.
        this.nameScrollX = (8 + StatusIcons.getWidth() + StatusIcons.getWidth() + StatusIcons.getWidth());
        break;
      case LEFT:
        collapseSelectedGroup();
        break;
      case RIGHT:
        // RIGHT steps to the next open window and wraps to window 0 after the last, unless there
        // is only one window. With 3 windows and currentIndex 2 it ends at currentIndex 0,
        // previousChat 0, currentChat 1.
        if (this.currentIndex < this.channels.size() - 1)
        {
          this.previousChat = this.currentIndex;
          this.currentIndex += 1;
          this.currentChat = this.currentIndex;
        }
        else if (this.channels.size() != 1)
        {
          this.currentIndex = 0;
          this.previousChat = (this.currentIndex = 0);
          this.currentChat = 1;
        }
        if (this.currentIndex == 0)
        {
          this.screenState = 5;
        }
        else
        {
          // Windows other than 0 are cast to ContactGroup; the contact type chooses the screen:
          // "adv" gives 15, "VM" gives 23, any other type 6. The same mapping repeats in FIRE.
          Packet ct = ((ContactGroup)this.channels.elementAt(this.currentIndex)).contact;
          if (ct.type.equals("adv"))
            this.screenState = 15;
          else if (ct.type.equals("VM"))
            this.screenState = 23;
          else
            this.screenState = 6;
        }
        if (this.currentIndex != 0)
          scrollToMessage((ContactGroup)this.channels.elementAt(this.currentIndex));
        break;
      case DOWN:
        // The first branch moves within the viewport. If the view is scrolled and the last item is
        // already selected, it wraps to the top even though viewport rows remain.
        if ((this.chatOffset < this.visibleRows - 1) && (this.chatOffset < this.chatItems.size() - 1))
        {
          if ((this.chatScroll != 0) && (this.selectedIndex == this.chatItems.size() - 1))
          {
            this.selectedIndex = (this.chatScroll = this.chatOffset = 0);
          }
          else
          {
            this.selectedIndex += 1;
            this.chatOffset += 1;
          }
        }
        else if (this.selectedIndex < this.chatItems.size() - 1)
        {
          // At the viewport bottom with items below, the view scrolls: scroll 0, offset 7, index 7
          // becomes scroll 1, offset 7, index 8.
          this.selectedIndex += 1;
          this.chatScroll += 1;
        }
        else
        {
          // At the last item with a full viewport (e.g. scroll 12, offset 7, index 19 of 20) DOWN
          // wraps to the top.
          this.selectedIndex = (this.chatScroll = this.chatOffset = 0);
        }
        this.nameScrollDone = false;
        this.nameScrollX = (8 + StatusIcons.getWidth() + StatusIcons.getWidth() + StatusIcons.getWidth());
        break;
      case FIRE:
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when chatItems is empty or
        // selectedIndex is past its end. String rows must be non-empty for charAt(0).
        if ((this.chatItems.elementAt(this.selectedIndex) instanceof String))
        {
          String item = (String)this.chatItems.elementAt(this.selectedIndex);
          if (this.collapsedItems.contains(this.chatItems.elementAt(this.selectedIndex)))
          {
            // A '#' row in collapsedItems sets conversationsExpanded rather than toggling it; only
            // other '#' rows toggle.
            if (item.charAt(0) == '#')
              this.conversationsExpanded = true;
            else
            {
              this.collapsedItems.removeElement(this.chatItems.elementAt(this.selectedIndex));
              this.collapsedItems.trimToSize();
            }
          }
          else if (item.charAt(0) == '#')
          {
            this.conversationsExpanded = (!this.conversationsExpanded);
          }
          else if (((String)this.chatItems.elementAt(this.selectedIndex)).charAt(0) == '@')
          {
            // '@' entries are group headers; toggle the header's key in collapsedItems
            String header = (String)this.chatItems.elementAt(this.selectedIndex);
            // Reduces a header to its fold key: the text between '@' and the character before '('
            // plus "(~" plus everything after '~'. "@Friends (3)~IRC" gives "@Friends(~IRC". A
            // header without '(' makes substring throw StringIndexOutOfBoundsException.
            String member = "@" + header.substring(1, header.indexOf("(") - 1) + "(~" + header.substring(header.indexOf("~") + 1);
            if (!this.collapsedItems.contains(member))
              this.collapsedItems.addElement("@" + header.substring(1, header.indexOf("(") - 1) + "(~" + header.substring(header.indexOf("~") + 1));
            else
            {
              this.collapsedItems.removeElement(member);
              this.collapsedItems.trimToSize();
            }
          }
          else
          {
            // Other String rows fold under their own text; the next FIRE on them finds them in
            // collapsedItems and removes them.
            this.collapsedItems.addElement(this.chatItems.elementAt(this.selectedIndex));
          }
        }
        else if ((this.chatItems.elementAt(this.selectedIndex) instanceof ContactGroup))
        {
          ContactGroup cg = (ContactGroup)this.chatItems.elementAt(this.selectedIndex);
          // Looks for an open window with the same contact type and "id"; if several match, the
          // last one wins.
          int match = -1;
          boolean found = false;
          for (int i = 0; i < this.channels.size(); i++)
          {
            if ((this.channels.elementAt(i) instanceof ContactGroup))
            {
              ContactGroup ccg = (ContactGroup)this.channels.elementAt(i);
              if ((ccg.contact.type.equals(cg.contact.type)) && (ccg.contact.getAttribute("id").equals(cg.contact.getAttribute("id"))))
              {
                match = i;
                found = true;
              }
            }
          }
          if (!found)
          {
            // A new window is appended and focused, and previousChat points at the window that was
            // last before it.
            this.channels.addElement(cg);
            this.previousChat = (this.channels.size() - 2);
            this.currentIndex = (this.channels.size() - 1);
            this.currentChat = this.currentIndex;
            Packet ct = ((ContactGroup)this.channels.elementAt(this.currentIndex)).contact;
            if (ct.type.equals("adv"))
              this.screenState = 15;
            else if (ct.type.equals("VM"))
              this.screenState = 23;
            else
              this.screenState = 6;
            if (cg.contact.type.equals("adv"))
            {
              // Opening an "adv" contact requests its content with a type "4", kind "m" packet
              // addressed by the contact id with bd "request".
              Packet advRequest = new Packet();
              advRequest.type = "4";
              advRequest.kind = "m";
              advRequest.setAttribute("to", cg.contact.getAttribute("id"));
              advRequest.setAttribute("bd", "request");
              Connection.send(advRequest);
              System.out.println(advRequest);
            }
            if (cg.contact.type.equals("VM"))
            {
              // "VM" contacts get a type "5" request for page "0".
              Packet vmRequest = new Packet();
              vmRequest.type = "5";
              vmRequest.kind = "m";
              vmRequest.setAttribute("to", cg.contact.getAttribute("id"));
              vmRequest.setAttribute("bd", "request");
              vmRequest.setAttribute("pg", "0");
              Connection.send(vmRequest);
            }

            if (cg.contact.type.equals("IRC"))
            {
              // IRC contacts join the channel named by the contact id under userName with an empty
              // pd.
              Packet ircJoin = new Packet();
              ircJoin.type = "6";
              ircJoin.kind = "lin";
              ircJoin.setAttribute("ch", cg.contact.getAttribute("id"));
              ircJoin.setAttribute("un", this.userName);
              ircJoin.setAttribute("pd", "");
              Connection.send(ircJoin);
            }

            // currentIndex is 0 here only when channels was empty before the append; that window
            // then gets no scrollToMessage call.
            if (this.currentIndex != 0)
              scrollToMessage((ContactGroup)this.channels.elementAt(this.currentIndex));
          }
          else
          {
            // Focuses the existing window; a match at index 0 leaves previousChat at -1.
            this.previousChat = (match - 1);
            this.currentIndex = match;
            this.currentChat = this.currentIndex;
            Packet ct2 = ((ContactGroup)this.channels.elementAt(this.currentIndex)).contact;
            if (ct2.type.equals("adv"))
              this.screenState = 15;
            else if (ct2.type.equals("VM"))
              this.screenState = 23;
            else
              this.screenState = 6;
            if (this.currentIndex != 0)
              scrollToMessage((ContactGroup)this.channels.elementAt(this.currentIndex));
          }
        }
        break;
      // Sends a "lou" packet for each of the types "1", "2" and "3" before closing the windows;
      // the state left when this case ends is menuSelection 0 and screenState 19, signed out.
      case KEY_NUM5:
        this.screenState = 12;
        this.menuSelection = 5;
        Packet ymLogout = new Packet();
        ymLogout.type = "1";
        ymLogout.kind = "lou";
        Connection.send(ymLogout);
        Packet msnLogout = new Packet();
        msnLogout.type = "2";
        msnLogout.kind = "lou";
        Connection.send(msnLogout);
        Packet beoLogout = new Packet();
        beoLogout.type = "3";
        beoLogout.kind = "lou";
        Connection.send(beoLogout);
        this.closeAllWindows();
        this.resetLoginNotice();
        this.signedIn = false;
        this.statusText = "Signing Out...";
        this.menuSelection = 0;
        this.screenState = 19;
        break;
    // Opens the account form for account 0, prefilled with the msn credentials.
    case KEY_NUM3:
      this.screenState = 12;
      this.menuSelection = 0;
      this.listMode = 0;
      showLoginForm();
      break;
    // screenState 11 is set for every row, but ActionScreen opens only on contact rows whose type
    // is neither "adv" nor "VM".
    case KEY_NUM1:
      this.screenState = 11;
      this.menuSelection = 1;
      if (!(this.chatItems.elementAt(this.selectedIndex) instanceof ContactGroup))
        break;
      ContactGroup selected = (ContactGroup)this.chatItems.elementAt(this.selectedIndex);
      if ((!selected.contact.type.equals("adv")) && (!selected.contact.type.equals("VM")))
      {
        ActionScreen actionScreen = new ActionScreen(Display.getDisplay(this.midlet), this.connection);
        actionScreen.open();
        actionScreen.show();
      }
      break;
    // Only contact rows move on to screenState 21; other rows stay on 11.
    case KEY_NUM2:
      this.screenState = 11;
      this.menuSelection = 2;
      if (!(this.chatItems.elementAt(this.selectedIndex) instanceof ContactGroup))
        break;
      this.screenState = 21;
      break;
    // Opens the account form for account 1, prefilled with the ym credentials.
    case KEY_NUM4:
      this.screenState = 12;
      this.menuSelection = 1;
      this.listMode = 1;
      showLoginForm();
    }
  }

  /**
   * LEFT in the chat list: folds the group of the selected contact and moves the cursor onto that
   * group's header.
   */
  private void collapseSelectedGroup()
  {
    // visibleRows is the canvas height, less one text line plus 2, and less listHeaderHeight (two
    // lines plus 8), divided by a row height of font+4. For example, a height of 320 with a 14 px
    // font gives listHeaderHeight 36 and (320-14-2-36)/18 = 14 rows.
    int listHeaderHeight = bodyFont.getHeight() + 4 + 2 + bodyFont.getHeight() + 2;
    this.visibleRows = ((getHeight() - bodyFont.getHeight() - 2 - listHeaderHeight) / (bodyFont.getHeight() + 4));
    // With chats open, LEFT first clears conversationsExpanded when the cursor is inside the first
    // channels.size() rows. Without conversationsExpanded it does nothing on row 0.
    if (!this.channels.isEmpty())
    {
      if (this.conversationsExpanded)
      {
        if (this.selectedIndex < this.channels.size())
        {
          this.conversationsExpanded = false;
          return;
        }
      }
      else
      {
        if (this.selectedIndex == 0)
          return;
      }
    }
    if ((this.chatItems.elementAt(this.selectedIndex) instanceof ContactGroup))
    {
      // The group is matched by the contact's "gp" attribute as header name and its type as the
      // text after '~'; "adv" contacts use their "ser" attribute in place of the type.
      String cname = ((ContactGroup)this.chatItems.elementAt(this.selectedIndex)).contact.getAttribute("gp");
      String ctype = ((ContactGroup)this.chatItems.elementAt(this.selectedIndex)).contact.type;
      System.out.println(((ContactGroup)this.chatItems.elementAt(this.selectedIndex)).contact);
      if (ctype.equals("adv"))
      {
        ctype = ((ContactGroup)this.chatItems.elementAt(this.selectedIndex)).contact.getAttribute("ser");
      }
      // find the group header of the selected contact and move the selection onto it
      for (int i = 0; i < this.chatItems.size(); i++)
        if ((this.chatItems.elementAt(i) instanceof String))
          if (((String)this.chatItems.elementAt(i)).charAt(0) == '@')
          {
            String value = (String)this.chatItems.elementAt(i);
            if ((value.substring(1, value.indexOf("(") - 1).equals(cname)) && (value.substring(value.indexOf("~") + 1).equals(ctype)) && (!this.collapsedItems.contains(this.chatItems.elementAt(i))))
            {
              this.collapsedItems.addElement("@" + value.substring(1, value.indexOf("(") - 1) + "(~" + value.substring(value.indexOf("~") + 1));
              System.out.println("@" + value.substring(1, value.indexOf("(") - 1) + "(~" + value.substring(value.indexOf("~") + 1));
              // Keeps the header visible: with chatScroll 10, a header at 12 gives offset 2; a
              // header at 7, above the view, gives chatScroll 7 and offset 0.
              this.chatScroll = (this.chatScroll >= i ? i : this.chatScroll);
              this.chatOffset = (this.chatScroll >= i ? 0 : i - this.chatScroll);
              this.selectedIndex = i;
            }
          }
    }
  }

  /**
   * Key handling for the account settings list, where listMode rows 0 and 1 are the two accounts
   * and row 2 opens the disclaimer.
   */
  private void handleAccountKey(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM1:
      System.out.println("abc");
      this.listMode = 0;
      this.screenState = 14;
      // Since msnEnabled was just set true, the test reduces to opening the form unless both msn
      // user and password are filled.
      this.msnEnabled = true;
      if ((!this.msnEnabled) || ((!this.msnUser.equals("")) && (!this.msnPassword.equals(""))))
        break;
      showLoginForm();
      break;
    case -6:
      this.screenState = 17;
      // Soft-key -6 starts sign-in with the current account settings and shows "Signing in...".
      sendLoginRequests();
      this.statusText = "Signing in...";
      this.screenState = 17;
      resetLoginNotice();
      break;
    case -7:
      this.menuSelection = 0;
      this.screenState = 14;
      break;
    case KEY_NUM2:
      this.listMode = 1;
      this.screenState = 14;
      this.yahooEnabled = true;
      if ((!this.yahooEnabled) || ((!this.ymUser.equals("")) && (!this.ymPassword.equals(""))))
        break;
      showLoginForm();
      break;
    case UP:
      // UP and DOWN cycle listMode through 0, 1, 2 only; rows 3 and 4 of FIRE are not reached by
      // them.
      switch (this.listMode)
      {
      case 0:
        this.listMode = 2;
        break;
      case 1:
        this.listMode = 0;
        break;
      case 2:
        this.listMode = 1;
      default:
        break;
      }
      break;
    case DOWN:
      switch (this.listMode)
      {
      case 0:
        this.listMode = 1;
        break;
      case 1:
        this.listMode = 2;
        break;
      case 2:
        this.listMode = 0;
      default:
        break;
      }
      break;
    case FIRE:
    case KEY_NUM5:
      switch (this.listMode)
      {
      // Enabling an account asks for credentials only when the user name or the password is still
      // empty.
      case 0:
        this.msnEnabled = (!this.msnEnabled);
        if (this.msnEnabled)
        {
          if (this.msnUser.equals("") || this.msnPassword.equals(""))
            showLoginForm();
        }
        break;
      case 1:
        this.yahooEnabled = (!this.yahooEnabled);
        if (this.yahooEnabled)
        {
          if (this.ymUser.equals("") || this.ymPassword.equals(""))
            showLoginForm();
        }
        break;
      case 2:
        this.screenState = 25;
        // The disclaimer screen starts unscrolled.
        this.disclaimerScroll = 0;
        break;
      case 3:
        showLoginForm();
        break;
      case 4:
        sendLoginRequests();
        // Falls through into the empty RIGHT and LEFT cases, which do nothing.
        this.screenState = 5;
      }
    case RIGHT:
    case LEFT:
    }
  }

  /**
   * Key handling for the main menu: FIRE, KEY_NUM5 or -6 acts on menuSelection, where 0 and 1 open
   * the account forms, 2 disconnects back to screen 1 and 3 calls logoutAndExit.
   */
  private void handleAccountMenuKey(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM1:
      System.out.println("abc");
      this.listMode = 0;
      this.screenState = 14;
      this.msnEnabled = true;
      if ((!this.msnEnabled) || ((!this.msnUser.equals("")) && (!this.msnPassword.equals(""))))
        break;
      showLoginForm();
      break;
    case -7:
      this.screenState = 3;
      break;
    case -6:
    case FIRE:
    case KEY_NUM5:
      if (this.menuSelection == 0)
      {
        this.listMode = 0;
        showLoginForm();
      }
      if (this.menuSelection == 1)
      {
        this.listMode = 1;
        showLoginForm();
      }
      if (this.menuSelection == 2)
      {
        // With AppState.reconnect already set, this entry exits in the same way as entry 3.
        if (AppState.reconnect)
        {
          logoutAndExit();
          return;
        }
        try
        {
          Packet request = new Packet();
          request.type = "0";
          request.kind = "lou";
          Connection.send(request);
          if (AppState.reconnect)
          {
            request = new Packet();
            request.type = "0";
            request.kind = "kill";
            Connection.send(request);
          }
          Connection.disconnect();
          // reconnect is recomputed from the stored connection setting (true when it is 0). If any
          // call in the try block throws IOException, the resets after it are skipped and only the
          // stack trace is printed.
          AppState.reconnect = Settings.getInstance().connection == 0;
          AppState.paused = false;
          this.connection.reset();
          this.statusText = "Loading";
          this.signedIn = false;
          AppState.running = false;
          this.screenState = 1;
          this.menuSelection = 0;
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      // Entry 2 ends with menuSelection 0, so this test only passes for entry 3.
      if (this.menuSelection != 3)
        break;
      logoutAndExit();
      break;
    case KEY_NUM2:
      this.listMode = 1;
      this.screenState = 14;
      this.yahooEnabled = true;
      if ((!this.yahooEnabled) || ((!this.ymUser.equals("")) && (!this.ymPassword.equals(""))))
        break;
      showLoginForm();
      break;
    case UP:
      // menuSelection walks a menu of menuCount entries and wraps at both ends.
      if (this.menuSelection != 0)
        this.menuSelection -= 1;
      else
        this.menuSelection = (this.menuCount - 1);
      break;
    case DOWN:
      if (this.menuSelection != this.menuCount - 1)
        this.menuSelection += 1;
      else
        this.menuSelection = 0;
    }
  }

  /**
   * Builds a one-field form for a phone number; a null initial text leaves the field empty.
   */
  private void showInviteForm()
  {
    this.form = new Form("Invite Frenz");
    this.phoneField = new TextField("Phone No", null, 32, TextField.PHONENUMBER);
    this.form.append(this.phoneField);
    this.confirmCommand = new Command("OK", Command.OK, 2);
    this.backCommand = new Command("Back", Command.BACK, 2);
    this.form.addCommand(this.backCommand);
    this.form.addCommand(this.confirmCommand);
    this.form.setCommandListener(this);
    stopLoop();
    Display.getDisplay(this.midlet).setCurrent(this.form);
  }

  /**
   * Only listMode 0 and 1 pick a credential pair to prefill; other values append the field objects
   * left from the previous call.
   */
  private void showLoginForm()
  {
    this.form = new Form("Account Info");
    if (this.listMode == 0)
    {
      this.usernameField = new TextField("Username: ", this.msnUser, 30, TextField.URL);
      this.passwordField = new TextField("Password: ", this.msnPassword, 30, TextField.PASSWORD);
    }
    if (this.listMode == 1)
    {
      this.usernameField = new TextField("Username: ", this.ymUser, 30, TextField.URL);
      this.passwordField = new TextField("Password: ", this.ymPassword, 30, TextField.PASSWORD);
    }
    this.form.append(this.usernameField);
    this.form.append(this.passwordField);
    this.confirmCommand = new Command("OK", Command.OK, 2);
    this.backCommand = new Command("Back", Command.BACK, 2);
    this.form.addCommand(this.backCommand);
    this.form.addCommand(this.confirmCommand);
    this.form.setCommandListener(this);
    stopLoop();
    Display.getDisplay(this.midlet).setCurrent(this.form);
  }

  /**
   * Key handling for the login screen; listMode rows are 0 user name, 1 password and 2
   * registration.
   */
  private void handleLoginKey(int keyCode)
  {
    switch (keyCode)
    {
    case -7:
      AppState.running = false;
      this.screenState = 4;
      break;
    case -6:
      if ((!this.userName.equals("")) && (!this.password.equals("")))
      {
        // Credentials are saved before the login packet is sent.
        new ProfileStore("hello").saveCredentials(this.userName, this.password);
        this.pendingPacket = new Packet();
        this.pendingPacket.type = "0";
        this.pendingPacket.kind = "lin";
        this.pendingPacket.setAttribute("un", this.userName);
        this.pendingPacket.setAttribute("pd", this.password);
        ProfileStore insnot = new ProfileStore("installNotify");
        // The packet carries the PIN read from the "installNotify" store and the MIDlet's VERSION;
        // the reference is cleared once it has been sent.
        this.pendingPacket.setAttribute("ky", insnot.readPin());
        this.pendingPacket.setAttribute("vm", ((beoFrenz)this.midlet).VERSION);
        this.pendingPacket.setAttribute("cm", "individual");
        Connection.send(this.pendingPacket);
        this.pendingPacket = null;
        this.progressStep = 0;
        this.screenState = 2;
        this.statusText = "Connecting";
        this.listMode = 0;
        this.signedIn = true;
        AppState.running = true;
      }
      break;
    case UP:
      if (this.listMode > 0)
        this.listMode -= 1;
      else
        this.listMode = (this.loginOptionCount - 1);
      break;
    case DOWN:
      if (this.listMode < this.loginOptionCount - 1)
        this.listMode += 1;
      else
        this.listMode = 0;
      break;
    case KEY_STAR:
      System.out.println("yeah");
      showRegistrationForm();
      break;
    default:
      // Any other key edits the highlighted row: rows 0 and 1 open a 20-character TextBox
      // prefilled with the stored value, row 2 opens registration.
      System.out.println("No");
      if (this.listMode == 0)
      {
        this.form = new Form("Username: ");
        this.textBox = new TextBox("Username: ", this.userName, 20, TextField.ANY);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        stopLoop();
        Display.getDisplay(this.midlet).setCurrent(this.textBox);
      }
      if (this.listMode == 1)
      {
        this.textBox = new TextBox("Password: ", this.password, 20, TextField.PASSWORD);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        stopLoop();
        Display.getDisplay(this.midlet).setCurrent(this.textBox);
      }
      if (this.listMode != 2)
        break;
      showRegistrationForm();
    }
  }

  /**
   * Key releases have no effect on this canvas.
   */
  public final void keyReleased(int keyCode)
  {
  }

  /**
   * Draws a mutable w by h image: the top half is filled with a solid color, then h one-pixel
   * lines from y = 2 down use blendColor with a weight starting at 50.
   */
  private void createButtonIcon(int idx, int w, int h)
  {
    icons[idx] = Image.createImage(w, h);
    Graphics g = icons[idx].getGraphics();

    final int color = 13760150;
    g.setColor(color);
    g.fillRect(0, 0, w, h / 2);

    int lines = h;

    int col = 50;
    // The weight drops by 50/h per line, at least 1, and stops at 0. For h = 20 it drops by 2,
    // giving 50, 48, ... 12.
    int dec = col / lines;
    if (dec < 1)
      dec = 1;

    // the gradient lines start two pixels below the top edge
    int lineY = 2;
    int marginLeft = 2;

    for (int i = 0; i < lines; ++i)
    {
      g.setColor(blendColor(0, 16777215, col));
      g.fillRect(marginLeft, lineY, w - marginLeft * 2, 1);

      col -= dec;

      if (col < 0)
        col = 0;
      lineY++;
      // Each line is inset by marginLeft on both sides; the inset shrinks 2, 1, 0, so only the
      // first two lines are narrower.
      if (marginLeft > 0)
        marginLeft--;
    }
  }

  private void loadIcons()
  {
    try
    {
      // Resource names run "/0.png" to "/18.png".
      for (int i = 0; i < 19; i++)
      {
        icons[i] = Image.createImage("/" + i + ".png");
      }

      this.iconLoader = new StatusIcons("/eIcon.png");

      final int iconh = StatusIcons.getHeight();

      // Slot 20 is wide enough for seven 'W' characters and two dots plus 4 px.
      final int w = this.bodyFont.stringWidth("WWWWWWW..") + 4;

      createButtonIcon(19, 18, iconh);
      createButtonIcon(20, w, iconh);

      final int iconColumnWidth = 4 + StatusIcons.getWidth() - 2;
      final int barHeight = this.bodyFont.getHeight() + 4 - 1;
      int margin = 5;
      int rightEdge = getWidth() - 6 + 1;
      // With a screen width of 240 and a 16 px status icon: iconColumnWidth 18, rightEdge 235, bar
      // width 235 - 5 - 18 = 212; the tab image then gets 235 - 2 - 2 = 231.
      createBarImage(21, rightEdge - margin - iconColumnWidth, barHeight);

      int tabHeight = bodyFont.getHeight() + 4;
      rightEdge = getWidth() - 6 + 1;
      margin -= 3;
      createTabImage(22, rightEdge - margin - 2, tabHeight);

      headerHeight = bodyFont.getHeight() + 4 + 2 + 2 + StatusIcons.getHeight();
    }
    catch (IOException e)
    {
      // An IOException from any load stops the remaining steps, leaving the later slots null and
      // headerHeight at its earlier value.
      e.printStackTrace();
    }
  }

  /**
   * Builds the registration form with icons[3] centered on top and sets screenState 4 before
   * showing it.
   */
  private void showRegistrationForm()
  {
    this.form = new Form("Registration");
    this.usernameField = new TextField("Username: ", "", 25, TextField.URL);
    this.passwordField = new TextField("Password: ", "", 25, TextField.PASSWORD);
    this.firstNameField = new TextField("First Name: ", "", 25, TextField.ANY);
    this.lastNameField = new TextField("Last Name: ", "", 25, TextField.ANY);
    this.emailField = new TextField("E-Mail: ", "", 25, TextField.ANY);
    this.mobileField = new TextField("Mobile No: ", "", 15, TextField.PHONENUMBER);
    this.genderChoice = new ChoiceGroup("Gender: ", ChoiceGroup.POPUP);
    this.statusChoice = new ChoiceGroup("Status: ", ChoiceGroup.POPUP);
    this.confirmCommand = new Command("Register", Command.OK, 2);
    this.backCommand = new Command("Back", Command.BACK, 2);

    this.dobField = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);
    this.form.append(new ImageItem("", icons[3],
      ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    this.form.append(this.usernameField);
    this.form.append(this.passwordField);
    this.form.append(this.mobileField);
    this.form.append(this.firstNameField);
    this.form.append(this.lastNameField);
    // Choice indexes follow append order: gender 0 Female, 1 Male; status 0 Single, 1 In a
    // Relationship, 2 Married.
    this.genderChoice.append("Female", null);
    this.genderChoice.append("Male", null);
    this.form.append(this.genderChoice);
    this.statusChoice.append("Single", null);
    this.statusChoice.append("In a Relationship", null);
    this.statusChoice.append("Married", null);
    this.form.append(this.statusChoice);
    this.form.append(this.dobField);
    this.form.append(this.emailField);
    this.confirmCommand = new Command("Register", Command.OK, 2);
    this.backCommand = new Command("Back", Command.BACK, 2);
    this.form.addCommand(this.backCommand);
    this.form.addCommand(this.confirmCommand);
    this.form.setCommandListener(this);
    stopLoop();
    this.screenState = 4;
    Display.getDisplay(this.midlet).setCurrent(this.form);
  }

  /**
   * The index must be 0 to 22 and the slot already loaded; drawImage throws NullPointerException
   * for a null image.
   */
  private static void drawIcon(Graphics g, int iconIndex, int x, int y, int anchor)
  {
    g.drawImage(icons[iconIndex], x, y, anchor);
  }
}
