/*
 * Paints several chat screens by hand on a MIDP Canvas. They are a contact form with three
 * selectable service rows and an Add button, a side panel listing a room's images, a centered
 * progress screen with eight markers, pop-up menus at either bottom corner, and the chat view with
 * its scrollbar and footer. The public int fields such as currentIndex, cursorPosition,
 * extraCount, pendingAction, itemIndex2, firstVisibleIndex and imageCursor hold the view state
 * that the draw methods read. Of that state, the draw methods write only menuItemCount and
 * lineLimit. The chat, image and scrollbar screens cast chatItems2.elementAt(currentIndex) to
 * ChatRoom, so that vector must hold ChatRoom objects and currentIndex must be in range before
 * they paint.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

    public SizedTiledImage iconDrawer;
    public Vector chatItems2 =new Vector();
    public int currentIndex=0;
    public int rowCount=0;
    /**
     * Scrollbar position: the thumb's y is headerHeight + itemIndex2 * gap, where gap spreads the
     * room's lines over the track.
     */
    public int itemIndex2 =0;
    /**
     * Rewritten by drawImageList on every paint with the number of image rows that fit in its
     * panel.
     */
    public int lineLimit=0;
    public int firstVisibleIndex=0;
    /**
     * Highlighted image row, counted from the first visible row rather than from the start of the
     * list.
     */
    public int imageCursor=0;
    public int viewOffset=0;
    /**
     * Selects which of the eight progress markers gets sprite 5; values 0 to 7 land on a marker.
     */
    public int progressIndex=0;
    public static final Font titleFont = Fonts.titleFont;
    public static final Font bodyFont = Fonts.plainFont;

    // top of the scrollable area used by the scrollbars
    public static int headerHeight=bodyFont.getHeight()+4+2+26;

    public int activeTab=0;

    public int counter=0;
    public String statusText2 ="";
    public String inputText ="";
    /**
     * Highlighted menu row; its band is drawn at the menu top plus pendingAction * (tileHeight +
     * 2) + 1.
     */
    private int pendingAction =0;
    /**
     * drawMenu and drawLeftMenu overwrite this with title.length before using it for the menu
     * height.
     */
    private int menuItemCount=3;
    /**
     * Focus on the contact form: 0 frames the id field, 1 to 3 frame a service row and 4 frames
     * the Add button; any other value draws no frame.
     */
    public int cursorPosition=0;
    /**
     * Values 1 to 3 redraw that service row's first tile as tile 147 over tile 146; other values
     * leave all three rows unchanged.
     */
    public int extraCount=0;
    public String contactId="";
    /**
     * drawMessageScreen reads the sizes of entries 0, 1, 3 and 5, so those must be loaded before
     * it paints.
     */
    public static Image[] icons = new Image[33];
    public String title;
    
    
    /**
     * Stacks the form with body font height H and tile height T: id box at y=4+H+2, "Service:" at
     * 2H+12, service rows from R=3H+14 spaced T+2 apart, and the button at R+3(T+2). With H=14 and
     * T=16 the rows sit at 56, 74 and 92 and the button at 110.
     */
    private void drawContactInfo(Graphics g)
    {
    g.setColor(0);
    g.setFont(ChatCanvas.bodyFont);
    g.drawString("Contact Id:",4,4,Graphics.LEFT|Graphics.TOP);
    
    g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2,getWidth()-4-4 , ChatCanvas.bodyFont.getHeight()+2+2);
    g.drawString(contactId,6,4+ChatCanvas.bodyFont.getHeight()+2+1,Graphics.LEFT|Graphics.TOP);
    
    g.drawString("Service:",4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2,Graphics.LEFT|Graphics.TOP);

    // The first column shows tile 146 in every row; drawMainCursor may later draw tile 147 over
    // one of them.
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);
    
    // The second column sits at x=4+W+2 with tile width W, and the row labels sit one more column
    // over at 4+2(W+2).
    iconDrawer.drawTile(g,0,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);
    iconDrawer.drawTile(g,32,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);
    iconDrawer.drawTile(g,48,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);
    
    g.drawString("Beo Group",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2,Graphics.LEFT|Graphics.TOP);
    g.drawString("Yahoo",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2,Graphics.LEFT|Graphics.TOP);
    g.drawString("MSN",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,Graphics.LEFT|Graphics.TOP);
    
    // The button is the text width plus 6 wide and H+2 tall; drawMainCursor repeats these sizes
    // for its frame.
    drawButton(g, "Add", 4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,ChatCanvas.bodyFont.stringWidth("Add")+6,ChatCanvas.bodyFont.getHeight()+2);
    // Called last so the selection frame and the swapped tile paint over the finished form.
    drawMainCursor(g);
    }
   private void drawMainCursor(Graphics g)
   {
   // Draws at exactly the coordinates of a tile 146 in drawContactInfo, so it must run after that
   // tile is drawn.
   if(extraCount==1){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);}
   if(extraCount==2){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);}
   if(extraCount==3){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);}
   
   g.setColor(0);
   // Each frame reuses the form coordinates, so any layout change in drawContactInfo has to be
   // repeated here.
   if(cursorPosition==0){ g.drawRect(3,4+ChatCanvas.bodyFont.getHeight()+2-1,getWidth()-4-4+2 , ChatCanvas.bodyFont.getHeight()+2+2+2);}
   if(cursorPosition==1){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==2){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==3){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==4){ g.drawRect(3,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2-1,ChatCanvas.bodyFont.stringWidth("Add")+6+2,ChatCanvas.bodyFont.getHeight()+2+2);}
   
   }
    
  /**
   * Fills the right half of the screen between top=4+H and bottom=height-2H-2. Rows start under
   * the title strip and are H+2 apart. With height 200, H=14 and a 16 px title font, rows start at
   * 38 and lineLimit is 130/16 = 8.
   */
  private void drawImageList(Graphics g)
    {
    int top = 4 + bodyFont.getHeight();
    int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
    g.setColor(0x00FFFFFF);
    g.fillRect(getWidth()/2, top + 1, getWidth()/2, bottom-top-1);
    g.setColor(Colors.gray);
    g.drawRect(getWidth()/2, top + 1, getWidth()/2- 2, bottom-top-1- 2);
    g.drawRect(getWidth()/2 + 1, top + 1+1, (getWidth()/2- 2)-1-1, 2+titleFont.getHeight());
    g.setFont(titleFont);
    g.drawString("Image List", getWidth()/2+1+2,top + 1+1, Graphics.TOP | Graphics.LEFT);

            int y = top + (2 + ChatCanvas.titleFont.getHeight() + 2);
            lineLimit=(bottom-y)/(ChatCanvas.bodyFont.getHeight()+2);
            ChatRoom room=(ChatRoom) chatItems2.elementAt(currentIndex);
            Vector v = room.images;
            // With more images than lineLimit, a first index of 0 draws lineLimit rows; otherwise
            // the rows run from firstVisibleIndex to the end of the list. For example, 12 images
            // with the list starting at 4 gives 8 rows, 4 to 11.
            int  itemCount=(v.size()>lineLimit)?((firstVisibleIndex==0)?(lineLimit):(v.size()-firstVisibleIndex)):( (firstVisibleIndex==0)?(v.size()):(v.size()-firstVisibleIndex));
            // The highlight is a 50 blend of gray and white, placed at imageCursor rows below the
            // first row.
            g.setColor(blendColor(Colors.gray, 0x00FFFFFF, 50));
            g.drawRect(getWidth()/2+2, y+imageCursor*(bodyFont.getHeight() + 2), (getWidth()/2- 2)-1-1-2, bodyFont.getHeight());
            g.setColor(Colors.gray);
            g.setFont(bodyFont);
            for(int i = firstVisibleIndex; i<firstVisibleIndex+itemCount;i++){
                // show only the part before the "@"
                String itemText=""+v.elementAt(i);
                // Every entry's text must contain "@"; with none, indexOf gives -1 and substring
                // throws StringIndexOutOfBoundsException.
                itemText=itemText.substring(0,itemText.indexOf("@"));
			 g.drawString(itemText,getWidth()/2+1+2,y,Graphics.TOP | Graphics.LEFT);
			 y=y+ChatCanvas.bodyFont.getHeight()+2;
			
            }
}
private void drawMessageScreen(Graphics g, String outcome, String reason)
{
    // Total height of the stacked content, used to center it vertically; icons[1] only adds height
    // and is not drawn here.
    int yy = icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + icons[5].getHeight() + 2 + icons[1].getHeight() + 2+8;

    int top = (getHeight() - yy) / 2;

    g.setColor(0x00FFFFFF);
    // Clears the whole screen to white, so nothing from the previous screen shows through.
    g.fillRect(0, 0, getWidth(), getHeight());
    drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, top + 4, Graphics.LEFT | Graphics.TOP);
    g.setColor(0);
    g.setFont(bodyFont);
    g.drawString(outcome, (getWidth() - bodyFont.stringWidth(outcome)) / 2, top + 4 + icons[3].getHeight() + 2, Graphics.LEFT | Graphics.TOP);

     // yy is reused as the y of the marker row, just below the outcome text.
     yy = top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;

    // row of 8 progress markers, the current one highlighted
    for(int p = 0; p < 8; p++)
    {
	 // Each slot is the icon width plus 8 and the row of eight is centered. With width 176 and a
	 // 10 px icon, the slots are 18 wide, the margin is 16 and marker p sits at 16+18p.
	 drawSprite(g, 0, p * (icons[0].getWidth()+8 ) + (getWidth() - (icons[0].getWidth()+8) * 8) / 2, yy, Graphics.LEFT | Graphics.TOP);
    }

    // Uses the same slot formula, so sprite 5 sits over marker number progressIndex.
    drawSprite(g, 5, progressIndex * (icons[0].getWidth()+8 ) + (getWidth() - (icons[0].getWidth()+8) * 8) / 2, yy, Graphics.LEFT | Graphics.TOP);

    // The bars are drawn after the content, so they cover the screen edges; the reason text is
    // then centered in white inside the top bar.
    drawTopBar(g,0,0,getWidth(),ChatCanvas.titleFont.getHeight() +4);
    drawBottomBar(g,0,getHeight()-bodyFont.getHeight()-2-2,getWidth(),ChatCanvas.bodyFont.getHeight() +4+2);
    g.setFont(titleFont);
    g.setColor(0x00FFFFFF);

    g.drawString(reason, (getWidth() - titleFont.stringWidth(reason)) / 2, 1, Graphics.LEFT | Graphics.TOP);

    drawFooterBar(g, null, null, "Cancel");
}
  /**
   * Anchored bottom right above the footer. Its width is the longest title plus 20 for a 16 px
   * icon and its height is (T+2)*count+5. With H=14, T=16, three items, a 60 px title and a
   * 176x208 screen, it spans x 91..171 and y 133..192.
   */
  private void drawMenu(Graphics g, String title[], int menuIcons[])
    {
        menuItemCount=title.length;
        String lessi = "";
        for(int l = 0; l < title.length; l++)
        {
            String s2 = title[l];
            // Picks the title with the most characters, not the most pixels; on a tie the earlier
            // one is kept.
            if(lessi.length() < s2.length())
                lessi = s2;
        }

        int ff = bodyFont.getHeight() + 2;
        int jj = getHeight() - ff;
        int h = bodyFont.stringWidth(lessi) + 2+16+2;
        int rr = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
        int gg = getWidth() - h - 5;
        int ee = jj - rr;
        g.setColor(0);
        // A black fill offset 2 right and 1 up, drawn before the panel, shows as a shadow.
        g.fillRect(gg + 2, ee - 1, h, rr);
        g.setColor(0xd1f696);
        g.fillRect(gg, ee, h, rr);
        g.setColor(Colors.gray);
        g.drawRect(gg, ee, h, rr);
        g.setColor(Colors.gray); 
        fillTranslucentRect(g, gg + 1, ee + pendingAction * (SizedTiledImage.tileHeight() + 2) + 1, h - 2, SizedTiledImage.tileHeight() + 2 - 2);
        g.setFont(bodyFont);

        for(int l = 0; l < title.length; l++)
        {
            String s2 = title[l];

            g.setColor(0);
            // Anchor 0 is treated by MIDP as TOP|LEFT; the text is centered vertically in a T-tall
            // row.
            g.drawString(s2, gg + 1 + 3, ee + (SizedTiledImage.tileHeight() - bodyFont.getHeight()) / 2, 0);
            // -1 in menuIcons means no icon; menuIcons must be at least as long as title.
            if(menuIcons[l]!=-1){
            // Icons are treated as 16 px high: centered when rows are taller, otherwise drawn at
            // the row top.
            if(SizedTiledImage.tileHeight()>16)
                iconDrawer.drawTile(g, menuIcons[l], getWidth() - 16 - 2 - 5, ee + (SizedTiledImage.tileHeight() - 16) / 2);
            else
                iconDrawer.drawTile(g, menuIcons[l], getWidth() - 16 - 2 - 5, ee);
            }
            ee += (SizedTiledImage.tileHeight() + 2);
          
        }
    }

