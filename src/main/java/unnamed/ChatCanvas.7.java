/*
 * Handles the key presses of a chat client's canvas screens, keeping the shared screen state in
 * public fields that other classes read and change. Each private handle method covers one screen:
 * it moves a wrapping cursor, switches screens through setState, or builds an XmlElement request
 * and passes it to MessageHub.send. chatItems holds the contact list and chatItems2 the open
 * conversations, whose entry 0 is always a String and whose other entries are ChatRoom objects.
 * Before a TextBox or Form replaces the canvas on the Display, stopLoop is called, and the new
 * screen reports its commands back to this object. Signing out sends logout requests first and
 * then clears every list through closeSession.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Key codes follow MIDP: 1 and 6 are the Canvas.UP and Canvas.DOWN game actions, and 49 to 53 are
 * the number keys 1 to 5, which act as shortcuts or as a second select key.
 */
public final class ChatCanvas extends Canvas implements CommandListener,Runnable {

    /**
     * accountPage is set to 0 or 1 just before showAccountInfo is called, so that call can tell
     * which of two pages to show.
     */
    public int status=0,accountPage=0;

    public MIDlet midlet;
    /**
     * Both commands are replaced whenever a TextBox is built, so they always refer to the screen
     * shown most recently.
     */
    public Command okCommand=new Command("OK",Command.OK,2),cancelCommand = new Command("Cancel",Command.CANCEL,2);
    public TextBox inputBox;

    public String userName="",statusText="LOADING";
    public String statusText2="",inputText="",msnPassword="",msnUser="";
    /**
     * accountsByService maps a service name to a Hashtable of groups keyed by the "gp" attribute,
     * and each group maps "frm" values to entries, as removePendingRequest walks it.
     */
    public Hashtable accountsByService=new Hashtable(),adsByKey=new Hashtable();
    /**
     * chatItems holds Strings and ChatRooms for the contact list. chatItems2 holds the open
     * conversations, with a String at index 0 that every loop over rooms skips.
     */
    public Vector chatItems = new Vector(),chatItems2 = new Vector();
    /**
     * currentIndex indexes chatItems2 and itemIndex indexes chatItems. scrollOffset3, cursorRow
     * and itemIndex are always reset together when the list is rebuilt or an item is removed.
     */
    public int currentIndex=0,previousIndex=0,highlightIndex=1,scrollOffset3=0,cursorRow=0,itemIndex=0;
    public Vector expandedItems=new Vector();
    /**
     * Read once when the object is built, so it keeps the canvas width from that moment.
     */
    public int canvasWidth2=getWidth();
    /**
     * Pixel width of the long welcome line plus 2, measured with the shared font.
     */
    public int welcomeWidth=font.stringWidth("Welcome to BeoFrenz... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ")+2;
    /**
     * For the image list, imageIndex always equals firstVisibleIndex + imageCursorRow, and
     * lineLimit is the number of visible rows. For example, with firstVisibleIndex 3 and
     * imageCursorRow 1, imageIndex is 4.
     */
    public int tickerOffset=0,rowCount=0,itemIndex2=0,lineLimit=0,firstVisibleIndex=0,imageCursorRow=0,imageIndex=0,paintOffset=0;
    /**
     * Static, so it is computed once from the font height plus fixed margins of 4, 2 and 26
     * pixels.
     */
    public static int headerHeight=font.getHeight()+4+2+26;
    public boolean avaActive=false;
    /**
     * Used by the image list to open the image at imageIndex.
     */
    public MessageHub session;
    /**
     * Starts true and is cleared by both sign-out paths in handleMainMenuKey.
     */
    public boolean loggedIn=true;
    /**
     * avaTimer is derived from avatarIndex by stepping back 5 and wrapping over 22 values. For
     * example, avatarIndex 3 gives 22 + (3 - 5) = 20, and avatarIndex 9 gives 4.
     */
    public int avaTimer=0,avatarIndex=0;
    /**
     * action2 is the highlighted menu entry. It is shared by every menu, so each menu moves it
     * only within 0 to menuItemCount - 1.
     */
    private int action2=0,menuItemCount=3;
    /**
     * On the add-contact screen, cursorPosition is the row from 0 to 4 and extraCount is the
     * chosen service: 1, 2 or 3, or 0 when none is chosen.
     */
    public int ackCount=0,authStage=0,cursorPosition=0,maxLines=5,extraCount=0;
    /**
     * Contact id typed on the add-contact screen; it is cleared after a send or when the screen is
     * left.
     */
    public String contactId="";

