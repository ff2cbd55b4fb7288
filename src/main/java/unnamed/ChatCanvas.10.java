package unnamed;

import MideRen.beoFrenz;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

    public static final Font bodyFont = Fonts.plainFont;
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;

    public Command okCommand = new Command("OK", 4, 2);
    public Command cancelCommand = new Command("Cancel", 3, 2);
    public Command insertIconCommand = new Command("Insert Icon", 4, 2);

    public TextBox inputBox;
    public String userName = "";

    public String password = "";
    public String statusText = "LOADING";
    public XmlElement pendingRequest = null;
    public String statusText2 = "";
    public String inputText = "";

    public String msnPassword = "";
    public String msnUser = "";

    public boolean hasMsn = false;
    public boolean yahooEnabled = false;

    public Vector chatItems2 = new Vector();
    public int currentIndex = 0;
    public int itemIndex = 0;
    public int lineInPage = 0;
    public int viewStart = 0;
    public int itemHeight = 0;
    public MessageHub session;
    public int nextState = 0;
    public int retryCount = 0;
    public int retryLimit = 0;
    public String composeText = "";
    public int caretPos = 0;
    public int avatarIndex = 0;
    private int pendingAction = 0;
    public int ackCount = 0;
    public int pageNumber = 0;
    public int cursorPosition = 0;
    public String contactId = "";
    public ContactNotifier alertListener;
    public SettingsForm commandHandler = new SettingsForm();
    public MIDlet midlet;
    public byte screenMode = 0;
    public int counter = 0;

    public byte[] imageBytes;

    public TextBox composeBox;
    public String inviteAddress;
    public String pendingText2;
    public boolean composing = false;
    public int activeIndex = 0;
    public String profileUrl = "";
    public TextField modelField;
    public TextField feedbackField;
    public TextField cityField;
    public TextField extraField;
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

    public final void commandAction(Command command, Displayable displayable) {

        switch (screenMode) {
            case 1:
                onCredentialCommand(command);
                break;
            case 3:
            case 12:
            case 14:
                if (pendingAction == 2) {
                    commandHandler.handleCommand(command, Display.getDisplay(midlet), this);
                }
                onLoginCommand(command);
                break;
            case 13:
                onTextEntryCommand(command);
                break;
            case 27:
                onProfileCommand(command);
                break;
            case 11:
                if (pendingAction == 6) {
                    if (command == backCommand) {
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    if (command == this.primaryCommand) {
                        try {
                            this.inviteAddress = this.extraField.getString();
                            (new Thread() {

                                public final void run() {
                                    try {
                                        SmsSender.sendSms(inviteAddress, "Enjoy with the latest ChatApp on your phone, download from http://www.chatapp.example.");
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    }
                                }
                            }).start();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
                if (pendingAction == 5) {
                    if (command == this.cancelCommand) {
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    if (command == this.okCommand) {
                        this.pendingText2 = this.composeBox.getString();
                        (new Thread() {

                            public final void run() {
                                alertListener.send(pendingText2);
                            }
                        }).start();
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
                break;
            case 32:
            case 26:
                onListCommand(command);
                break;
            case 6:
            case 15:
            case 24:
            case 23:
                if (((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).lines.isEmpty() || ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).owner.name.equals("adv") || ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).owner.name.equals("VM")) {
                    onMessageCommand(command);
                    break;
                }
                String entry = (String) ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).lines.elementAt(this.lineInPage);
                char firstChar = entry.charAt(0);
                switch (firstChar) {
                    case 35:
                        onImageCommand(command);
                        break;
                    default:
                        onMessageCommand(command);
                        break;
                }
                break;
            case 9:
                onImageCommand(command);
                break;

            case 4:
                if (command == this.backCommand) {
                    ChatClient.keepAliveEnabled = false;

                    this.setState((byte) 1);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }

                if (command == this.primaryCommand) {
                    if (this.usernameField.getString().equals("") || this.passwordField.getString().equals("")) {
                        break;
                    }
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "0";
                    this.pendingRequest.tag = "rg";
                    this.pendingRequest.setAttribute("un", this.usernameField.getString());

                    this.pendingRequest.setAttribute("pd", this.passwordField.getString());
                    this.userName = this.usernameField.getString();
                    this.password = this.passwordField.getString();
                    ProfileStore profile = new ProfileStore("hello");
                    profile.saveHello(this.userName, this.password);
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(1);
                        int month = calendar.get(2) + 1;
                        int day = calendar.get(5);
                        this.pendingRequest.setAttribute("dob", new StringBuffer().append(year).append("-").append(new StringBuffer().append("").append(month).toString().length() == 1 ? new StringBuffer().append("0").append(month).toString() : new StringBuffer().append("").append(month).toString()).append("-").append(new StringBuffer().append("").append(day).toString().length() == 1 ? new StringBuffer().append("0").append(day).toString() : new StringBuffer().append("").append(day).toString()).toString());
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("sts", new StringBuffer().append("").append(this.statusGroup.getSelectedIndex()).toString());
                    this.pendingRequest.setAttribute("e", this.emailField2.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("vn", ((beoFrenz) this.midlet).VERSION);
                    this.pendingRequest.setAttribute("sn", "none");
                    MessageHub.sendRequest(this.pendingRequest);
                    this.pendingRequest = null;
                    this.statusText = "Registering...";
                    ChatClient.keepAliveEnabled = true;
                    this.setState((byte) 18);
                    Display.getDisplay(midlet).setCurrent(this);

                }
                break;
            case 29:
                if (command == this.backCommand) {
                    this.setState((byte) 3);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                if (command == this.primaryCommand) {
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "6";
                    this.pendingRequest.tag = "rvu";
                    this.pendingRequest.setAttribute("pn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("ctr", this.session.countryCode);
                    this.pendingRequest.setAttribute("cty", this.cityField.getString());
                    this.pendingRequest.setAttribute("av", new StringBuffer().append("").append(this.avatarIndex).toString());
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(1);
                        int month = calendar.get(2) + 1;
                        int day = calendar.get(5);
                        this.pendingRequest.setAttribute("dob", new StringBuffer().append(year).append("-").append(new StringBuffer().append("").append(month).toString().length() == 1 ? new StringBuffer().append("0").append(month).toString() : new StringBuffer().append("").append(month).toString()).append("-").append(new StringBuffer().append("").append(day).toString().length() == 1 ? new StringBuffer().append("0").append(day).toString() : new StringBuffer().append("").append(day).toString()).toString());
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("e", this.emailField2.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    MessageHub.sendRequest(this.pendingRequest);
                    this.setState((byte) 3);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                break;
            case 31:
                if (command == this.backCommand) {
                    this.setState((byte) 5);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                if (command == this.primaryCommand) {
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "6";
                    this.pendingRequest.tag = "rvu";
                    this.pendingRequest.setAttribute("pn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("ctr", this.session.countryCode);
                    this.pendingRequest.setAttribute("cty", this.cityField.getString());
                    this.pendingRequest.setAttribute("av", new StringBuffer().append("").append(this.avatarIndex).toString());
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(1);
                        int month = calendar.get(2) + 1;
                        int day = calendar.get(5);
                        this.pendingRequest.setAttribute("dob", new StringBuffer().append(year).append("-").append(new StringBuffer().append("").append(month).toString().length() == 1 ? new StringBuffer().append("0").append(month).toString() : new StringBuffer().append("").append(month).toString()).append("-").append(new StringBuffer().append("").append(day).toString().length() == 1 ? new StringBuffer().append("0").append(day).toString() : new StringBuffer().append("").append(day).toString()).toString());
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("e", this.emailField2.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    MessageHub.sendRequest(this.pendingRequest);
                    this.setState((byte) 5);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                break;
            default:
                break;
        }
        this.restartLoop();
    }

    private void onImageCommand(Command command) {
        if (command == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            String id = (String) ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).images.elementAt(this.viewStart);
            id = id.substring(id.indexOf("="));
            new DataSender(new StringBuffer().append(id).append(".jpg").toString(), this.imageBytes).start();
            this.setState((byte) 6);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onMessageCommand(Command command) {
        if (command == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.insertIconCommand) {
            this.composing = true;
            this.caretPos = this.composeBox.getCaretPosition();
            this.composeText = this.composeBox.getString();
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement request = new XmlElement();
            XmlElement chatRoom = ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).owner;
            if (chatRoom.name.equals("ym")) {
                request.name = "1";
            }
            if (chatRoom.name.equals("msn")) {
                request.name = "2";
            }
            if (chatRoom.name.equals("jab")) {
                request.name = "3";
            }
            if (chatRoom.name.equals("adv")) {
                request.name = "4";
            }
            if (chatRoom.name.equals("VM")) {
                request.name = "5";
            }
            if (chatRoom.name.equals("IRC")) {
                request.name = "6";
                request.setAttribute("ch", chatRoom.getAttribute("id"));
            }
            request.setAttribute("bd", this.composeBox.getString());
            request.tag = "m";
            request.setAttribute("to", chatRoom.getAttribute("id"));
            if (!chatRoom.tag.equals("rq")) {
                if (this.composeBox.getString().length() > 0) {
                    MessageHub.sendRequest(request);
                }
            } else {
                XmlElement response = new XmlElement();
                XmlElement message = new XmlElement();
                response.name = "12";
                response.tag = "qa";
                response.setAttribute("no", chatRoom.getAttribute("no"));
                response.setAttribute("qt", chatRoom.getAttribute("qt"));
                response.setAttribute("a", new StringBuffer().append("").append(this.composeBox.getString()).toString());
                MessageHub.sendRequest(response);

                message.name = "12";
                message.setAttribute("no", chatRoom.getAttribute("no"));
                message.setAttribute("qt", chatRoom.getAttribute("qt"));
                message.tag = "qp";
                MessageHub.sendRequest(message);

                XmlElement addRequest = new XmlElement();
                addRequest.name = "12";
                addRequest.tag = "qp";
                addRequest.setAttribute("a", this.composeBox.getString());
                addRequest.setAttribute("ct", "me");
                addRequest.setAttribute("no", chatRoom.getAttribute("no"));
                addRequest.setAttribute("id", "0");
                addRequest.setAttribute("qt", "1");
                this.session.handleElement(addRequest);

            }
            if (chatRoom.name.equals("IRC")) {
                ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).addTargetedLine(this.composeBox.getString(), this.getWidth() - 20 - 20 - 20, bodyFont, (byte) 0, null);
                this.selectLastItem((ChatRoom) this.chatItems2.elementAt(this.currentIndex));
            } else {
                ((ChatRoom) this.chatItems2.elementAt(this.currentIndex)).addLine(this.composeBox.getString(), this.getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
                this.selectLastItem((ChatRoom) this.chatItems2.elementAt(this.currentIndex));
            }
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onProfileCommand(Command command) {
        if (command == this.backCommand) {
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.primaryCommand) {
            this.profileUrl = new StringBuffer().append(this.modelField.getString()).append("/").toString();
            XmlElement request = new XmlElement();
            request.name = "8";
            request.setAttribute("bd", this.feedbackField.getString());
            request.setAttribute("ph", this.profileUrl);
            request.tag = "m";
            MessageHub.sendRequest(request);
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.cancelCommand) {
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement request = new XmlElement();
            request.name = "8";
            request.setAttribute("bd", this.composeBox.getString());
            request.setAttribute("ph", this.profileUrl);
            request.tag = "m";
            MessageHub.sendRequest(request);
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onListCommand(Command command) {
        if (command == this.cancelCommand) {
            this.setState((byte) 26);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement test = new XmlElement();
            test.name = "7";
            test.setAttribute("bd", this.composeBox.getString());
            test.tag = "m";
            MessageHub.sendRequest(test);
            test = new XmlElement();
            test.name = "7";
            test.tag = "orq";
            MessageHub.sendRequest(test);
            test = new XmlElement();
            test.name = "7";
            test.tag = "ls";
            StringBuffer buffer = new StringBuffer().append("");
            this.pageNumber = 0;
            test.setAttribute("pg", buffer.append(0).toString());
            MessageHub.sendRequest(test);
            this.setState((byte) 26);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onLoginCommand(Command command) {
        if (activeIndex == 0) {
            if (command == this.backCommand) {
                switch (screenMode) {
                    case 3:
                    case 14:
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.setState((byte) 5);
                        break;
                }
                this.hasMsn = false;
                activeIndex = 0;
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
            if (command == this.primaryCommand) {
                ProfileStore profile = new ProfileStore("msn");
                profile.saveHello(this.usernameField.getString(), this.passwordField.getString());
                XmlElement request = new XmlElement();
                request.name = "2";
                request.tag = "rg";
                request.setAttribute("un", this.usernameField.getString());
                request.setAttribute("pd", this.passwordField.getString());
                this.msnUser = this.usernameField.getString();
                this.msnPassword = this.passwordField.getString();
                if (!this.msnPassword.equals("")) {
                    MessageHub.sendRequest(request);
                    this.hasMsn = true;
                } else {
                    this.hasMsn = false;
                }
                switch (screenMode) {
                    case 3:
                    case 14:
                        activeIndex = 1;
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.closeAllSessions();
                        this.sendLoginRequests();
                        this.statusText = "Signing in...";

                        this.setState((byte) 17);
                        break;
                }
                this.resetStatus();
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
        }
        if (activeIndex == 1) {

            if (command == this.backCommand) {

                switch (screenMode) {
                    case 3:
                    case 14:
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.setState((byte) 5);
                        break;
                }

                this.yahooEnabled = false;
                activeIndex = 1;
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
            if (command == this.primaryCommand) {
                ProfileStore profile = new ProfileStore("ym");
                profile.saveHello(this.usernameField.getString(), this.passwordField.getString());

                XmlElement request = new XmlElement();
                request.name = "1";
                request.tag = "rg";
                request.setAttribute("un", this.usernameField.getString());
                request.setAttribute("pd", this.passwordField.getString());
                this.statusText2 = this.usernameField.getString();
                this.inputText = this.passwordField.getString();
                if (!this.inputText.equals("")) {
                    MessageHub.sendRequest(request);
                    this.yahooEnabled = true;
                } else {
                    this.yahooEnabled = false;
                }
                switch (screenMode) {
                    case 3:
                    case 14:
                        activeIndex = 0;
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.closeAllSessions();
                        this.sendLoginRequests();
                        this.statusText = "Signing in...";
                        this.setState((byte) 17);
                        break;
                }
                this.resetStatus();
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
        }
    }

    public final void setState(byte id) {
        this.nextState = id;
        this.screenMode = id;
        this.retryLimit = 0;
        this.retryCount = 0;
    }

    private void onTextEntryCommand(Command command) {
        if (this.cursorPosition == 0) {
            if (command == this.okCommand) {
                this.contactId = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
    }

    private void onCredentialCommand(Command command) {
        if (activeIndex == 0) {
            if (command == this.okCommand) {
                this.userName = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
        if (activeIndex == 1) {
            if (command == this.okCommand) {
                this.password = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
    }
}