/**
 * Uses the same sizes as drawMenu mirrored to the left edge: the panel starts at x=2, the shadow
 * at x=4, and the icons at h-21 inside the panel's right side.
 */
private void drawLeftMenu(Graphics g, String title[], int menuIcons[])
    {
        menuItemCount=title.length;
        String lessi = "";
        for(int l = 0; l < title.length; l++)
        {
            String s2 = title[l];
            if(lessi.length() < s2.length())
                lessi = s2;
        }

        int ff = bodyFont.getHeight() + 2;
        int jj = getHeight() - ff;
        int h = bodyFont.stringWidth(lessi) + 2+16+2;
        int rr = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
        int ee = jj - rr;
        
        g.setColor(0);
        g.fillRect(2+2, ee - 1, h, rr);
        g.setColor(0xd1f696);
        g.fillRect(0+2, ee, h, rr);
        g.setColor(Colors.gray);
        g.drawRect(0+2, ee, h, rr);
         
        g.setColor(Colors.gray); 
        fillTranslucentRect(g, 1+2, ee + pendingAction * (SizedTiledImage.tileHeight() + 2) + 1, h - 2, SizedTiledImage.tileHeight() + 2 - 2);
        g.setFont(bodyFont);

        for(int l = 0; l < title.length; l++)
        {
            String s2 = title[l];

            g.setColor(0);
            g.drawString(s2, 0 + 3+2, ee + (SizedTiledImage.tileHeight() - bodyFont.getHeight()) / 2, 0);
            if(menuIcons[l]!=-1){
            if(SizedTiledImage.tileHeight()>16)
                iconDrawer.drawTile(g, menuIcons[l],h+2-16 - 2 - 5, ee + (SizedTiledImage.tileHeight() - 16) / 2);
            else
                iconDrawer.drawTile(g, menuIcons[l], h+2-16 - 2 - 5, ee);
            }
            ee += (SizedTiledImage.tileHeight() + 2);
          
        }
    }

    /**
     * Clears a 7 px strip at the right and draws a 2 px track. Above 3 lines a 10 px thumb is
     * placed with gap=(tt-headerHeight)/(lines-1). With height 208, H=14 and headerHeight 46, ten
     * lines give a gap of 15, and itemIndex2 9 puts the thumb at 181.
     */
    private void drawListScrollbar(Graphics g)
    {
     

        g.setColor(0x00FFFFFF);
        g.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        g.setColor(0);
        g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        ChatRoom chatRoom = (ChatRoom)chatItems2.elementAt(currentIndex);
        Vector v = chatRoom.lines;

        // Besides hiding the thumb for short rooms, this keeps the divisor lines-1 above zero.
        if(v.size() > 3)
        {
            int mm = headerHeight;
            int tt = getHeight() - bodyFont.getHeight() - 2  - 10;
            int hh = tt - mm;
            int gap = hh / (v.size() - 1);
            int y = mm + itemIndex2 * gap;
            g.setColor(0xf8800b);
            g.fillRect(getWidth() - 6 , y, 4, 10);
        }
    }
    
    
  /**
   * Painted back to front: main menu, scrollbar, top bar with title, footer and finally the
   * message list, which covers anything drawn before it.
   */
  private void drawChatScreen(Graphics g)
    {
    drawMainMenu(g);
    drawListScrollbar(g);
    g.setColor(Colors.gray);
    drawTopBar(g,0,0,getWidth(),ChatCanvas.titleFont.getHeight() +4);
        g.setFont(bodyFont);
        g.setColor(0x00FFFFFF);
        // title is centered with the body font and must be non-null for stringWidth.
        g.drawString(title, (getWidth() - bodyFont.stringWidth(title)) / 2, 1, Graphics.LEFT | Graphics.TOP);
  g.setFont(bodyFont);
	ChatRoom chatRoom = (ChatRoom)chatItems2.elementAt(currentIndex);
	// An owner named IRC with tag "rq" shows Write only when attribute "qt" equals "1", and a null
	// attribute would throw. Any other IRC tag gets Write/Options, and every other owner gets
	// Write and " Close".
	if (chatRoom.owner.name.equals("IRC"))
	{
		if(chatRoom.owner.tag.equals("rq"))
		{
			if(chatRoom.owner.getAttribute("qt").equals("1"))
			{
				drawFooter(g,"Write", "Close");
			}
			else
			{
				drawFooter(g,null, "Close");
			}
		}
		else
	    {
	    	    drawFooter(g,"Write", "Options");
	    }
	}
	else
	{
	    drawFooter(g,"Write", " Close");
	}               
    paintMessageList(g);
    }
    
    /**
     * Same as drawListScrollbar, but the thumb already appears at 3 lines, and the size check
     * keeps the divisor at 2 or more.
     */
    private void drawShortListScrollbar(Graphics g)
    {
        
        g.setColor(0x00FFFFFF);
        g.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        g.setColor(0);
        g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        ChatRoom chatRoom = (ChatRoom)chatItems2.elementAt(currentIndex);
        Vector v = chatRoom.lines;

        if(v.size() > 2)
        {
            int mm = headerHeight;
            int tt = getHeight() - bodyFont.getHeight() - 2  - 10;
            int hh = tt - mm;
            int gap = hh / (v.size() - 1);
            int y = mm + itemIndex2 * gap;
            g.setColor(0xf8800b);
            g.fillRect(getWidth() - 6 , y, 4, 10);
        }
    }
    
}