    /**
     * Built for the selected contact before the compose box is shown.
     */
    public ContactNotifier alertListener;
    /**
     * Supplies the settings Form shown from the main menu.
     */
    public SettingsForm commandHandler=new SettingsForm();
    /**
     * Compose screen built when a message is started from the contact menu.
     */
    public TextBox composeBox;

    // Opens the selected open conversation in the view that fits its type.
    private void handleConversationSelectKey(int key) {
        // Only the three select keys act here. Index 0 is the String entry and leads to the list
        // screen (state 5); a room goes to state 15 for "adv", 23 for "VM" and 6 for any other
        // owner.
        switch (key) {
                    case Canvas.FIRE:
                    case 53:
                    case -6:
                        if (chatItems2.elementAt(currentIndex) instanceof String){
                            setState((byte) 5);
                        }else if (chatItems2.elementAt(currentIndex) instanceof ChatRoom){
                                ChatRoom room=(ChatRoom) chatItems2.elementAt(currentIndex);
                                if(room.owner.name.equals("adv")){
                                    setState((byte) 15);
                                }else if(room.owner.name.equals("VM")){
                                    setState((byte) 23);
                                }else{
                                setState((byte) 6);
                                }
                        }
        }
    }

    // Add-contact screen: choose a service, enter the contact id and send the request.
    private void handleMenuKey(int key) {
        // The add-contact screen has five rows: 0 enters the id, 1 to 3 pick a service, and 4
        // sends the request.
        switch (key) {
            // Leaving discards the typed id and the chosen service, so the screen opens empty next
            // time.
            case -7:
                contactId="";
                extraCount=0;
                cursorPosition=0;
                setState((byte) 5);
                break;
            // Up wraps from row 0 to row 4, while down wraps at maxLines - 1, which is also 4 with
            // the default maxLines of 5.
            case 1:
                if (cursorPosition > 0)
                    cursorPosition--;
                else
                    cursorPosition = 4;
                break;
            case 6:
                if (cursorPosition < maxLines - 1)
                    cursorPosition++;
                else
                    cursorPosition = 0;
                break;
            case Canvas.FIRE:
            case 53:
            case -6:
                // The canvas stops its loop before the TextBox replaces it, and this object
                // receives the box's OK and Cancel commands.
                if(cursorPosition==0){
                    okCommand=new Command("OK",Command.OK,1);
                    cancelCommand = new Command("Cancel",Command.OK,1);
                    // The TextBox accepts up to 100 characters with constraint 0, so any text is
                    // allowed.
                    inputBox=new TextBox("Contact Id:","",100,0);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);
                }
                // Rows 1 to 3 work as a radio group: pressing a row selects its service, and
                // pressing the selected row again clears it. For example, with extraCount 2,
                // pressing on row 1 gives 1, and pressing row 1 again gives 0.
                if (cursorPosition == 2-1){
                    if (extraCount == 2-1)
                        extraCount = 0;
                    else
                        extraCount = 2-1;
                }
                if (cursorPosition == 2){
                    if (extraCount == 2)
                        extraCount = 0;
                    else
                        extraCount = 2;
                }
                if (cursorPosition == 4-1){
                    if (extraCount == 4-1)
                        extraCount = 0;
                    else
                        extraCount = (8-4)-1;
                }
                // The request goes out only when a service is chosen and an id has been typed;
                // otherwise the press does nothing.
                if (cursorPosition == 4) {
                    if (extraCount != 0) {
                        if (!contactId.equals("")) {
                            // The request has tag "ct" and t="add", and its name is the service
                            // code: "3", "1" or "2" for services 1, 2 and 3. "frm" is added only
                            // when that service's ProfileStore holds a non-empty username.
                            XmlElement request=new XmlElement();
                            request.setAttribute("t", "add");
                            if (extraCount == 2-1) {
                                // Each service keeps its own ProfileStore, opened by its store
                                // name, to supply the sender's username.
                                ProfileStore pr=new ProfileStore("hello");
                                request.name="3";
                                String user;
                                if ((user=pr.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            if (extraCount == 2) {
                                ProfileStore pr=new ProfileStore("ym");
                                request.name = "1";
                                String user;
                                if ((user=pr.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            if (extraCount == 4-1){
                                ProfileStore pr=new ProfileStore("msn");
                                request.name = "2";
                                String user;
                                if ((user=pr.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            // "to" is set after the service branches, so every add request carries
                            // the typed id.
                            request.setAttribute("to", contactId);
                            request.tag = "ct";
                            MessageHub.send(request);
                            // Clearing the fields after sending prevents a second press on row 4
                            // from sending the request again.
                            contactId="";
                            extraCount=(1-1);
                            cursorPosition=(1-1);
                            setState((byte) 5);
                        }
                    }
                }
        }
    }

    // Moves through the image list of the current room; the list wraps at both ends.
    private void handleNavigationKey(int key) {
        // Up and down keep imageIndex = firstVisibleIndex + imageCursorRow and wrap at both ends
        // of room.images.
        switch (key) {
            case -7:
                setState((byte) 6);
                break;
            // When the cursor is on the first image, up jumps to the last one. With 7 images and
            // lineLimit 5, this gives imageIndex 6, firstVisibleIndex 2 and imageCursorRow 4.
            case 1:
                ChatRoom room2=(ChatRoom)chatItems2.elementAt(currentIndex);
                if (imageCursorRow > 0) {
                    imageCursorRow--;
                    imageIndex--;
                } else if (imageCursorRow == 0 && imageIndex > 0) {
                    firstVisibleIndex--;
                    imageIndex--;
                } else {
                    if (room2.images.size() > lineLimit) {
                        imageIndex = room2.images.size() - 1;
                        firstVisibleIndex = room2.images.size() - lineLimit;
                        imageCursorRow = lineLimit - 1;
                    } else {
                        imageIndex = room2.images.size() - 1;
                        imageCursorRow = room2.images.size() - 1;
                        firstVisibleIndex = 0;
                    }
                }
                break;
            case 6:
                ChatRoom room=(ChatRoom) chatItems2.elementAt(currentIndex);
                // The cursor moves down within the visible rows only while images remain below it;
                // otherwise the view scrolls.
                if (imageCursorRow < lineLimit - 1 && imageCursorRow < room.images.size() - 1) {
                    imageCursorRow++;
                    // If the view is scrolled and the cursor is already on the last image, down
                    // goes back to the first image instead of moving past the end.
                    if (firstVisibleIndex != 0 && imageIndex == room.images.size() - 1) {
                        firstVisibleIndex = 0;
                        imageIndex = 0;
                        imageCursorRow = 0;
                    } else
                        imageIndex++;
                } else{
                    // With the cursor on the bottom row, the view scrolls by one until the last
                    // image, then returns to the top.
                    if (imageIndex < room.images.size()-1) {
                        imageIndex++;
                        firstVisibleIndex++;
                    } else {
                        firstVisibleIndex = 0;
                        imageIndex = 0;
                        imageCursorRow = 0;
                    }
                }
                break;
            case Canvas.FIRE:
            case 53:
            case -6:
                // The chosen image is looked up through imageIndex in the session.
                session.openSelectedImage();
                break;
        }
    }

    /**
     * Any select key returns to the list screen (state 5).
     */
    private void handleBackSelectKey(int key) {
        switch (key) {
            case Canvas.FIRE:
            case 53:
            case -6:
                setState((byte) 5);
                break;
        }
    }

    /**
     * Any select key moves to state 1.
     */
    private void handleOkKey(int key) {
        switch (key) {
            case Canvas.FIRE:
            case 53:
            case -6:
                setState((byte) 1);
                break;
        }
    }

    // Menu of actions on the selected contact-list item.
    private void handleItemAction(int key) {
        // The menu applies to chatItems at itemIndex, and the action taken depends on action2 and
        // the item's type.
        switch (key) {
            case -7:
                setState((byte) 5);
                break;
            // Up and down wrap action2 within menuItemCount entries.
            case 1:
                if (action2 != 0)
                    action2--;
                else
                    action2 = menuItemCount - 1;
                break;
            case 6:
                if (action2 != menuItemCount - 1){
                    action2++;
                } else {
                    action2 = 0;
                }
                break;
            // Key 1 is a shortcut for entry 1: it returns to the list and starts the avatar timer,
            // just like selecting entry 1.
            case 49: {
                action2 = 1;
                if (chatItems.elementAt(itemIndex) instanceof ChatRoom) {
                    ChatRoom room = (ChatRoom) chatItems.elementAt(itemIndex);
                    if (room.owner.name.equals("adv")) {
                        room.owner.name.equals("VM");
                    }
                }
                setState((byte) 5);
                avaActive=true;
                // Steps back 5 from avatarIndex and wraps over 22; for example, avatarIndex 2
                // gives 19.
                avaTimer=(avatarIndex-5<0)?22+(avatarIndex-5):avatarIndex-5;
                break;
            }
            // Key 2 goes to state 11, or to state 21 when the item is a room.
            case 50:
                setState((byte) 11);
                action2 = 2;
                if (chatItems.elementAt(itemIndex) instanceof ChatRoom) {
                    setState((byte) 21);
                }
                break;
            case Canvas.FIRE:
            case 53:
            case -6:
                // Entry 0 on a String item reacts only to one prompt text; substring(1) skips the
                // item's first character before the compare.
                if (action2 == 0) {
                    if (chatItems.elementAt(itemIndex) instanceof String) {
                        String str=(String)chatItems.elementAt(itemIndex);
                        if(str.substring(1).equals("What are you doing right now?")){
                            // Two requests for service 7 are sent, first tag "ls" and then "orq",
                            // before moving to state 26.
                            XmlElement request=new XmlElement();
                            request.name="7";
                            request.tag="ls";
                            MessageHub.send(request);
                            request=new XmlElement();
                            request.name="7";
                            request.tag="orq";
                            MessageHub.send(request);
                            setState((byte) 26);
                        }
                    }else if(chatItems.elementAt(itemIndex) instanceof ChatRoom) {
                    // The loop looks for an open room with the same owner name and "id" attribute,
                    // so a contact is never opened twice.
                    ChatRoom newItem = (ChatRoom)chatItems.elementAt(itemIndex);
                    boolean find = false;
                    int pos=-1;
                    for (int i = 0; i < chatItems2.size(); i++) {
                        if(chatItems2.elementAt(i) instanceof ChatRoom){
                            ChatRoom room=(ChatRoom)chatItems2.elementAt(i);
                            if (room.owner.name.equals(newItem.owner.name)) {
                                if (room.owner.getAttribute("id").equals(newItem.owner.getAttribute("id"))) {
                                        find = true;
                                        pos=i;
                                        break;
                                } else if (room.owner.getAttribute("ic")!=null && newItem.owner.getAttribute("ic").equals("1") && room.owner.getAttribute("ic").equals("1")) {
                                    // only one room with the "ic" flag is kept open
                                    ((ChatRoom)chatItems2.elementAt(i)).clear();
                                    // Removing the old "ic" room ends the search with find still
                                    // false, so the new room is added in its place at the end.
                                    chatItems2.removeElementAt(i);
                                    chatItems2.trimToSize();
                                    break;
                                }
                            }
                        }
                    }
                    // The new room goes at the end and becomes current, and previousIndex is set
                    // to the entry before it. For example, with 3 entries before the add,
                    // currentIndex becomes 3 and previousIndex 2.
                    if (!find) {
                        chatItems2.addElement(newItem);
                        previousIndex=chatItems2.size()-2;
                        currentIndex=chatItems2.size()-1;
                        highlightIndex=currentIndex;
                        XmlElement xe=((ChatRoom)chatItems2.elementAt(currentIndex)).owner;
                        if(xe.name.equals("adv")){
                            setState((byte) 15);
                        }else if(xe.name.equals("VM")){
                            setState((byte) 23);
                        }else{
                            setState((byte) 6);
                        }
                        // Opening a room also asks its service for content: "adv" rooms send a
                        // "request" body, "VM" rooms add page "0", and "IRC" rooms send a "lin"
                        // join with the channel id and userName.
                        if(newItem.owner.name.equals("adv")){
                            XmlElement query=new XmlElement();
                            query.name="4";
                            query.tag="m";
                            query.setAttribute("to", newItem.owner.getAttribute("id"));
                            query.setAttribute("bd", "request");
                            MessageHub.send(query);
                            System.out.println(query);
                        }
                        if(newItem.owner.name.equals("VM")){
                            XmlElement query=new XmlElement();
                            query.name="5";
                            query.tag="m";
                            query.setAttribute("to", newItem.owner.getAttribute("id"));
                            query.setAttribute("bd", "request");
                            query.setAttribute("pg", "0");
                            MessageHub.send(query);
                        }
                        if(newItem.owner.name.equals("IRC")){
                            XmlElement query=new XmlElement();
                            query.name="6";
                            query.tag="lin";
                            query.setAttribute("ch", newItem.owner.getAttribute("id"));
                            query.setAttribute("un", userName);
                            query.setAttribute("pd", "");
                            MessageHub.send(query);
                        }
                        // Index 0 is the String entry, so only a real room gets its last item
                        // selected.
                        if(currentIndex!=0) selectLastItem(((ChatRoom)chatItems2.elementAt(currentIndex)));
                    } else {
                        // An existing room is reused: it becomes current with the same screen
                        // choice, and nothing is sent.
                        previousIndex=pos-1;
                        currentIndex=pos;
                        highlightIndex=currentIndex;
                        XmlElement xe=((ChatRoom)chatItems2.elementAt(currentIndex)).owner;
                        if(xe.name.equals("adv")){
                            setState((byte) 15);
                        }else if(xe.name.equals("VM")){
                            setState((byte) 23);
                        }else{
                            setState((byte) 6);
                        }
                        if(currentIndex!=0) selectLastItem(((ChatRoom)chatItems2.elementAt(currentIndex)));
                    }
                    }
                }
                // Entry 1 returns to the list and starts the avatar timer.
                if (action2 == 1 ){
                    setState((byte) 5);
                    avaActive=true;
                    avaTimer=(avatarIndex-5<0)?22+(avatarIndex-5):avatarIndex-5;
                }
                if (action2 == 2 && chatItems.elementAt(itemIndex) instanceof ChatRoom){
                    setState((byte) 21);
                }
                if (action2 == 3){
                    setState((byte) 13);
                }
                // Entry 4 deletes a contact. Only rooms whose owner is neither "adv" nor "VM" send
                // a "ct" request with t="delete", coded by serviceCode, and then drop the entry
                // from accountsByService.
                if (action2 == 4){
                    if ((chatItems.elementAt(itemIndex) instanceof String) == false && (chatItems.elementAt(itemIndex) instanceof ChatRoom)){
                    XmlElement xe=((ChatRoom)chatItems.elementAt(itemIndex)).owner;
                    if(!xe.name.equals("adv") && !xe.name.equals("VM")){
                    XmlElement xx=new XmlElement();
                    xx.name=serviceCode(xe.name);
                    xx.tag="ct";
                    xx.setAttribute("to",xe.getAttribute("id"));
                    xx.setAttribute("from","");
                    xx.setAttribute("t","delete");
                    MessageHub.send(xx);
                    removePendingRequest(xe);
                    // When the last item is removed, the list scroll goes back to the top so
                    // itemIndex does not point past the end.
                    if (itemIndex==chatItems.size()-1){
                        scrollOffset3=0;cursorRow=0;itemIndex=0;
                    }
                    }
                    }
                    setState((byte) 5);
                }
                // Entry 5 composes a message to a String item. An item such as "@bob (x)~123"
                // gives the name "bob", from index 1 up to one character before "(", and the value
                // "123" after "~". Any other item passes the whole text and an empty string.
                if (action2 == 5 && (chatItems.elementAt(itemIndex) instanceof String)) {
                    String name = new StringBuffer().append("").append(chatItems.elementAt(itemIndex)).toString();
                    if (name.charAt(0) == '@') {
                            alertListener = new ContactNotifier(this, name.substring(name.indexOf("~") + 1), name.substring(1, name.indexOf("(") - 1));
                            System.out.println(name+" "+name.substring(1, name.indexOf("(") - 1)+" "+name.substring(name.indexOf("~") + 1));
                    } else
                        alertListener = new ContactNotifier(this, name, "");
                    // The compose box holds up to 500 characters, and its Send and Back commands
                    // return to this object.
                    composeBox = new TextBox("Compose", "", 500, 0);
                    okCommand=new Command("Send",Command.OK,1);
                    cancelCommand = new Command("Back",Command.BACK,1);
                    composeBox.addCommand(okCommand);
                    composeBox.addCommand(cancelCommand);
                    composeBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(composeBox);
                }
                if (action2==6){
                    startLoad();
                }
                if(action2 == 7)
                    setState((byte) 28);
                break;
        }
}

    // Main menu; keys 3, 4 and 5 are shortcuts for its entries.
    private void handleMainMenuKey(int key) {
        // Up, down and the select keys move within menuItemCount entries, while number keys 3, 4
        // and 5 act at once and return.
        switch (key) {
            // Keys 3 and 4 open account info on page 0 or page 1 and mark the matching entry.
            case 51:
                setState((byte) 12);
                action2 = 0;
                accountPage = 0;
                showAccountInfo();
                return;
            case 52:
                setState((byte) 12);
                action2 = 1;
                accountPage = 1;
                showAccountInfo();
                return;
            // Sign-out sends a "lou" request for services 1, 2 and 3 before closeSession, while
            // the session can still send them. It then clears the status and shows "Signing
            // Out..." in state 19.
            case 53: {
                setState((byte) 12);
                action2 = 6;
                XmlElement xe=new XmlElement();
                xe.name="1";
                xe.tag="lou";
                MessageHub.send(xe);
                xe=new XmlElement();
                xe.name="2";
                xe.tag="lou";
                MessageHub.send(xe);
                xe=new XmlElement();
                xe.name="3";
                xe.tag="lou";
                MessageHub.send(xe);
                closeSession();
                resetStatus();
                loggedIn = false;
                statusText = "Signing Out...";
                action2 = 0;
                setState((byte) 19);
                return;
            }
            case -7:
                setState((byte) 5);
                return;
            case 1:
                if (action2 != 0)
                    action2--;
                else
                    action2 = menuItemCount - 1;
                return;
            case 6:
                if (action2 != menuItemCount - 1){
                    action2++;
                } else {
                    action2 = 0;
                }
                return;
            // Key 5 (53) is handled as the sign-out shortcut above, so only FIRE and -6 select the
            // highlighted entry here.
            case Canvas.FIRE:
            case -6:
                if (action2 == 0) {
                    accountPage = 0;showAccountInfo();
                }
                if (action2 == 1) {
                    accountPage = 1;showAccountInfo();
                }
                if (action2 == 2 ){
                    // The settings form takes over the display, so the canvas loop is stopped
                    // first.
                    Form form=commandHandler.buildForm();
                    form.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(form);
                }
                if (action2 == 3 ){
                    // Passing null to setCurrent asks the platform to move the MIDlet to the
                    // background.
                    Display.getDisplay(midlet).setCurrent(null);
                }
                if (action2 == 5) {
                    showEditProfile();
                }
                // The same sign-out sequence as key 5, run when entry 6 is selected.
                if (action2 == 6){
                    XmlElement xe=new XmlElement();
                    xe.name="1";
                    xe.tag="lou";
                    MessageHub.send(xe);
                    xe=new XmlElement();
                    xe.name="2";
                    xe.tag="lou";
                    MessageHub.send(xe);
                    xe=new XmlElement();
                    xe.name="3";
                    xe.tag="lou";
                    MessageHub.send(xe);
                    closeSession();
                    resetStatus();
                    loggedIn = false;
                    statusText = "Signing Out...";
                    action2 = 0;
                    setState((byte) 19);
                }
                if (action2 == 4) {
                    setState((byte) 16);                }
                if (action2 == 7){
                    quit();
                }
                break;
        }
    }

    // Closes all open rooms and clears every contact and room list.
    public final void closeSession(){
        // Entry 0 is the String entry and is skipped. Rooms send "bd"="close" for "adv" owners and
        // an IRC "lou" with the room's "ch" for "IRC" owners.
        for (int i = 0; i < chatItems2.size(); i++) {
            if (i != 0) {
                ChatRoom room = (ChatRoom) chatItems2.elementAt(i);
                XmlElement xe=room.owner;
                if(xe.name.equals("adv")){
                    XmlElement query=new XmlElement();
                    query.name="4";
                    query.tag="m";
                    query.setAttribute("to", xe.getAttribute("id"));
                    query.setAttribute("bd", "close");
                    MessageHub.send(query);
                }
                if(xe.name.equals("IRC")){
                    XmlElement query=new XmlElement();
                    query.name="6";
                    query.tag="lou";
                    query.setAttribute("ch", xe.getAttribute("ch"));
                    MessageHub.send(query);
                }

            }
        }
            // After the close messages, resources are released and every list is replaced.
            // chatItems2 gets its String entry back, so index 0 stays valid.
            releaseResources();
            chatItems = new Vector();
            accountsByService.clear();
            accountsByService = new Hashtable();
            adsByKey = new Hashtable();
            chatItems2 = new Vector();
            chatItems2.addElement("Beo");
            currentIndex = 0;
            previousIndex = 0;
            // highlightIndex starts at 1, the first slot a room can take.
            highlightIndex = 1;
            scrollOffset3 = 0;
            cursorRow = 0;
            itemIndex = 0;
            expandedItems = new Vector();
            System.gc();
    }

    /**
     * Like closeSession, but it sends no IRC leave messages and does not release resources. The
     * logout requests are sent after the lists are rebuilt.
     */
    private void resetSession() {
        for (int i = 0; i < chatItems2.size(); i++) {
            if (i != 0) {
                ChatRoom room = (ChatRoom) chatItems2.elementAt(i);
                XmlElement xe=room.owner;
                if(xe.name.equals("adv")){
                    XmlElement query=new XmlElement();
                    query.name="4";
                    query.tag="m";
                    query.setAttribute("to", xe.getAttribute("id"));
                    query.setAttribute("bd", "close");
                    MessageHub.send(query);
                }
            }
        }
            chatItems = new Vector();
            accountsByService = new Hashtable();
            adsByKey = new Hashtable();
            chatItems2 = new Vector();
            chatItems2.addElement("Beo");
            currentIndex = 0;
            previousIndex = 0;
            highlightIndex = 1;
            scrollOffset3 = 0;
            cursorRow = 0;
            itemIndex = 0;
            expandedItems = new Vector();
            System.gc();
            sendLogoutRequests();
    }

    /**
     * The service table under the item's name and the group under its "gp" attribute must already
     * exist; only the entry keyed by "frm" is removed.
     */
    private void removePendingRequest(XmlElement item) {
        Hashtable accounts=(Hashtable)accountsByService.get(item.name);
        Hashtable groups=(Hashtable)accounts.get(item.getAttribute("gp"));
        groups.remove(item.getAttribute("frm"));
    }

    // Menu of the open conversation: view a member (IRC) or contact details, or close the room.
    private void handleConversationKey(int key) {
        // The menu works on the room at currentIndex. For IRC rooms, itemIndex2 selects a member
        // in room.targets.
        switch (key) {
            case 1:
                if (action2 != 0)
                    action2--;
                else
                    action2 = menuItemCount - 1;
                return;
            case 6:
                if (action2 != menuItemCount - 1){
                    action2++;
                } else {
                    action2 = 0;
                }
                return;
            // Key 1 acts like entry 0. In an IRC room it requests the selected member's details by
            // nick "n" (service 6, tag "rv") and sets authStage 2 for state 30; other rooms open
            // state 7 and reset action2.
            case 49:
                ChatRoom room=(ChatRoom)chatItems2.elementAt(currentIndex);
                if(room.owner.name.equals("IRC")){
                    Vector list=room.targets;
                    Object user=list.elementAt(itemIndex2);
                    if (user instanceof XmlElement){
                        XmlElement xe=(XmlElement)user;
                        // Entries in targets that are not XmlElements or have no "n" attribute are
                        // ignored.
                        if(xe.getAttribute("n")!=null){
                            String name=xe.getAttribute("n");
                            xe=new XmlElement();
                            xe.setAttribute("n",name);
                            xe.name="6";
                            xe.tag="rv";
                            MessageHub.send(xe);
                            authStage=2;
                            setState((byte) 30);
                        }
                    }
            }else{
                    setState((byte) 7);
                    action2=0;
            }
                return;
            case Canvas.FIRE:
            case 53:
            case -6:
                if (action2 == 0) {
                    room=(ChatRoom)chatItems2.elementAt(currentIndex);
                    if(room.owner.name.equals("IRC")){
                        Vector list=room.targets;
                        Object user=list.elementAt(itemIndex2);
                        if (user instanceof XmlElement){
                            XmlElement xe=(XmlElement)user;
                            if(xe.getAttribute("n")!=null){
                                String name=xe.getAttribute("n");
                                xe=new XmlElement();
                                xe.setAttribute("n",name);
                                xe.name="6";
                                xe.tag="rv";
                                MessageHub.send(xe);
                                authStage=2;
                                setState((byte) 30);
                        }
                    }
                }else{
                        setState((byte) 7);
                        action2=0;
                }
            }
                // Entry 1 closes the current room. An IRC room first sends a "lou" leave for its
                // channel, then the room is cleared and removed from chatItems2.
                if (action2 == 1) {
                    room=(ChatRoom)chatItems2.elementAt(currentIndex);
                    if(room.owner.name.equals("IRC")){
                        XmlElement query=new XmlElement();
                        query.name="6";
                        query.tag="lou";
                        query.setAttribute("ch", room.owner.getAttribute("ch"));
                        MessageHub.send(query);
                    }
                    // The index is saved because currentIndex moves before the removal. For
                    // example, closing A in [String, A, B] gives temp 1 and currentIndex 0 before
                    // the remove.
                    int temp=currentIndex;
                    if(currentIndex>0){
                        highlightIndex=currentIndex;
                        currentIndex--;
                        previousIndex=currentIndex;
                    }else{
                        highlightIndex=currentIndex;
                        currentIndex=chatItems2.size()-1;
                        previousIndex=currentIndex;
                    }
                    ((ChatRoom)chatItems2.elementAt(temp)).clear();
                    chatItems2.removeElementAt(temp);
                    chatItems2.trimToSize();
                    // When currentIndex equals previousIndex, the selection moves to the entry
                    // before the last, with the highlight on the last. In the example, [String, B]
                    // gives currentIndex 0 and highlightIndex 1, and a result of -1 falls back to
                    // the same values.
                    if(currentIndex==previousIndex){
                        currentIndex=chatItems2.size()-2;
                        highlightIndex=chatItems2.size()-1;
                        previousIndex=currentIndex;
                        if(currentIndex==-1){
                            currentIndex=0;
                            highlightIndex=1;
                            previousIndex=0;
                        }
                    }else if(currentIndex==highlightIndex){
                        currentIndex=chatItems2.size()-1;
                        highlightIndex=currentIndex;
                        previousIndex=chatItems2.size()-2;
                    }
                    // A previousIndex of -1 would point before the list, so all three indexes are
                    // reset to the String entry.
                    if(previousIndex==-1){
                            currentIndex=0;
                            highlightIndex=1;
                            previousIndex=0;
                    }
                    // Index 0 is the String entry and leads to the list screen; a room picks its
                    // screen by owner name, as when it was opened.
                    if(currentIndex!=0){
                    XmlElement xe=((ChatRoom)chatItems2.elementAt(currentIndex)).owner;
                    if(xe.name.equals("adv")){
                        setState((byte) 15);
                    }else if(xe.name.equals("VM")){
                        setState((byte) 23);
                    }else{
                        setState((byte) 6);
                    }
                    }else{
                        setState((byte) 5);
                    }
                    // The list scroll is reset because the rooms shown after the removal have
                    // changed.
                    cursorRow = 0;
                    itemIndex = 0;
                    scrollOffset3 = 0;
                    if(currentIndex!=0) selectLastItem(((ChatRoom)chatItems2.elementAt(currentIndex)));
                }
                break;
            // Leaving the menu returns to the conversation screen (state 6).
            case -7:
                setState((byte) 6);
                break;
        }
    }

}
