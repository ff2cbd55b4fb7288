/*
 * Runs the login, registration, profile and progress screens of a chat client on one full-screen
 * MIDP canvas. Key presses either change the focused login row or build an LCDUI Form or TextBox;
 * the code calls stopLoop, then setState where needed, then hands the new screen to the Display,
 * and this same object listens for the commands of every screen it builds. All images sit in the
 * shared static icons array: slots 0 to 28 come from resource PNGs and slots 29 to 32 are drawn at
 * runtime, so loadImages must finish before any paint method runs. The login soft key turns the
 * typed credentials into a request element and sends it through MessageHub.
 */
package unnamed;

import MideRen.beoFrenz;

import java.io.IOException;
import java.util.Calendar;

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

/**
 * Every Form and TextBox built here registers this instance as its CommandListener, so commands
 * from all of them come back to one object.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * showEditProfile reads this value: 14 selects one follow-up state and any other value selects
     * the other.
     */
    public byte screenMode = 0;

    public int scrollOffset = 0;

    /**
     * The slot, counted from the left of the row of eight progress icons, where icon 5 is drawn on
     * top. It is reset to 0 whenever a login is sent.
     */
    public int loadingFrame = 0;
    public static final Font titleFont = Fonts.titleFont;
    public static final Font bodyFont = Fonts.plainFont;
    /**
     * On the login screen this is the focused row, wrapping within 0 to fieldCount - 1.
     * showAccountInfo also reads it to choose which stored pair of credentials to prefill.
     */
    public int selectedIndex = 0;
    public MIDlet midlet;
    public Command okCommand = new Command("OK", Command.OK, 2);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    public TextBox inputBox;
    public String userName = "";
    public String password = "";

    /**
     * Drawn centred under the logo on the registering, authenticating and signing-out screens.
     */
    public String statusText = "LOADING";

    /**
     * Holds a value only while the login request is being built in handleKeyAction2. It is set
     * back to null right after sending.
     */
    public XmlElement pendingRequest = null;
    public String statusText2 = "";
    public String accountType;
    public String message;

    public String inputText = "";
    public String msnPassword = "";
    public String msnUser = "";
    public SizedTiledImage iconDrawer;
    public int scrollOffset3 = 0;

    public int scrollStart = 0;
    public int scrollEnd = 0;

    /**
     * When true, paintRegistering shows the username and password and an OK footer in place of the
     * progress row.
     */
    public boolean keyEnabled = false;

    public int frameCount = 0;

    /**
     * The starting value assumes a tile height of 26. loadImages recomputes it from the real tile
     * height once the icon sheet is loaded.
     */
    public static int headerHeight = 4 + bodyFont.getHeight() + 2 + 26;
    public static int counter = 0;
    public MessageHub session;
    public boolean loggedIn = true;

    public int ackCount = 0;
    public TextField cityField;
    public TextField extraField;
    /**
     * The number of login rows used for UP/DOWN wrapping. With 3 rows, DOWN from row 2 goes to 0
     * and UP from row 0 goes to 2.
     */
    public int fieldCount;

    /**
     * Has 33 slots: 0 to 28 are loaded from "/N.png", and 29 to 32 are drawn by loadImages. The
     * paint methods use 0 (progress dot), 3 (logo) and 5 (active dot).
     */
    public static Image[] icons = new Image[33];

    public AvatarSprite avatarDrawer;

    public Form form;

    public TextField usernameField;
    public TextField passwordField;
    public TextField firstNameField;
    public TextField lastNameField;
    public TextField emailField2;
    public TextField mobileField;
    public ChoiceGroup genderGroup;
    public ChoiceGroup statusGroup;
    private Command primaryCommand;
    private Command backCommand;
    public DateField dobField;

    /**
     * Builds the profile editor with every field prefilled from session. Because of the "" + value
     * concatenation, a null session value appears as the text "null" and not as an empty field.
     */
    private void showEditProfile() {
        System.out.println("yes I'm in...");
        // Create and display the edit profile form
        form = new Form("Edit Profiles...");
        // Create text fields for user input
        firstNameField = new TextField("First Name: ", "" + session.firstName, 25, TextField.ANY);
        lastNameField = new TextField("Last Name: ", "" + session.lastName, 25, TextField.ANY);
        emailField2 = new TextField("E-Mail: ", "" + session.email, 25, TextField.ANY);
        cityField = new TextField("City", "" + session.city, 25, TextField.ANY);
        mobileField = new TextField("Mobile No: ", "" + session.mobileNumber, 15, TextField.PHONENUMBER);
        genderGroup = new ChoiceGroup("Gender: ", ChoiceGroup.EXCLUSIVE);
        statusGroup = new ChoiceGroup("Status: ", ChoiceGroup.EXCLUSIVE);

        primaryCommand = new Command("Update", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);

        // The DOB is parsed by hand, so year, month and day start at fallback values that stay in
        // place when the string has no dashes.
        String dataDOB = session.dateOfBirth;
        String dataYear = null;
        String dataMonth = null;
        String dataDate = null;
        int year = 2008;
        int month = 8;

        int date = 8;

        // stored date of birth is "yyyy-mm-dd"
        if (dataDOB.indexOf("-") != -1) {
            // For example, "1990-05-17" gives year 1990. The rest, "05-17", gives month 5, and the
            // part after the second dash gives date 17. If there is only one dash, only the year
            // is replaced. A part that is not numeric makes Integer.parseInt throw
            // NumberFormatException out of this method.
            dataYear = dataDOB.substring(0, dataDOB.indexOf("-"));
            year = Integer.parseInt(dataYear);

            String dataTemp = dataDOB.substring(dataDOB.indexOf("-") + 1);
            if (dataTemp.indexOf("-") != -1) {
                dataMonth = dataTemp.substring(0, dataTemp.indexOf("-"));
                month = Integer.parseInt(dataMonth);

                String dataTemp2 = dataTemp.substring(dataTemp.indexOf("-") + 1);

                dataDate = dataTemp2.substring(0);
                date = Integer.parseInt(dataDate);
            }
            System.out.println(dataDOB + " " + year + " " + month + " " + date);
        }
        dobField = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);

        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            // Calendar months start at zero, so the parsed month 5 is set as index 4, which is
            // May.
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, date);
            // Any failure while setting the date, including an out-of-range value, is caught, and
            // the DateField keeps its default.
            dobField.setDate(c.getTime());
        } catch (Throwable e) {
            // keep the field's default date
        }

        // The logo in icons[3] is centred at the top, with a line break after it so the fields
        // start below it.
        form.append(new ImageItem("", icons[3], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        // Add text fields to the form
        form.append(cityField);
        form.append(mobileField);
        form.append(firstNameField);
        form.append(lastNameField);
        genderGroup.append("Female", null);
        genderGroup.append("Male", null);
        System.out.println("" + session.gender);
        // Only the exact spellings "Female"/"female" and "Male"/"male" preselect a choice; any
        // other text leaves the group as the device initialises it. session.gender must not be
        // null here.
        if (session.gender.equals("Female") || session.gender.equals("female")) {
            genderGroup.setSelectedIndex(0, true);
        }
        if (session.gender.equals("Male") || session.gender.equals("male")) {
            genderGroup.setSelectedIndex(1, true);
        }
        form.append(genderGroup);
        // The relationship status is not preset from session, so the user chooses it again each
        // time.
        statusGroup.append("Single", null);
        statusGroup.append("In a Relationship", null);
        statusGroup.append("Married", null);
        form.append(statusGroup);
        form.append(dobField);
        form.append(emailField2);

        // Add commands to the form
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);

        // Set up the display and state
        stopLoop();
        if (ChatCanvas.this.screenMode == 14) {
            setState((byte) 29);
        } else {
            setState((byte) 31);
        }
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Shows one phone-number field, up to 32 characters. The number stays in extraField for the
     * listener to read after OK or Back.
     */
    private void showInviteForm() {
        //invite Frenz
        form = new Form("Invite Frenz");
        extraField = new TextField("Phone No", null, 32, TextField.PHONENUMBER);
        form.append(extraField);
        primaryCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);

    }

    private void showAccountInfo() {
        //AccountInfo
        form = new Form("Account Info");
        // Row 0 prefills the msnUser/msnPassword pair and row 1 prefills statusText2/inputText.
        // For any other row, the fields built last time are appended again.
        if (selectedIndex == 0) {
            usernameField = new TextField("Username: ", msnUser, 30, TextField.URL);
            passwordField = new TextField("Password: ", msnPassword, 30, TextField.PASSWORD);
        }
        if (selectedIndex == 1) {
            usernameField = new TextField("Username: ", statusText2, 30, TextField.URL);
            passwordField = new TextField("Password: ", inputText, 30, TextField.PASSWORD);
        }
        form.append(usernameField);
        form.append(passwordField);
        
        primaryCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Handles keys on the login screen. UP/DOWN move the focus and the two negative soft-key codes
     * log in or cancel. KEY_STAR opens registration, and any other key edits the focused row.
     */
    private void handleKeyAction2(int keyCode) {
        switch (keyCode) {
            case Canvas.DOWN:
                // Moving down from the last row wraps to row 0.
                if (selectedIndex < fieldCount - 1) {
                    ++selectedIndex;
                    return;
                }
                selectedIndex = 0;
                return;
            case Canvas.UP:
                if (selectedIndex > 0) {
                    --selectedIndex;
                    return;
                }
                // Moving up from row 0 wraps to the last row.
                selectedIndex = fieldCount - 1;
                return;
            case -6: // softkey 1
                // A login is sent only when both username and password are non-empty. Otherwise
                // the key falls through and nothing changes.
                if (!userName.equals("") && !password.equals("")) {
                    // The credentials are stored in the "hello" profile store before the request
                    // goes out, so they are kept even if the connection then fails.
                    ProfileStore store1 = new ProfileStore("hello");
                    store1.saveHello(userName, password);
                    pendingRequest = new XmlElement();
                    // The request is named "0" with tag "lin". It carries the username, password,
                    // the pin from the "installNotify" store, the midlet's VERSION and the client
                    // mode.
                    pendingRequest.name = "0";
                    pendingRequest.tag = "lin";
                    pendingRequest.setAttribute("un", userName);
                    pendingRequest.setAttribute("pd", password);
                    store1 = new ProfileStore("installNotify");                    
                    pendingRequest.setAttribute("ky", store1.getPin());
                    pendingRequest.setAttribute("vm", ((beoFrenz) midlet).VERSION);
                    pendingRequest.setAttribute("cm", "individual");
                    MessageHub.sendRequest(pendingRequest);
                    pendingRequest = null;
                    // After sending, the progress row restarts at slot 0, the connecting state is
                    // set, focus returns to row 0 and keep-alive is switched on.
                    loadingFrame = 0;
                    setState((byte) 2);
                    statusText = "Connecting";
                    selectedIndex = 0;
                    loggedIn = true;
                    ChatClient.keepAliveEnabled = true;
                    return;
                }
                break;
            case -7: // softkey 2
                // Cancelling turns keep-alive off before changing to state 4, the same state that
                // showRegisterForm sets.
                ChatClient.keepAliveEnabled = false;
                setState((byte) 4);
                break;
            case KEY_STAR:
                System.out.println("yeah");
                showRegisterForm();
                break;
            default:
                // Rows 0 and 1 each open a 20-character TextBox holding the current value. The
                // shared okCommand/cancelCommand objects are attached, so the listener gets the
                // same command instances from both boxes.
                if (selectedIndex == 0) {
                    form = new Form("Username: ");
                    inputBox = new TextBox("Username: ", userName, 20, TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);

                }
                if (selectedIndex == 1) {
                    inputBox = new TextBox("Password: ", password, 20, TextField.PASSWORD);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);

                }
                // Row 2 is the registration entry, which is also reachable with KEY_STAR.
                if (selectedIndex == 2) {
                    showRegisterForm();
                    return;
                }
                break;

        }
    }

    /**
     * Empty override, so key releases cause no action.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Draws a mutable image into icons[tileId]. The top half is filled with a flat green, then
     * shaded rows from blendColor(black, white, level) are drawn starting at y = 2, with the level
     * starting at 50 and decreasing per row.
     */
    private void createGradientImage(int tileId, int width, int height) {
        icons[tileId] = Image.createImage(width, height);
        Graphics graphics2 = icons[tileId].getGraphics();
        graphics2.setColor(0xD1F696);
        graphics2.fillRect(0, 0, width, height / 2);
        // Draw the shaded lines below
        int startGray = 50;

        int y2 = 0;
        int gradientHeight = height;
        int gradientWidth = width;
        int reduceAmount = 2;
        // Integer division sets how fast the level falls. For height 26 the step is 50 / 26 = 1,
        // so the levels run 50, 49, and so on. For height 10 the step is 5, reaching 0 on the
        // tenth row. Heights above 50 would give 0, so the step is raised to 1.
        int baseDecrement = startGray / gradientHeight;
        if (baseDecrement < 1) {
            baseDecrement = 1;
        } // ensure at least 1
        int decrementRate = baseDecrement;

        // Main gradient drawing loop
        y2 += 2;
        for (int i = 0; i < gradientHeight; i++) {
            // Set the blended color for the current line
            graphics2.setColor(blendColor(0x000000, 0xFFFFFF, startGray));

            // Fill the current line with the calculated color
            graphics2.fillRect(reduceAmount, y2, gradientWidth - (reduceAmount * 2), 1);

            // Move to the next line
            y2++;
            // The level is clamped at 0, so rows after it runs out keep the darkest blend instead
            // of passing a negative level.
            startGray -= decrementRate;

            // Clamp at zero
            if (startGray < 0) {
                startGray = 0;
            }

            // Shrink the side inset on the first lines
            if (reduceAmount > 0) {
                // The side inset is 2 px on the first shaded row, 1 px on the second, and 0 after
                // that. The flat fill shows in those corner pixels, which rounds the top edge.
                reduceAmount--;
            }
        }
    }

    /**
     * Loads the 29 PNG icons and both sprite helpers, then builds slots 29 to 32 from the tile and
     * font sizes. An IOException stops loading at the failing step, leaves the later slots null
     * and only prints the stack trace.
     */
    private void loadImages() {
        try {
            for (int index = 0; index < 29; index++) {
                icons[index] = Image.createImage("/" + index + ".png");
            }
            iconDrawer = new SizedTiledImage("/eIcon.png");
            avatarDrawer = new AvatarSprite();

            int tileHeight = SizedTiledImage.tileHeight();
            // The width of the text "WWWWWWW.." in the body font plus 4 px gives the width of
            // gradient slot 30. Slot 29 uses a fixed width of 18 px, and both use the tile height.
            int adjustedWidth = bodyFont.stringWidth("WWWWWWW..") + 4;
            createGradientImage(29, 18, tileHeight);
            createGradientImage(30, adjustedWidth, tileHeight);

            // Slot 31 starts just after the icon tile and ends 10 px from the right edge. For
            // example, a 176 px screen with 16 px tiles gives x3 = 18 and width3 = 166, so the box
            // is 148 px wide and one font height plus 3 px tall.
            int x3 = 4 + SizedTiledImage.tileWidth() - 2;
            int y3 = bodyFont.getHeight() + 4 - 1;
            int width3 = (getWidth() - (6) + 1) - 5;

            drawGradientBox2Fix(31, width3 - x3, y3);

            // Slot 32 is the screen width minus 7, passed on 2 px narrower, so a 176 px screen
            // gives 167 px. Its height is the font height plus 4.
            int width4 = (getWidth() - (6) + 1) - 5 + 3;
            int height4 = bodyFont.getHeight() + 4;
            createShadowImage(32, width4 - 2, height4);
            // Recomputed now that the real tile height is known: 4 + font height + 4 + tile
            // height.
            headerHeight = 4 + bodyFont.getHeight() + 2 + 2 + SizedTiledImage.tileHeight();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows an empty registration form with the same layout as the profile editor, plus username
     * and password and without the city field. It sets state 4 before showing the form.
     */
    private void showRegisterForm() {
        // Create and display the registation form
        form = new Form("Registration");
        // Create text fields for user input
        usernameField = new TextField("Username: ", "", 25, TextField.URL);
        passwordField = new TextField("Password: ", "", 25, TextField.PASSWORD);
        new TextField("DOB (dd-mm-yyyy): ", "", 10, TextField.ANY);
        firstNameField = new TextField("First Name: ", "", 25, TextField.ANY);
        lastNameField = new TextField("Last Name: ", "", 25, TextField.ANY);
        emailField2 = new TextField("E-Mail: ", "", 25, TextField.ANY);
        mobileField = new TextField("Mobile No: ", "", 15, TextField.PHONENUMBER);
        genderGroup = new ChoiceGroup("Gender: ", ChoiceGroup.EXCLUSIVE);
        statusGroup = new ChoiceGroup("Status: ", ChoiceGroup.EXCLUSIVE);
        primaryCommand = new Command("Register", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        dobField = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);
        form.append(new ImageItem("", icons[3], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        // Add text fields to the form
        form.append(usernameField);
        form.append(passwordField);
        form.append(mobileField);
        form.append(firstNameField);
        form.append(lastNameField);
        genderGroup.append("Female", null);
        genderGroup.append("Male", null);
        form.append(genderGroup);
        statusGroup.append("Single", null);
        statusGroup.append("In a Relationship", null);
        statusGroup.append("Married", null);
        form.append(statusGroup);
        form.append(dobField);
        form.append(emailField2);

        // Add commands to the form
        primaryCommand = new Command("Register", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);

        // Set up the display and state
        stopLoop();
        setState((byte) 4);
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Draws icons[index] as is, so the slot must already be loaded.
     */
    private static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(icons[index], x, y, anchor);
    }

    /**
     * Centres a fixed-height block vertically. For example, with a 220 px screen, a 60 px logo, 14
     * px font and 10 px icons 5 and 1, totalHeight is 62 + 16 + 12 + 12 + 8 = 110, so startY is 55
     * and the logo is drawn at y = 59.
     */
    private void paintRegistering(Graphics g) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Draw registration status below
        g.setColor(0x000000);
        g.setFont(bodyFont);
        int statusWidth = bodyFont.stringWidth(statusText);
        g.drawString(statusText,
                (getWidth() - statusWidth) / 2,
                startY + 4 + icons[3].getHeight() + 2,
                Graphics.LEFT | Graphics.TOP);

        // Draw loading sprites if not in key input mode
        if (!keyEnabled) {
            // Eight copies of icon 0 are spaced one icon width plus 8 px apart and centred as a
            // group. With 10 px icons on a 176 px screen, each slot is 18 px and the row is 144
            // px, so it starts at x = 16.
            int spriteY2 = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            for (int i = 0; i < 8; i++) {
                drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                        spriteY2, Graphics.LEFT | Graphics.TOP);
            }
            // The active dot is icon 5, drawn over slot loadingFrame. For example, loadingFrame 3
            // gives x = 3 * 18 + 16 = 70.
            drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY2, Graphics.LEFT | Graphics.TOP);
        }

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Registering",
                (getWidth() - titleFont.stringWidth("Registering")) / 2,
                1, Graphics.LEFT | Graphics.TOP);

        // Draw the new account's credentials if keyEnabled
        System.out.println(keyEnabled + " Enable Key");
        // Once keyEnabled is set, the credentials take the place of the progress row, one under
        // the other, and an OK footer is drawn. Keep-alive is cleared on every repaint while this
        // holds.
        if (keyEnabled) {
            g.setColor(0x000000);
            g.setFont(bodyFont);
            String usernameDisplay = "Username: " + userName;
            String passwordDisplay = "Password: " + password;

            int userWidth = bodyFont.stringWidth(usernameDisplay);
            int passWidth = bodyFont.stringWidth(passwordDisplay);

            g.drawString(usernameDisplay,
                    (getWidth() - userWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);

            g.drawString(passwordDisplay,
                    (getWidth() - passWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);

            drawFooter(g, "OK", null);
            ChatClient.keepAliveEnabled = false;
        }
    }

    /**
     * Draws the authenticating screen using the same centred layout as paintRegistering. reason 20
     * shows message and statusText 20 px apart with no progress row and download footers. Any
     * other reason shows statusText, the progress row and one right-hand footer.
     */
    private void paintAuthenticating(final Graphics g, final int reason) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Reason text
        g.setColor(0x000000);
        g.setFont(bodyFont);
        if (reason == 20) {
            int reasonWidth = bodyFont.stringWidth(statusText);
            g.drawString(message,
                    (getWidth() - reasonWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (reason == 20) {
            int statusWidth = bodyFont.stringWidth(statusText);
            g.drawString(statusText,
                    (getWidth() - statusWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + 20,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            int statusWidth = bodyFont.stringWidth(statusText);
            g.drawString(statusText,
                    (getWidth() - statusWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Draw loading sprites if not in special reason modes
        if (reason != 20) {
            int spriteY2 = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            for (int i = 0; i < 8; i++) {
                drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                        spriteY2, Graphics.LEFT | Graphics.TOP);
            }
            drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY2, Graphics.LEFT | Graphics.TOP);
        }

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Authenticating",
                (getWidth() - titleFont.stringWidth("Authenticating")) / 2,
                1, Graphics.LEFT | Graphics.TOP);

        // Draw special UI elements based on reason
        if (reason == 20) {
            // accountType must be set before a reason-20 paint, because equals is called on it.
            // The value "3" removes the Continue option, leaving only Download.
            if (accountType.equals("3")) {
                drawFooterBar(g, "Download", null, null); // Only download option
            } else {
                drawFooterBar(g, "Download", null, "Continue"); // Download and continue
            }
        } else {
            if (reason == 0) {
                drawFooterBar(g, null, null, "Quit");
            } else if (!ChatClient.httpMode && reason == 17) {
                drawFooterBar(g, null, null, "Back");
            } else {
                drawFooterBar(g, null, null, "Quit");
            }
        }
    }

    /**
     * Shows the same centred logo, status text and progress row as the registering screen, with
     * the fixed title "Signing Out" and no footer.
     */
    private void paintSigningOut(final Graphics g) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Draw sign out status below
        g.setColor(0x000000);
        g.setFont(bodyFont);
        int statusWidth = bodyFont.stringWidth(statusText);
        g.drawString(statusText,
                (getWidth() - statusWidth) / 2,
                startY + 4 + icons[3].getHeight() + 2,
                Graphics.LEFT | Graphics.TOP);

        // Draw loading sprites
        int spriteY2 = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
        for (int i = 0; i < 8; i++) {
            drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY2, Graphics.LEFT | Graphics.TOP);
        }
        drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                spriteY2, Graphics.LEFT | Graphics.TOP);

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Signing Out",
                (getWidth() - titleFont.stringWidth("Signing Out")) / 2,
                1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Paints a bar whose top 40% is flat at blend level 70. The rows below start at level 100 and
     * drop by 2 per row. For example, height 18 gives 7 flat rows and 11 shaded rows with levels
     * from 100 down to 80.
     */
    private void drawGradientBox(final Graphics g, int x, int y2, final int width, final int height) {
        int height1 = height;
        int c1 = 100;          // Initial blend level
        int width2 = width;
        int y = y2;
        int startY = y;
        int firstSectionHeight = (height1 * 40) / 100; // 40% for the first section

        // Draw the upper section
        g.setColor(blendColor(0x000000, 0xFFFFFF, 70));
        g.fillRect(x, y, width2, firstSectionHeight);

        // Update Y position for the remaining sections
        y += firstSectionHeight;

        // Draw the rest of the shade lines
        for (int i = 0; i < height - firstSectionHeight; i++) {
            g.setColor(blendColor(0x000000, 0xFFFFFF, c1));
            g.fillRect(x, y, width2, 1);

            y++;
            c1 -= 2; // Gradually change the shade line by line
        }

        // Draw a border around the entire box
        g.setColor(0x000000);
        // drawRect covers one pixel more than its width and height arguments, so passing width - 1
        // and height - 1 frames exactly the filled area.
        g.drawRect(x, startY, width2 - 1, height1 - 1);
    }

    /**
     * Passes its arguments straight to drawGradientBox, so the header looks the same as the bottom
     * bar.
     */
    private void drawTopBar(Graphics g, int x, int y, int width, int height) {
        // Draw header with gradient
        drawGradientBox(g, x, y, width, height);
    }

    /**
     * Uses drawGradientBox just as drawTopBar does. The callers place it so its top edge sits one
     * body-font height plus 4 px above the screen bottom.
     */
    private void drawBottomBar(Graphics g, int x, int y, int width, int height) {
        // Draw bottom bar with gradient
        drawGradientBox(g, x, y, width, height);
    }

}
