package unnamed;

import MideRen.beoFrenz;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

    public int mode = 0;
    public int subMode = 0;
    public Command cmdOk = new Command("OK", Command.OK, 2);
    public Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);
    public Vector chatItems2 = new Vector();
    public int currentIndex = 0;
    public int previousIndex = 0;
    public int highlightIndex = 1;
    public int firstVisibleIndex = 0;
    public int maxVisibleItems = 0;
    public int firstVisibleItemIndex = 0;
    public int lastCurrenSelectedRowInPage = 0;
    public int selectedItemIndex = 0;
    public int selectedRowInPage = 0;
    public int lastVisibleItemIndex = 0;

    public static int headerHeight = Fonts.plainFont.getHeight() + 4 + 2+26;
    public int pendingOperation = 0;
    public int afterEnterState = 0;
    public int scrollOffset = 0;
    public byte[] _imageBuffer;
    public Form feedbackForm = new Form("Feedback");

    public static final Font bodyFont = Fonts.plainFont;
    public MIDlet midlet;

    public String inputText = "";


    public final void showPicture(byte[] imageBuffer) {
        _imageBuffer = imageBuffer;
        Form form = new Form("Picture");

        cmdOk = new Command("Save", Command.OK, 1);
        cmdCancel = new Command("Back", Command.BACK, 1);
        Image picImage = Image.createImage(_imageBuffer, 0, _imageBuffer.length);

        int pw = picImage.getWidth();
        int dw = getWidth();

        form.append(picImage);

        form.addCommand(cmdOk);
        form.addCommand(cmdCancel);

        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);
    }

    public static void sendBytes(byte[] bytes, ChatSession cw) {
        cw.addImage(bytes, (byte) 1);
    }


    // Key handling on the chat screen: switch chats, move the selection, close a chat or open the selected item.
    private void keyPressedReal2(int i) {
        switch (i) {
            case Canvas.LEFT:
                if(currentIndex>0){
                    highlightIndex = currentIndex;
                    currentIndex--;
                    previousIndex = currentIndex;
                } else {
                    highlightIndex = currentIndex;
                    currentIndex = chatItems2.size()-1;
                    previousIndex = currentIndex;
                }
                if (currentIndex != 0) {
                   MenuItem item = ((ChatSession) chatItems2.elementAt(currentIndex)).item;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
                }
                break;
            case Canvas.UP:
                ChatSession session = (ChatSession) chatItems2.elementAt(currentIndex);
                if(lastCurrenSelectedRowInPage>0){
                    selectedItemIndex--;
                    lastCurrenSelectedRowInPage--;
                }else if(lastCurrenSelectedRowInPage==0&&selectedItemIndex>0){
                    selectedItemIndex--;
                    firstVisibleItemIndex--;
                }else
                if(session.items.size()>maxVisibleItems){
                    selectedItemIndex=session.items.size()-1;
                    lastCurrenSelectedRowInPage= maxVisibleItems-1;
                    firstVisibleItemIndex= session.items.size()-maxVisibleItems;
                } else {
                    selectedItemIndex = session.items.size() - 1;
                    lastCurrenSelectedRowInPage = session.items.size() - 1;
                    firstVisibleItemIndex = 0;
                }
                if (selectedItemIndex <= -1) {
                    selectedItemIndex = 0;
                    lastCurrenSelectedRowInPage = 0;
                    scrollOffset = 0;
                }else if (selectedItemIndex == 0){
                     selectedItemIndex = 0;
                    lastCurrenSelectedRowInPage = 0;
                    scrollOffset = 0;
                }

                Vector items = ((ChatSession) chatItems2.elementAt(currentIndex)).items;
                final Vector views = ((ChatSession) chatItems2.elementAt(currentIndex)).views;
                final int startY = 0;
                int curY = startY;


                int firstVisibleVar=headerHeight+ 2 + bodyFont.getHeight()+2+bodyFont.getHeight();
                if(session.item.name.equals("adv")){
                     firstVisibleVar=headerHeight+ 2 + bodyFont.getHeight();
                }
                int lastVisibleVar=getHeight()-bodyFont.getHeight()-2-bodyFont.getHeight();
                int chatHeight=lastVisibleVar-firstVisibleVar-20;

                for (int iy = 0; iy < items.size(); iy++) {
                                                if (items.elementAt(iy) instanceof String) {
                                                    String itemM = (String) items.elementAt(iy);
                                                    int textHeight = TextMeasure.height();
                                                    curY += textHeight + 2;
                                                    if((selectedItemIndex==iy)&&curY>chatHeight){
                                                        scrollOffset=curY-chatHeight;
                                                    }
                                                }
                                                if (items.elementAt(iy) instanceof Image) {
                                                    Image itemM = (Image) items.elementAt(iy);
                                                    curY += itemM.getHeight()+2;
                                                    if((selectedItemIndex==iy)&&curY>chatHeight){
                                                        scrollOffset=curY-chatHeight;
                                                    }
                                                }
                                                if (items.elementAt(iy) instanceof Shout) {
                                                    Shout mi = (Shout) items.elementAt(iy);
                                                    ItemView iv = (ItemView) views.elementAt(iy);
                                                    String it[] = mi.options;
                                                    if(iv.expanded){
                                                        curY += iv.headerImage.getHeight()+2;
                                                        if(!it[0].equals("null")){
                                                            if(mi.item.getAttribute("url")!=null){
                                                                curY+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                            }

                                                            curY+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }else{
                                                        if(!it[0].equals("null")){
                                                            if(mi.item.getAttribute("url")!=null){
                                                                curY+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }

                                                    if(selectedItemIndex==iy){
                                                        if(curY>chatHeight){
                                                            int innerY=0;
                                                            if(iv.expanded){
                                                                innerY+=(iv.headerImage.getHeight() + 2);
                                                                 if(!it[0].equals("null")){
                                                                    if(mi.item.getAttribute("url")!=null){
                                                                        innerY+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                                    }
                                                                    innerY+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }else{
                                                                 if(!it[0].equals("null")){
                                                                     if(mi.item.getAttribute("url")!=null){
                                                                        innerY+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                                    }
                                                                    innerY+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }
                                                            System.out.println((curY-scrollOffset)+" "+firstVisibleVar);
                                                            if(innerY<chatHeight){
                                                                if(curY-scrollOffset>firstVisibleVar&&curY-scrollOffset<lastVisibleVar-20&&curY-scrollOffset+innerY>firstVisibleVar&&curY-scrollOffset+innerY<lastVisibleVar-20){break;}
                                                                scrollOffset=curY-innerY-10;

                                                            }else{
                                                                if(curY-scrollOffset>firstVisibleVar&&curY-scrollOffset<lastVisibleVar-20&&curY-scrollOffset+innerY>firstVisibleVar&&curY-scrollOffset+innerY<lastVisibleVar-20){break;}
                                                                scrollOffset=curY-chatHeight-10;

                                                            }
                                                            break;
                                                        }else{
                                                            scrollOffset=0;
                                                            break;                                                        }
                                                    }
                                                }
                }
                break;
            case Canvas.RIGHT:
                if(currentIndex<chatItems2.size()-1){
                    previousIndex = currentIndex;
                    currentIndex++;
                    highlightIndex = currentIndex;
                } else {
                    currentIndex=0;
                    previousIndex = 0;
                    highlightIndex = 1;
                }
                if (currentIndex != 0) {
                   MenuItem item = ((ChatSession) chatItems2.elementAt(currentIndex)).item;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
                }
                break;
            case Canvas.DOWN:
                ChatSession session2 = (ChatSession) chatItems2.elementAt(currentIndex);

                if(lastCurrenSelectedRowInPage<maxVisibleItems-1&&lastCurrenSelectedRowInPage<session2.items.size()-1){
                    if(firstVisibleItemIndex==0||selectedItemIndex!=session2.items.size()-1){
                        selectedItemIndex++;
                        lastCurrenSelectedRowInPage++;
                    }else {
                        firstVisibleItemIndex = 0;
                        selectedItemIndex = 0;
                        lastCurrenSelectedRowInPage = 0;

                    }
                }else{
                    if(selectedItemIndex<session2.items.size()-1){
                        selectedItemIndex++;
                        firstVisibleItemIndex++;
                    }else {
                        firstVisibleItemIndex=0;
                        selectedItemIndex = 0;
                        lastCurrenSelectedRowInPage = 0;
                        
                    }
                }
                if (selectedItemIndex <= -1) {
                    selectedItemIndex = 0;
                    lastCurrenSelectedRowInPage = 0;
                    scrollOffset = 0;
                }else if (selectedItemIndex == 0){
                     selectedItemIndex = 0;
                    lastCurrenSelectedRowInPage = 0;
                    scrollOffset = 0;
                }

                Vector items2 = session2.items;
                final Vector views2 = session2.views;
                final int startY2 = 0;
                int curY2 = startY2;


                int firstVisibleVar2=headerHeight+ 2 + bodyFont.getHeight()+2+bodyFont.getHeight();
                if(session2.item.name.equals("adv")){
                     firstVisibleVar2=headerHeight+ 2 + bodyFont.getHeight();
                }

                int lastVisibleVar2=getHeight()-bodyFont.getHeight()-2-bodyFont.getHeight();
                int chatHeight2=lastVisibleVar2-firstVisibleVar2-40;

                for (int iy = 0; iy < items2.size(); iy++) {
                                                if (items2.elementAt(iy) instanceof String) {
                                                    String itemM = (String) items2.elementAt(iy);
                                                    int textHeight = TextMeasure.height();
                                                    curY2 += textHeight + 2;
                                                    if((selectedItemIndex==iy)&&curY2>chatHeight2){
                                                        scrollOffset=curY2-chatHeight2;
                                                    }
                                                }
                                                if (items2.elementAt(iy) instanceof Image) {
                                                    Image itemM = (Image) items2.elementAt(iy);
                                                    curY2 += itemM.getHeight()+2;
                                                    if((selectedItemIndex==iy)&&curY2>chatHeight2){
                                                        scrollOffset=curY2-chatHeight2;
                                                    }
                                                }
                                                if (items2.elementAt(iy) instanceof Shout) {
                                                    Shout mi = (Shout) items2.elementAt(iy);
                                                    ItemView iv = (ItemView) views2.elementAt(iy);
                                                    String it[] = mi.options;
                                                    if(iv.expanded){
                                                        curY2 += iv.headerImage.getHeight()+2;
                                                        if(!it[0].equals("null")){
                                                            if(mi.item.getAttribute("url")!=null){
                                                                curY2+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY2+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }else{
                                                        if(!it[0].equals("null")){
                                                             if(mi.item.getAttribute("url")!=null){
                                                                curY2+=(mi.links.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY2+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }

                                                    if((selectedItemIndex==iy)&&curY2>chatHeight2){
                                                            int innerY2=0;
                                                            if(iv.expanded){
                                                                innerY2+=(iv.headerImage.getHeight() + 2);
                                                                 if(!it[0].equals("null")){
                                                                    innerY2+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }else{
                                                                 if(!it[0].equals("null")){
                                                                    innerY2+=(it.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }
                                                            if(innerY2>chatHeight2){
                                                                innerY2+=20;
                                                                if(curY2-scrollOffset>firstVisibleVar2&&curY2-scrollOffset<lastVisibleVar2-20&&curY2-scrollOffset+innerY2>firstVisibleVar2&&curY2-scrollOffset+innerY2<lastVisibleVar2-20){break;}
                                                                scrollOffset=curY2-innerY2-10;
                                                            }else{
                                                                innerY2+=20;
                                                                if(curY2-scrollOffset>firstVisibleVar2&&curY2-scrollOffset<lastVisibleVar2-20&&curY2-scrollOffset+innerY2>firstVisibleVar2&&curY2-scrollOffset+innerY2<lastVisibleVar2-20){break;}
                                                                scrollOffset=curY2-chatHeight2-10;
                                                            }
                                                            break;
                                                    }
                                                }
                }
                break;
            case -7:
               // soft key: close the current chat
               MenuItem cancelRequest;
               MenuItem item = ((ChatSession) chatItems2.elementAt(currentIndex)).item;

                cancelRequest = new MenuItem();

                                    cancelRequest.name = "4";
                                    cancelRequest.tag = "m";
                                    cancelRequest.setAttribute("to", item.getAttribute("id"));
                                    cancelRequest.setAttribute("bd", "close");
                                    if(item.getAttribute("id").charAt(0)!='x'&&item.getAttribute("id").charAt(0)!='t'){
                                    PacketSender.send(cancelRequest);}

                int oldIndex=0;
                if (currentIndex > 0) {
                    highlightIndex = currentIndex;
                    oldIndex=currentIndex;
                    currentIndex--;
                    previousIndex = currentIndex;
                } else {
                    oldIndex=currentIndex;
                    highlightIndex = currentIndex;
                    currentIndex = chatItems2.size()-1;
                    previousIndex = currentIndex;
                }
                ((ChatSession) chatItems2.elementAt(oldIndex)).clear();
                chatItems2.removeElementAt(oldIndex);
                chatItems2.trimToSize();

                currentIndex = chatItems2.size()-1;
                highlightIndex = chatItems2.size()-1;
                previousIndex = chatItems2.size()-2;
                if(previousIndex==-1) previousIndex=0;
                if (currentIndex != 0) {
                   item = ((ChatSession) chatItems2.elementAt(currentIndex)).item;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
                }
                break;
            default:
                        items = ( (ChatSession) chatItems2.elementAt(currentIndex)).items;
                        chatItems2.elementAt(currentIndex);
                        item = ( (Shout) items.elementAt(selectedItemIndex)).item;

                        MenuItem request = new MenuItem();

                        request.name = "5";
                        request.tag = "m";
                        request.setAttribute("bd", "request");
                        request.setAttribute("to", item.getAttribute("frm"));
                        if (item.getAttribute("pg") != null) {
                            if (!item.getAttribute("pg").equals("-1")) {
                                request.setAttribute("pg", item.getAttribute("pg"));
                                ( (ChatSession) chatItems2.elementAt(currentIndex)).clear();
                                PacketSender.send(request);

                                return;
                            }
                            break;
                        }else if(item.tag.equals("ch")){
                                request = new MenuItem();
                                request.name = "4";
                                request.tag = "m";
                                request.setAttribute("bd",item.getAttribute("id"));
                                request.setAttribute("to", item.getAttribute("frm"));
                                PacketSender.send(request);
                                return;
                            }
                        if (item.getAttribute("bd").indexOf("[click]") != -1) {

                            ((beoFrenz)midlet).browser(item.getAttribute("link"));
                        } else if(item.getAttribute("smsbd")==null) {
                                pendingOperation = 0;
                                setState((byte) 24);
                        }
                        if(item.getAttribute("smsbd")!=null){

                             final String smsText=item.getAttribute("smsbd").substring(item.getAttribute("smsbd").indexOf(" sms=")+5);
                             final String smsNumber=item.getAttribute("smsbd").substring(0,item.getAttribute("smsbd").indexOf(" sms="));
                             new Thread(){
                                 public void run(){
                                     try{
                                         SmsSender.sendSms(smsText,smsNumber);
                                     }catch(Exception e){
                                         e.printStackTrace();
                                     }
                                 }
                             }.start();
                        }

                            System.out.println("onClick");
                            if (item.getAttribute("url") != null) {

                                ((beoFrenz)midlet).browser(item.getAttribute("url"));
                            }
                        break;
        }
    }
}
