/*
 * A full-screen MIDP canvas that runs the messaging client's screens as a numbered state machine
 * held in screenState. The constructor loads icons, works out row counts from the screen height,
 * reads the stored login profiles and opens a Connection bound to this canvas. A thread started
 * through run() calls runLoop, which calls updateFrame and then sleeps frameDelay ms, over and
 * over. updateFrame first advances the counters and timers of the current state and asks for a
 * repaint, then does connection housekeeping: periodic flushes, and a full sign-out and sign-in
 * after 120 s without activity. Login packets come from sendLoginRequests, and pending image data
 * goes out one chunk per state-8 frame through sendImageChunk, buildMessageRequest and
 * queueRequest.
 */
package unnamed;

import MideRen.beoFrenz;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable is met by run(), which only starts another thread for runLoop and returns at once.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Milliseconds runLoop sleeps after each frame. updateFrame sets it per state (10, 100, 600 or
     * 0), so this starting value only lasts until the first branch that sets it.
     */
    public int frameDelay = 10;
    /**
     * Picks both the animation branch and the housekeeping branch of updateFrame. 0 is the splash,
     * which moves to 1 after 19 frames.
     */
    public byte screenState = 0;
    public int splashTicks = 0;
    /**
     * Spinner frame index that updateFrame wraps back to 0: it runs 0..9 in the splash and 0..7 in
     * states 2, 8, 17, 18 and 19.
     */
    public int progressStep = 0;
    //Fonts
    public static final Font titleFont = Fonts.boldMedium;
    public static final Font bodyFont = Fonts.plainSmall;
    public int listMode = 0;
    public MIDlet midlet;
    //Softkey Commands
    public Command okCommand = new Command("OK", Command.OK, 2);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public TextBox inputBox;
    public String username = "";
    public String password = "";
    public String statusText = "LOADING";
    /**
     * Last packet built for sending. sendLoginRequests sets it to null after each service login,
     * but leaves it on the protocol "5" packet when keepAlive is set.
     */
    public Packet pendingPacket = null;
    public String ymUser = "";
    public String ymPassword = "";
    public String msnPassword = "";
    public String msnUser = "";
    public boolean msnEnabled = false;
    public boolean yahooEnabled = false;
    public LayoutScreen iconLoader;
    public Hashtable groups = new Hashtable();
    public Hashtable contactCache = new Hashtable();
    public Vector chatItems = new Vector();
    /**
     * Open chat windows. The constructor puts the String "Beo" at index 0, and code that finds a
     * String at currentIndex treats it as "no chat log open".
     */
    public Vector channels = new Vector();
    /**
     * Index into channels. It is read by sendImageChunk and by the needsScroll step in
     * updateFrame.
     */
    public int currentIndex = 0;
    public int previousChat = 0;
    public int currentChat = 1;
    public int visibleRows = 0;
    public int chatScroll = 0;
    public int chatOffset = 0;
    public int selectedIndex = 0;
    public Vector collapsedItems = new Vector();
    /**
     * Starting x of the advert text that state 8 moves left. It starts at the right edge, and
     * welcomeWidth is the text width plus 2 px.
     */
    public int welcomeX = getWidth();
    public int welcomeWidth = bodyFont
            .stringWidth("Welcome to BeoFrenz...  We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ")
            + 2;
    public int listRows = 0;
    public int listTop = 0;
    public int listCursor = 0;
    public int selectedLine = 0;
    public String[] disclaimerLines;
    public int pageRows = 0;
    public int imageScroll = 0;
    public int itemIndex = 0;
    public int selectedImage = 0;
    public boolean awaitingPaint = true;
    public boolean optionsOpen = false;
    /**
     * Static, so one notice flag is shared by every instance. State 5 slides the notice in while
     * it is set and clears it after the hold.
     */
    public static boolean showNotice = true;
    public String noticeText = "Logging Account...";
    /**
     * Set once a service's pending notice has fired, which stops its wait counter in state 5.
     * resetLoginNotice pre-sets them for disabled services.
     */
    public boolean msnTimeoutShown = false;
    public boolean yahooTimeoutShown = false;
    public int msnWaitTicks = 0;
    public int yahooWaitTicks = 0;
    public boolean keepAlive = true;
    /**
     * Computed once when the class loads, from bodyFont plus 32 px. With a 12 px font this is 12 +
     * 4 + 2 + 26 = 44, and layoutMessages uses it as the top of the message window.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    public static int screenWidth = 0;
    public Connection connection;
    //Preferences / Settings
    public Settings pref = Settings.getInstance();
    public boolean running = true;
    /**
     * Wrap limit for frameCount: it counts up to 1000 and the next frame resets it to 0.
     */
    public int maxCount = 1000;
    public int frameCount = 0;
    public int connectTicks = 0;
    public int signInTicks = 0;
    public int popupToLoggingIn = 0;
    public int noticeOffset = 0;
    public int scrollWidth = 0;
    public int noticeHold = 0;
    /**
     * Static error flag. State 2 checks it on every frame and switches to the "Error Connecting"
     * state 22.
     */
    public static boolean connection_broken_on_error = false;
    public int repaintTicks = 0;
    /**
     * The image send state below is read and changed by sendImageChunk on each state-8 frame.
     * imageBase64 gets shorter as each chunk goes out, and firstChunk picks the "s" tag once.
     */
    public String imageProtocol = "";
    public String imageRecipient = "";
    public int imageDataLength = 0;
    /**
     * Each chunk except the last carries chunkSize - 1 = 49 characters.
     */
    public int chunkSize = 50;
    public int chunkIndex = 0;
    public String imageBase64 = "";
    public boolean firstChunk = true;
    public String lastChunkId = "";
    /**
     * Set on each send to imageDataLength / chunkSize, in integer division.
     */
    public int chunkCount;
    public boolean signedIn = true;
    public int tickerOffset = 0;
    public int tickerX = getWidth();
    public int tickerStep = 0;
    public static String lastIncomingFrom = "";
    public static int incomingCount = 0;
    public static int incomingIndex = 0;
    public static String lastIncomingText = "";
    public int textRows = 0;
    public int textScroll = 0;
    private int menuSelection = 0;
    private int menuVisibleCount = 3;
    public String[] menuItems;
    public int[] menuIconIds;
    public boolean needsScroll = true;
    public int messageScrollOffset = 0;
    private int pageStart = 0;
    private int pageEnd = 0;
    /**
     * Number of service logins sent by sendLoginRequests, from 1 to 3. State 5 clears it and
     * connection.responseCount when the two are equal.
     */
    public int pendingLogins = 0;
    public static boolean newMessageFlag = false;
    public boolean composing = false;
    public int inputCursor = 0;
    public int inputLength = 0;
    public int focusedButton = 0;
    public int formFieldCount = 5;
    public int choiceIndex = 0;
    public String contactId = "";
    public Thread worker;
    public ImageCodec imageCodec = new ImageCodec();
    public byte[] imageBytes;
    public TextBox composeBox;
    public String inviteNumber;
    public String composedMessage;
    private DataOutputStream dos = null;
    public TextField phoneField;
    public int loginOptionCount = 3;
    /**
     * Fixed array of 23 slots. paintStatusBar reads icons[4], so that slot must be loaded before
     * it paints.
     */
    public static Image[] icons = new Image[23];
    public Form form = new Form("Registration");
    public TextField regUsername = new TextField("Username: ", "", 25, TextField.URL);
    public TextField regPassword = new TextField("Password: ", "", 25, TextField.PASSWORD);
    public TextField regFirstName = new TextField("First Name: ", "", 25, TextField.ANY);
    public TextField regLastName = new TextField("Last Name: ", "", 25, TextField.ANY);
    public TextField regEmail = new TextField("E-Mail: ", "", 25, TextField.ANY);
    public TextField regMobile = new TextField("Mobile No: ", "", 15, TextField.PHONENUMBER);
    public ChoiceGroup regGender = new ChoiceGroup("Gender: ", ChoiceGroup.POPUP);
    public ChoiceGroup regStatus = new ChoiceGroup("Status: ", ChoiceGroup.POPUP);
    private Command registerCommand = new Command("Register", Command.OK, 2);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    public DateField regDob = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);
    public String titleText = "BeoFrenz IM";
    public int listScroll = 0;
    public boolean animationDone = true;
    public int animatedIndex = 0;
    public int animOffset = 0;
    public int animTicks = 0;
    public int nameScrollX = getWidth() - 6 - 4;
    public boolean nameScrollDone = true;
    public boolean conversationsExpanded = true;
    public int disclaimerScroll = 0;


    /**
     * setFullScreenMode comes before the row arithmetic because getHeight can change when
     * full-screen mode turns on. Display.setCurrent and openSession come last, after the profiles
     * are read.
     */
    public MainCanvas(MIDlet midlet) {
        loadIcons();
        screenWidth = getWidth();
        setFullScreenMode(true);
        this.channels.addElement("Beo");
        int listHeaderHeight = bodyFont.getHeight() + 4 + 2 + bodyFont.getHeight() + 2;
        // Rows of the list area. With height 320, a 12 px font and lineHeight 16: the header is
        // 12+4+2+12+2 = 32, and (320-12-2-12-32)/18 = 262/18 = 14 rows.
        listRows = ((getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - listHeaderHeight) / (LayoutScreen.lineHeight() + 2);
        int messageHeaderHeight = bodyFont.getHeight() + 4;
        // Message rows under the header and title block. With height 320, a 12 px body font and a
        // 14 px title font: (294 - (16 + 32)) / 14 = 246/14 = 17 rows.
        pageRows = ((getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - (messageHeaderHeight + (2 + titleFont.getHeight() + 2 + bodyFont.getHeight() + 2))) / (bodyFont.getHeight() + 2);
        // The disclaimer is wrapped once, to the screen width minus 26 px, and kept as lines for
        // painting.
        this.disclaimerLines = wrapText("Disclaimer: beofrenz is operated by Example Holdings Ltd and IS NOT AFFILIATED WITH OR ENDORSED BY Microsoft Corporation or Yahoo.Inc.\n\nGPRS/3G charges are applicable and is charged by your respective telco operator when you use BeoFrenz.".toCharArray(), getWidth() - 18 - 8, bodyFont);
        this.midlet = midlet;
        this.noticeText = "Logging Account...";
        // State 5 slides the notice until noticeOffset reaches this width, which is the text width
        // plus 4 px.
        scrollWidth = bodyFont.stringWidth(noticeText) + 4;
        noticeOffset = 0;
        showNotice = true;
        // Any exception while reading the stored profiles is dropped, and the fields keep their
        // defaults. loginOptionCount becomes 2 only if the "hello" profile reads without throwing.
        try {
            // The "hello" profile holds the main account's name and key, which are also used for
            // the protocol "0" and "3" logins.
            ProfileStore rs = new ProfileStore("hello");
            username = rs.getName();
            password = rs.getKey();
            // Set to 2 in place of the default 3 only when the "hello" read does not throw.
            this.loginOptionCount = 2;

            ProfileStore yahoo = new ProfileStore("ym");
            String ymName = yahoo.getName();
            String ymPass = yahoo.getKey();
            // A service is enabled only when both its stored name and key are non-empty.
            if (!(ymName.equals("")) && ymName != null
                && !(ymPass.equals("")) && ymPass != null) {
                yahooEnabled = true;
                ymUser = ymName;
                ymPassword = ymPass;
            }
            ProfileStore msn = new ProfileStore("msn");
            String msnName = msn.getName();
            String msnPass = msn.getKey();
            if (!(msnName.equals("")) && msnName != null
                && !(msnPass.equals("")) && msnPass != null) {
                msnEnabled = true;
                this.msnUser = msnName;
                this.msnPassword = msnPass;
            }
        }
        catch (Throwable e) {
        }
        Display.getDisplay(midlet).setCurrent(this);
        // The Connection is built with this canvas, so it must run after the fields above are set.
        this.openSession();

    }

    /**
     * Puts back the "Logging Account..." notice, zeroes its slide and hold counters, and re-arms
     * the pending timers of the enabled services.
     */
    private void resetLoginNotice() {
        showNotice = true;
        noticeText = "Logging Account...";
        // A service that is not enabled is marked as already shown, so its pending notice never
        // fires in state 5.
        msnTimeoutShown = !msnEnabled;
        yahooTimeoutShown = !yahooEnabled;
        msnWaitTicks = 0;
        yahooWaitTicks = 0;
        scrollWidth = bodyFont.stringWidth(noticeText) + 4;
        noticeOffset = 0;
        noticeHold = 0;
    }

    private void openSession() {
        connection = new Connection(this, false);
    }


    public final void run() {
        new Thread() {
            public final void run() {
                MainCanvas.this.runLoop();
            }
        }.start();
    }

    /**
     * Starts a loop thread only while running is false. stopLoop clears the flag, and the current
     * loop ends after the frame it is in.
     */
    private void startLoop() {
        if (!this.running)
            new Thread() {
                public final void run() {
                    MainCanvas.this.runLoop();
                }
            }.start();

    }

    private void stopLoop() {
        this.running = false;
    }


    /**
     * Each frame's exceptions are caught inside the loop, so one failing frame does not end the
     * thread. The loop ends only when running turns false.
     */
    public final void runLoop() {
        this.running = true;
        try {
            while (this.running) {
                try {
                    this.updateFrame();
                    Thread.sleep(this.frameDelay);
                }
                catch (Throwable t) {
                }
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Runs once per loop pass. The first switch moves the current state's counters and may change
     * screenState. The second switch then acts on the state as it is after that change.
     */
    private void updateFrame() {
        // Animation step for the current screen state.
        switch (this.screenState) {
            case 0:
                this.frameDelay = 10;
                // The splash lasts 19 frames and then hands over to state 1. progressStep cycles
                // 0..9 here but 0..7 in the other states.
                if (this.splashTicks != 19) {
                    this.splashTicks++;
                    if (this.progressStep < 9)
                        this.progressStep++;
                    else
                        this.progressStep = 0;
                } else {
                    this.screenState = 1;
                    // The shared splash flag is cleared at the same moment the state leaves 0.
                    Flags.splashActive = false;
                }
                this.repaint();
                break;
            case 1:
                if (this.frameCount < this.maxCount)
                    this.frameCount++;
                else
                    this.frameCount = 0;
                this.repaint();
                break;
            case 2:
                this.frameDelay = 10;
                if (this.progressStep < 7)
                    this.progressStep++;
                else
                    this.progressStep = 0;
                // After the switch to state 22 this frame still goes on to advance connectTicks
                // and repaint.
                if (connection_broken_on_error) {
                    this.statusText = "Error Connecting";
                    this.screenState = 22;
                    this.repaint();
                }
                // connectTicks counts 0..1001 and then wraps, because the reset only happens once
                // it is above 1000.
                if (this.connectTicks > 1000) {
                    this.connectTicks = 0;
                } else
                    this.connectTicks++;
                this.repaint();
                break;
            case 3:
            case 14:
                // States 3 and 14 repaint only once every 52 frames: repaintTicks climbs 0..51 and
                // then resets. At the 100 ms delay set below, that is about every 5.2 s plus frame
                // time.
                if (this.repaintTicks > 50) {
                    this.repaint();
                    this.repaintTicks = 0;
                } else
                    this.repaintTicks++;
                if (this.frameCount < this.maxCount)
                    this.frameCount++;
                else
                    this.frameCount = 0;
                this.frameDelay = 100;
                break;
            case 5:
                if (this.frameCount < this.maxCount)
                    this.frameCount++;
                else
                    this.frameCount = 0;
                // Show a notice when a Yahoo or MSN login gets no answer in time.
                if (!this.yahooTimeoutShown) {
                    // The ym login gets 2500 frames and msn gets 5000 before a "Request Pending"
                    // notice. Each timeout also adds one to connection.responseCount, so a login
                    // with no answer still counts toward pendingLogins.
                    if (this.yahooWaitTicks < 2500) {
                        this.yahooWaitTicks++;
                    } else {
                        this.yahooWaitTicks = 0;
                        showNotice = true;
                        this.yahooTimeoutShown = true;
                        this.noticeText = "Yahoo Request Pending...";
                        this.scrollWidth = bodyFont.stringWidth(noticeText) + 4;
                        this.noticeOffset = 0;
                        this.connection.responseCount++;
                    }
                }
                if (!this.msnTimeoutShown) {
                    if (this.msnWaitTicks < 5000) {
                        this.msnWaitTicks++;
                    } else {
                        this.yahooWaitTicks = 0;
                        showNotice = true;
                        this.msnTimeoutShown = true;
                        this.noticeText = "MSN Request Pending...";
                        this.scrollWidth = bodyFont.stringWidth(noticeText) + 4;
                        this.noticeOffset = 0;
                        this.connection.responseCount++;
                    }
                }
                // Once every pending login has an answer or a timeout, both counters go back to 0.
                // For example, with ym and msn enabled, pendingLogins is 3.
                if (this.pendingLogins == this.connection.responseCount) {
                    this.connection.responseCount = 0;
                    this.pendingLogins = 0;
                }
                // The notice moves in 1 px per frame until noticeOffset reaches scrollWidth, stays
                // for 200 more frames, and is then hidden and reset.
                if (showNotice) {
                    if (this.noticeOffset < this.scrollWidth) {
                        this.noticeOffset++;
                    } else if (this.noticeHold < 200) {
                        this.noticeHold++;
                    } else {
                        showNotice = false;
                        this.noticeHold = 0;
                        this.noticeOffset = 0;
                    }
                }
                this.repaint();
                // State 5 falls through to the steps of states 6 and 7, so frameCount advances
                // twice in each state-5 frame.
                this.frameDelay = 0;
                // falls through
            case 6:
            case 15:
            case 23:
            case 24:
                // States 6, 15, 23 and 24 fall through into the step shared with states 7, 9, 11
                // and 12.
                this.frameDelay = 0;
                // falls through
            case 7:
            case 9:
            case 11:
            case 12:
                if (this.frameCount < this.maxCount)
                    this.frameCount++;
                else
                    this.frameCount = 0;
                this.frameDelay = 0;
                // needsScroll makes scrollToMessage run once, on the first frame after the flag is
                // set; index 0 is the String entry, which has nothing to scroll.
                if (this.needsScroll) {
                    if (currentIndex != 0)
                        scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                    this.needsScroll = false;
                }
                this.repaint();
                break;
            case 8:
                this.frameDelay = 600;
                // The advert text moves left 5 px per 600 ms frame. Once it has moved fully past
                // the left edge (x below -welcomeWidth), it restarts from the right edge.
                if (this.welcomeX > -this.welcomeWidth)
                    this.welcomeX -= 5;
                else
                    this.welcomeX = getWidth();
                if (this.progressStep < 7)
                    this.progressStep++;
                else
                    this.progressStep = 0;
                // One image chunk goes out per state-8 frame, about every 600 ms, until the last
                // chunk changes the state.
                this.sendImageChunk(imageProtocol, imageRecipient);
                this.repaint();
                break;
            case 17:
                this.frameDelay = 10;
                this.splashTicks++;
                if (this.progressStep < 7)
                    this.progressStep++;
                else
                    this.progressStep = 0;
                // signInTicks wraps after 10000, while splashTicks keeps counting up in this
                // state.
                if (this.signInTicks < 10000)
                    this.signInTicks++;
                else
                    this.signInTicks = 0;
                this.repaint();
                break;
            case 18:
                this.frameDelay = 10;
                if (this.progressStep < 7)
                    this.progressStep++;
                else
                    this.progressStep = 0;
                this.repaint();
                break;
            case 19:
                this.frameDelay = 10;
                if (this.progressStep < 7)
                    this.progressStep++;
                else
                    this.progressStep = 0;
                // popupToLoggingIn counts 0..100, so state 19 moves to state 3 on its 101st frame,
                // about one second at the 10 ms delay.
                if (this.popupToLoggingIn < 100) {
                    this.popupToLoggingIn++;
                } else {
                    this.popupToLoggingIn = 0;
                    this.screenState = 3;
                }
                this.repaint();
                break;
            default:
                break;
        }
        // Connection housekeeping: keep-alive and timeouts.
        try {
            // In states 0, 1, 2, 4 and 18, break and return both end the method, because no code
            // follows this switch. Only states 5, 6, 11, 12 and 15 do work here, and any Exception
            // it throws is dropped.
            switch (this.screenState) {
                case 0:
                case 1:
                case 4: {
                    if (System.currentTimeMillis() - Connection.getInstance().activity.lastActivity() > 120000L) {
                        break;
                    }
                    return;
                }
                case 2:
                    // Prints the idle time to standard output on every state-2 frame.
                    System.out.println(">>>>1 " + (System.currentTimeMillis() - Connection.getInstance().activity.lastActivity()) + " " + 120000);
                    if (Flags.pollingMode && System.currentTimeMillis() - Connection.getInstance().activity.lastActivity() > 120000L) {
                        break;
                    }
                    return;
                case 5:
                case 6:
                case 11:
                case 12:
                case 15:
                    // The connection is flushed after 500 ms without a flush in polling mode, and
                    // after 5000 ms otherwise.
                    if (System.currentTimeMillis() - Connection.getInstance().activity.lastFlush() > (Flags.pollingMode ? 500 : 5000)) {
                        Connection.getInstance().flush();
                    }
                    // After 120 s without activity, outside polling mode, the steps run in this
                    // order: log out of all services, close the windows, save the credentials,
                    // send the protocol "0" login, send the per-service logins, and return to
                    // state 5.
                    if (System.currentTimeMillis() - Connection.getInstance().activity.lastActivity() > 120000L && !Flags.pollingMode) {
                        // in case of timeout, sign out and sign in again.
                        statusText = "Signing Out...";
                        screenState = 17;
                        // Makes this canvas the current screen again, in case a form or text box
                        // was showing.
                        Display.getDisplay(this.midlet).setCurrent(this);
                        this.repaint();

                        sendLogoutRequests();
                        closeAllWindows();

                        signedIn = false;
                        statusText = "Signing in...";
                        screenState = 17;
                        this.repaint();

                        // The credentials are saved before the login packet is built from the same
                        // fields.
                        new ProfileStore("hello").saveCredentials(this.username, this.password);
                        pendingPacket = new Packet();
                        pendingPacket.protocol = "0";
                        pendingPacket.command = "lin";

                        pendingPacket.put("un", this.username);
                        pendingPacket.put("pd", this.password);

                        ProfileStore pset = new ProfileStore("installNotify");
                        // The "installNotify" profile gives the "ky" value. The cast in the next
                        // line needs the MIDlet to be a beoFrenz, or it throws ClassCastException
                        // and the re-login stops midway.
                        pendingPacket.put("ky", pset.readPin());
                        pendingPacket.put("vm", ((beoFrenz) this.midlet).VERSION);
                        pendingPacket.put("cm", "individual");

                        Connection.send(pendingPacket);
                        this.sendLoginRequests();
                        screenState = 5;
                        this.repaint();
                    }
                    return;
                case 18: {
                    if (System.currentTimeMillis() - Connection.getInstance().activity.lastActivity() > 10000L) {
                        break;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Sends "lou" for protocols 1, 2 and 3, then disconnects and resets the Flags. An IOException
     * skips every step after the one that threw it, so pollingMode and loggedIn may keep their old
     * values.
     */
    private void sendLogoutRequests() {
        try {
            Packet request = new Packet();
            request.protocol = "1";
            request.command = "lou";
            Connection.send(request);
            request = new Packet();
            request.protocol = "2";
            request.command = "lou";
            Connection.send(request);
            request = new Packet();
            request.protocol = "3";
            request.command = "lou";
            Connection.send(request);
            Connection.disconnect();
            // Polling mode is on when the stored connection setting is 0.
            Flags.pollingMode = Settings.getInstance().connection == 0;
            Flags.loggedIn = false;
            connection.flush();
        }
        catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Sends the "ls" request on protocol "6" first. Then it sends "lin" for protocol 1 if ym is
     * enabled, for 2 if msn is enabled, and always for 3, with one pendingLogins count for each.
     * The keepAlive login on protocol "5" is sent without a count.
     */
    private void sendLoginRequests() {
        pendingPacket = new Packet();
        pendingPacket.protocol = "6";
        pendingPacket.command = "ls";
        Connection.send(pendingPacket);

        pendingLogins = 0;

        if (this.yahooEnabled) {

            ProfileStore yahoo = new ProfileStore("ym");
            pendingPacket = new Packet();
            pendingPacket.protocol = "1";
            pendingPacket.command = "lin";
            pendingPacket.put("un", this.ymUser);
            pendingPacket.put("pd", this.ymPassword);
            pendingPacket.put("vn", ((beoFrenz) this.midlet).VERSION);
            pendingPacket.put("vm", ((beoFrenz) this.midlet).VERSION);
            Connection.send(pendingPacket);
            pendingPacket = null;

            pendingLogins++;
        }
        if (this.msnEnabled) {
            ProfileStore msn = new ProfileStore("msn");
            pendingPacket = new Packet();
            pendingPacket.protocol = "2";
            pendingPacket.command = "lin";
            pendingPacket.put("un", this.msnUser);
            pendingPacket.put("pd", this.msnPassword);
            pendingPacket.put("vn", ((beoFrenz) this.midlet).VERSION);
            pendingPacket.put("vm", ((beoFrenz) this.midlet).VERSION);
            Connection.send(pendingPacket);
            pendingPacket = null;
            pendingLogins++;
        }
        ProfileStore profstore = new ProfileStore("hello");
        pendingPacket = new Packet();
        pendingPacket.protocol = "3";
        pendingPacket.command = "lin";
        pendingPacket.put("un", this.username);
        pendingPacket.put("pd", this.password);
        pendingPacket.put("vn", ((beoFrenz) this.midlet).VERSION);
        pendingPacket.put("vm", ((beoFrenz) this.midlet).VERSION);
        Connection.send(pendingPacket);
        pendingPacket = null;
        pendingLogins++;

        if (this.keepAlive) {
            pendingPacket = new Packet();
            pendingPacket.protocol = "5";
            pendingPacket.command = "lin";
            // The keepAlive login carries empty name and key values.
            pendingPacket.put("un", "");
            pendingPacket.put("pd", "");

            Connection.send(pendingPacket);
        }

    }

    /**
     * Calls logoutAndExit and does nothing else.
     */
    private void downloadUpdate() {
        logoutAndExit();
    }

    // Sends the pending image data one chunk per call; the last chunk is marked "e".
    private void sendImageChunk(String protocol, String recipient) {

        // Data longer than chunkSize goes out one chunkSize - 1 character piece per call, and the
        // rest stays in imageBase64. For 120 characters and chunkSize 50: 49 are sent as "s", 71
        // remain; 49 are sent as "0", 22 remain; the 22 are sent as "e". Exactly 50 characters go
        // out in one "e" chunk.
        if (this.imageBase64.length() > chunkSize) {
            // The first chunk is tagged "s". Later chunks are tagged with chunkIndex, which starts
            // from its current value (0 at first) and goes up by one each time.
            if (this.firstChunk) {
                Packet outgoingPacket = buildMessageRequest(protocol, recipient, "s", this.imageBase64.substring(0, chunkSize - 1));
                // The total passed is imageDataLength / chunkSize in integer division. For 120
                // characters that is 120/50 = 2.
                this.queueRequest(outgoingPacket, "s", this.imageDataLength / chunkSize);
                this.firstChunk = false;
            } else {
                Packet outgoingPacket = buildMessageRequest(protocol, recipient, String.valueOf(chunkIndex), this.imageBase64.substring(0, chunkSize - 1));
                this.queueRequest(outgoingPacket, String.valueOf(chunkIndex), this.imageDataLength / chunkSize);
                chunkIndex++;

            }

            // Drops the characters just sent, so the next call starts at the next unsent
            // character.
            this.imageBase64 = this.imageBase64.substring(chunkSize - 1);
        } else {
            Packet outgoingPacket = buildMessageRequest(protocol, recipient, "e", this.imageBase64);
            // The last packet's imid is "e", but lastChunkId records the total count as a string,
            // such as "2" for 120 characters.
            this.queueRequest(outgoingPacket, String.valueOf(this.imageDataLength / chunkSize), this.imageDataLength / chunkSize);

            // A String entry in channels (such as "Beo" at index 0) means no chat log is open. The
            // selected log from chatItems, if it is one, gets the note and is added to
            // channels, and the screen goes to state 5. Open chats go to 15 for "adv", 23 for
            // "VM", and 6 otherwise.
            if (this.channels.elementAt(currentIndex) instanceof String) {
                if (this.chatItems.elementAt(selectedIndex) instanceof ChatLog) {

                    ((ChatLog) this.chatItems.elementAt(selectedIndex)).addMessage("Image Sent", getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
                    this.channels.addElement(this.chatItems.elementAt(selectedIndex));

                }
                this.screenState = 5;
            } else if (this.channels.elementAt(currentIndex) instanceof ChatLog) {

                ChatLog chat = (ChatLog) this.channels.elementAt(currentIndex);
                if (chat.source.protocol.equals("adv")) {
                    this.screenState = 15;
                } else if (chat.source.protocol.equals("VM")) {
                    this.screenState = 23;
                } else {
                    ((ChatLog) this.channels.elementAt(currentIndex)).addMessage("Image Sent", getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
                    this.scrollToMessage((ChatLog) channels.elementAt(currentIndex));

                    this.screenState = 6;

                }

            }
        }

    }

    /**
     * Records the chunk id and total before handing the packet to Connection.send.
     */
    private void queueRequest(Packet packet, String chunkId, int totalChunks) {
        this.lastChunkId = chunkId;
        this.chunkCount = totalChunks;
        Connection.send(packet);
    }

    /**
     * Builds an "m" packet with an empty body, the recipient in "to", the chunk data in "im" and
     * the chunk id in "imid". The protocol first goes through normalizeProtocol.
     */
    private Packet buildMessageRequest(String protocol, String recipient, String chunkId, String chunkData) {
        Packet packet = new Packet();
        packet.protocol = normalizeProtocol(protocol);
        packet.command = "m";
        packet.put("bd", "");
        packet.put("to", recipient);
        packet.put("im", chunkData);
        packet.put("imid", chunkId);
        return packet;
    }

    /**
     * Maps names to numeric codes after lowercasing: m or msn gives 2, y or ym gives 1, b or jab
     * gives 3, a or adv gives 4, and vm gives 5. Any other value comes back lowercased, so "VM"
     * becomes "5" and "3" stays "3".
     */
    private static String normalizeProtocol(String protocol) {
        String pro = protocol.toLowerCase();
        if ((pro.equals("m")) || (pro.equals("msn")))//msn
        {
            pro = "2";
        } else if ((pro.equals("y")) || (pro.equals("ym")))//ym
        {
            pro = "1";
        } else if ((pro.equals("b")) || (pro.equals("jab")))
        {
            pro = "3";
        } else if ((pro.equals("a")) || (pro.equals("adv")))//adv
        {
            pro = "4";
        } else if ((pro.equals("a")) || (pro.equals("vm")))
        {
            pro = "5";
        }
        return pro;

    }

    /**
     * Returns at once with the selection and offset at 0 when selectedLine is -1 or 0. Otherwise
     * it adds up the height of each line in turn, and when it reaches selectedLine with y past the
     * visible height, it sets the offset to the overflow. For example, y 280 against 250 visible
     * gives 30.
     */
    private void layoutMessages(ChatLog chat) {
        Vector listOfMessages = chat.lines;
        Vector listOfImages = chat.images;
        if (selectedLine == -1 || selectedLine == 0) {
            selectedLine = 0;
            messageScrollOffset = 0;
            return;
        }

        int y = 0;
        int messageScrollWindowTop = headerHeight;
        int messageScrollWindowBottom = (getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight());
        int visibleHeight = messageScrollWindowBottom - messageScrollWindowTop;

        for (int index = 0; index < listOfMessages.size(); index++) {
            if (listOfMessages.elementAt(index) instanceof String) {
                y = y + LayoutScreen.lineHeight() + 2;
                if (selectedLine == index) {
                    if (y > visibleHeight)
                        messageScrollOffset = y - visibleHeight;
                }
            }
            if (listOfMessages.elementAt(index) instanceof Image) {
                Image image = (Image) listOfMessages.elementAt(index);
                y = y + image.getHeight() + 2;
                if (selectedLine == index) {
                    if (y > visibleHeight)
                        messageScrollOffset = y - visibleHeight;
                }
            }
            if (listOfMessages.elementAt(index) instanceof Packet) {
                Packet message = (Packet) listOfMessages.elementAt(index);
                // chat.images is read at the same index as chat.lines, so it must hold a ChatImage
                // wherever lines holds a Packet.
                ChatImage chatImage = (ChatImage) listOfImages.elementAt(index);
                // String concatenation turns a missing title or body into the text "null" before
                // wrapping.
                String[] titleLines = ChatLog.wrapText(("" + message.get("title")).toCharArray(), getWidth() - 20 - 20 - 20, bodyFont);
                String[] bodyLines = ChatLog.wrapText(("" + message.get("bd")).toCharArray(), getWidth() - 20 - 20 - 20, bodyFont);
                // A packet row takes the taller of its loaded image plus 2 px and its wrapped
                // title and body lines. Without a loaded image it takes the text height only.
                if (chatImage.loaded) {
                    if (chatImage.image.getHeight() > (titleLines.length + bodyLines.length) * (bodyFont.getHeight() + 2))
                        y = y + chatImage.image.getHeight() + 2;
                    else
                        y = y + ((titleLines.length + bodyLines.length) * (bodyFont.getHeight() + 2));
                } else {
                    y = y + ((titleLines.length + bodyLines.length) * (bodyFont.getHeight() + 2));
                }

                if (selectedLine == index) {
                    if (y > visibleHeight) messageScrollOffset = y - visibleHeight;
                }
            }
        }
        selectedLine = 0;
        messageScrollOffset = 0;
    }

    /**
     * Chats other than "adv" and "VM" just select their last line, which is -1 for an empty log.
     * "adv" and "VM" chats go through layoutMessages.
     */
    private void scrollToMessage(ChatLog chat) {
        if (!chat.source.protocol.equals("adv") && !chat.source.protocol.equals("VM")) {
            selectedLine = chat.lines.size() - 1;
        } else {
            this.layoutMessages(chat);
        }

    }



    /**
     * Draws noticeText in black, 2 px inside a white box with a gray border. The box is
     * scrollWidth + 4 wide and one font line plus 2 px tall, and sits 16 px below the height of
     * icons[4].
     */
    private void paintStatusBar(Graphics g) {
        int strwidth = scrollWidth + 4;
        int strheight = bodyFont.getHeight() + 2;
        int xpos = getWidth();
        int ypos = icons[4].getHeight() + 4 + 4 + 8;

        g.setColor(0xffffff);
        g.fillRect(xpos, ypos, strwidth, strheight);
        g.setColor(ColorPalette.gray);

        g.drawRect(xpos, ypos, strwidth, strheight);
        g.setColor(ColorPalette.gray);
        g.setFont(bodyFont);

        g.setColor(0);
        g.drawString(noticeText, xpos + 2, ypos + 2, Graphics.TOP | Graphics.LEFT);

    }
}
