package base.sprites;

import base.GameCanvas;
import base.GameConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen{
  /**
   * Static, so loading any MenuScreen replaces the bytes that every instance reads.
   */
  private static byte[] data; //data file info
  private static byte[] scratch;
  private int cursor;
  private int spare;
  public Image[] images; //menu sprite sheet
  public static byte mode=GameCanvas.STATE_LOAD; //menu or gameplay resources
  public int[][] offsets=new int[7][]; //start points for frames, frame groups, etc.
  public int[] slotValues=new int[100];
  public int currentScreen=-1;
  public boolean firstFrame=true; //used to determine if slot has changed and timers need reloading
  public int[] timers=new int[10]; //menu transition timers
  public static int limitX,limitY; //interior max/min x,y
  public static int counter;
  public static byte[] saved;
  public int cropSize=-1;
  public int[] ids;


//- -----------------------------------------------------------------------------------------------------
  /** Constructor.  Loads in the resource file for the sprite's menu or object.
      @param filename Name of the resource file, eg. "main_menu" */
  public MenuScreen(String filename){
    load(filename);
  }

  //data structure format
  // mode (byte)
  // number of images, then one image id (byte) per image
  // 7 offset tables: count (byte), then offsets (short)
  // for game resources: limits read at the start of table 5

  /** Loads in a data file.  Sets the mode, loads the images and reads the
      offsets for the frames, groups, boxes and screen maps.
      @param filename Name of the resource file, eg. "main_menu" */
  public void load(String filename){
    // Old images and data are released before the 10000-byte buffer is allocated.
    images=null;
    data=null;
    System.gc();
    // Stays false until gameplay resources and limits are loaded.
    GameCanvas.running=false;
    data=readResource(filename);
    ImageFilter filter=new ImageFilter();
    cursor=0; spare=0;
    //- -----------------------------------------------------------------------------------------------------
    mode=(byte)readByte();
    //Load all images
    images=new Image[readByte()];
    this.ids=new int[images.length];
    for(int i=0; i<images.length; i++){
      try{
        ids[i]=readByte();
        // Image ids map to letter names: id 0 is /img/a.png, id 2 is /img/c.png.
        String path="/img/"+(char)('a'+ids[i])+".png";
        // Menu mode loads no images; drawFrame skips null entries.
        if(mode!=GameCanvas.STATE_MENU){
          images[i]=Image.createImage(path);
          if(GameCanvas.settings[2]==1) images[i]=filter.apply(images[i]);
        }
      }catch(Exception e){}
    }
    //Read in offsets used for menu resources (frames, groups, boxes, then screen maps by id)
    for(int i=0; i<offsets.length; i++){
      offsets[i]=new int[readByte()];
      for(int i1=0; i1<offsets[i].length; i1++)
        offsets[i][i1]=readShort();
    }
    //Game resources only, read in the limits
    if(mode==GameCanvas.STATE_GAME){
      // Limits sit at the start of table 5; they swap when rotated.
      cursor=offsets[5][0];
      if(GameCanvas.settings[2]==0){
        limitX=readShort();
        limitY=readShort();
      }else{
        limitY=readShort();
        limitX=readShort();
      }
      GameCanvas.running=true;
    }
    //Reset slot values
    for(int i=0; i<slotValues.length; i++) slotValues[i]=0;
    //Rebuild layout when rotation is enabled
    if(GameCanvas.rotateEnabled==1 && GameCanvas.settings[2]==1 && mode!=GameCanvas.STATE_MENU)
      rebuildLayout();
  }

  private byte[] readResource(String filename){
    // A missing resource leaves the buffer zeroed
    byte[] ret=new byte[10000];
    InputStream is=null;
    try{
      is=getClass().getResourceAsStream("/"+filename);
      // A stream may give fewer bytes than asked for, so read until it ends or the buffer is full
      for(int n=0, got; n<ret.length && (got=is.read(ret,n,ret.length-n))>0; n+=got);
    }catch(Exception e){
    }finally{
      try{
        if(is!=null) is.close();
      }catch(IOException e){}
    }
    return ret;
  }
  
  /**
   * Unsigned, 0..255.
   */
  private int readByte(){ return data[cursor++] & 0xFF; }
  /**
   * Big-endian unsigned: bytes 1 and 44 give 300.
   */
  private int readShort(){ return (readByte()<<8) + readByte(); }
//- -----------------------------------------------------------------------------------------------------
  /** Draws a particular frame from the frame dictionary onto the surface. */
  public void drawFrame(Graphics g, int grp, int index, int x, int y){
    // The cursor is saved and restored so a caller in the middle of the stream, such as drawGroup,
    // can keep reading.
    int offset=cursor;
    // Frame entries are 9 bytes: an image index byte, then x, y, width and height shorts. Index 2
    // starts 18 bytes in.
    cursor=offsets[0][grp]+index*9;
    readByte();
    int frameX=readShort(), frameY=readShort(),
    width=readShort(), height=readShort();
    // A positive cropSize cuts the width, or the height when rotated, to that many pixels.
    if(this.cropSize>0)
      if(GameCanvas.settings[2]==0) width=this.cropSize;
      else height=this.cropSize;
    g.setClip(x,y,width,height);
    if(images[grp]!=null)
      g.drawImage(images[grp],x-frameX,y-frameY,Graphics.TOP|Graphics.LEFT);
    cursor=offset;
  }
  
  /** Draws a group of frames by its index.  The index of the surface is added to
      the frame coordinates. */
  public void drawGroup(Graphics g, int index, int x, int y){
    int offset=cursor;
    cursor=offsets[1][index];
    int num_frames=readByte();
    for(int i=0; i<num_frames; i++){
      int grp=readByte(), frame=readByte();
      int frameX=readShort()+x, frameY=readShort()+y;
      // Each placement's first byte is used as the image and frame-table row.
      drawFrame(g,grp,frame,frameX,frameY);
    }
    cursor=offset;
  }
  
//- -----------------------------------------------------------------------------------------------------
  /** Draws the current frame set of an item.
      @return The next counter value. */
  public int drawItem(Graphics g, int index, int ctr, int x, int y){
    return drawItemHighlight(g,index,ctr,x,y,-1);
  }
  public int drawItemHighlight(Graphics g, int index, int ctr, int x, int y,
                                     int color){
    if(color!=-1){
      int w=107, h=26;
      if(index==24) h=72;
      if(GameConfig.mode>=2){ w=149; h=46;
        if(index==24) h=92;
      }
      if(GameCanvas.settings[2]==1){ int s=w; w=h; h=s; }
      // Centres the box with a 6 px margin: width 240 and w 107 give x 63.
      x=(BaseCanvas.screenWidth-w-6)>>1;
      y=(BaseCanvas.screenHeight-h-6)>>1;
      // drawFrame leaves the clip narrowed, so it is reset before free drawing.
      g.setClip(0,0,352,416);
      g.setColor(color); g.fillRoundRect(x+3,y+3,w,h,7,7);
    }
    //get start index and number
    int offset=cursor;
    cursor=offsets[2][index];
    int num_frames=readByte();
    // Out-of-range counters wrap to the first step.
    if(ctr>=num_frames) ctr=0;
    int group_number=data[cursor+1+(ctr<<1)+1];
    // Item table layout: a count byte, a second header byte, then one (start, count) byte pair per
    // animation step, then 6-byte placements. With 3 steps and a start of 4 this lands at
    // base+2+6+24 = base+32.
    cursor=offsets[2][index]+2+(num_frames<<1)+(data[cursor+1+(ctr<<1)]&0xFF)*6;
    // One-shot override: the next call draws GameCanvas.lives placements instead of the table
    // count.
    if(forceAll){ group_number=GameCanvas.lives; forceAll=false; }
    for(int i=0; i<group_number; i++){
      int grp=readByte(), frame=readByte();
      int frameX=readShort()+x, frameY=readShort()+y;
      // In collecting mode positions are recorded, not drawn; origins has 40 rows, so the item may
      // hold at most 40 placements.
      if(collecting){
        origins[i][0]=frameX;
        origins[i][1]=frameY;
      }else drawFrame(g,grp,frame,frameX,frameY);
    }
    // Highlight calls return the box's top y rather than a counter.
    if(color!=-1) return y;
    //restore cursor and advance the counter
    cursor=offset;
    num_frames--;
    // Steps cycle, for example 0, 1, 2, 0 for three steps.
    if(num_frames>ctr) ctr++;
    else ctr=0;
    return ctr;
  }
  private boolean collecting=false;
  private int[][] origins=null;
  private boolean forceAll=false;
//- -----------------------------------------------------------------------------------------------------
  /** Draws a particular menu screen by id, along with its sprites.
      @param screen Screen map id to draw. */
  public void drawScreen(Graphics g, int screen){
    // draw menu slots
    int offset=cursor;
    cursor=offsets[4][screen];
    // Flips once per call, so blinking elements show every other frame.
    toggle=!toggle;
    int num=readByte();
    for(int i=0; i<num; i++){
      int[] entry=readEntry();
      drawGroup(g,entry[0],entry[1],entry[2]);
    }
    // draw menu items
    int num2=readByte();
    // A new screen restarts its animation counters and reloads its timers.
    if(currentScreen!=screen){
      for(int i=0; i<slotValues.length; i++) slotValues[i]=0; 
      currentScreen=screen;
      firstFrame=true;
    }
    for(int i=0; i<num2; i++){
      int[] entry=readEntry();
      if(screen==26)
      {
        // record frame origins
        if(origins==null && i==0){
          // Origins are collected once, on the first draw of screen 26, and kept for the object's
          // life.
          origins=new int[40][2];
          collecting=true;
          drawItem(g,entry[0],0,entry[1],entry[2]);
          collecting=false;
        }
        // draw the item at each recorded origin
        if(i==1)
        for(int i1=0; i1<40; i1++){
          int step=2;
          // Every tenth marker and the last one use step 3; markers past progress drop by 2. With
          // progress 5, marker 9 uses step 1.
          if((i1+1)%10==0 && i1!=0 ||
             i1==40-1) step=3;
          if(i1>GameCanvas.progress) step-=2;
          // The marker at the current progress blinks.
          if(i1==GameCanvas.progress && toggle ||
            i1!=GameCanvas.progress)
            drawItem(g,entry[0],step,origins[i1][0],origins[i1][1]);
          if(i1==GameCanvas.progress){
            coordx=origins[i1][0];
            coordy=origins[i1][1];
          }
        }
        if(i==2){
          forceAll=true;
          slotValues[i]=drawItem(g,entry[0],slotValues[i],entry[1],entry[2]);
        }
        g.setClip(0,0,352,416);
        drawWrappedText(g,GameCanvas.texts[48]+(GameCanvas.savedScore+GameCanvas.score),
                        0,BaseCanvas.screenWidth-4,3,24,240-2*32,20);
      }else
      if(i>0 && screen>=9 && screen<=12){
        // Item i shows setting i-1 inverted, so the settings are expected to be 0 or 1.
        int value=1-GameCanvas.settings[i-1];
        drawItem(g,entry[0],value,entry[1],entry[2]);
      }else
        slotValues[i]=drawItem(g,entry[0],slotValues[i],entry[1],entry[2]);
    }

    // draw text items
    boolean flip=true;
    int num3=readByte();
    for(int i=0; i<num3; i++){
      int group=readByte();
      int str=readByte();
      int x=readShort();
      int y=readShort();
      int pos=readByte();
      int dir=readByte();
      int w=readByte(); int h=readByte();
      g.setClip(0,0,352,416);
      // dir 0-2 measure from the top and 3-5 from the bottom; 1 and 4 offset from the centre, 2
      // and 5 from the right edge. Width 240, x 10, dir 2 gives 230.
      if(dir>=3) y=BaseCanvas.screenHeight-y;
      if(dir==1 || dir==4) x+=BaseCanvas.screenWidth>>1;
      if(dir==2 || dir==5) x=BaseCanvas.screenWidth-x;
      boolean previous=flip;
      boolean throbbing=screen==22 || screen==23 ||
                        screen==24 || screen==25;
      // Only the first text on screens 22-25 and 27 blinks.
      if(flip && (throbbing || screen==27) && (i==0))
        flip=toggle;
      if(throbbing){
        g.setColor(0xffffff);
        if(GameConfig.mode<2){ g.fillRect(x-30,y-10,59,12); drawOutline(g,x-30,y-10,59,12); }
        else{ g.fillRect(x-50,y-15,99,18); drawOutline(g,x-50,y-15,99,18); }
      }
      if(flip) drawWrappedText(g,GameCanvas.texts[str],0,x,y,pos,w,h);
      flip=previous;
    }

    //if enter name screen, draw selectable boxes and cursor
    if(screen==28){
      // draw keyboard
      g.setClip(0,0,352,416);
      int y=80; if(GameCanvas.compact==1) y=72-17;
      drawKeyboard(g,y,GameCanvas.letterIndex);
    }

    // draw score list if screen is View High Scores
    if(screen==21) drawScoreList(g);

    // Timer bytes follow the text records, so this read must stay after the text loop; they are
    // read only on the first frame of a screen.
    if(firstFrame){
      for(int i=0; i<10; i++) timers[i]=readByte();
      firstFrame=false;
    }
    
    // A value of 255 in timers[8] means no automatic switch; otherwise timers[9] counts down once
    // per call and the screen switches to timers[8] when it reaches zero.
    if(timers[8]!=255 && --timers[9]<=0)
      GameCanvas.screenId=timers[8];
    
    //Restore cursor to previous location
    cursor=offset;
  }
  private int[] readEntry(){
    int[] ret=new int[3];
    ret[0]=readByte();
    int dir=readByte(); int y=readShort(); ret[1]=readShort(); ret[2]=readShort();
    // dir 1 anchors to the bottom: height 320, y 20 and ret[2] 50 give 250.
    if(dir==1) ret[2]=BaseCanvas.screenHeight-y-ret[2];
    return ret;
  }
  public int drawWrappedText(Graphics g, String str, int font,
	                                int x, int y, int pos, int width, int inc){
    // Draws a possibly wrapped string onto the canvas
    // The string takes the coordinates of a single-line string rendered at 
    // the given position, pos
    
    int stringWidth=width;
    int maxw=GameCanvas.frames[font].stringWidth(str);
    //If line fits on single line or no spaces found
    if(maxw<stringWidth || str.indexOf(" ",0)==-1){
      GameCanvas.frames[font].draw(g,str,x,y,pos);
      return 1;
    }
    // word wrap
    int index;
    int newLines=0; int yChange=0;
    int start=0;
    boolean last=false;
    while(true){
      int lineStart=start;
      index=str.indexOf(" ",start);
      if(index==-1){ index=str.length(); last=true; newLines++; }
      String word=str.substring(0,index);
      // A first word wider than the line has no line before it to break at, so it stays on its own
      if(GameCanvas.frames[font].stringWidth(word)>stringWidth && lineStart>0){
        GameCanvas.frames[font].draw(g,str.substring(0,lineStart-1),x,y+yChange,pos);
        //Adjust string
        str=str.substring(lineStart,str.length());
        //Set next offset
        yChange+=inc+GameCanvas.frames[font].height()*((GameCanvas.settings[2]!=0 && mode!=GameCanvas.STATE_MENU)?-1:1);
        newLines++;
        //Restart the search from the beginning of the shortened string
        index=-1;
      }else if(last==true){
        GameCanvas.frames[font].draw(g,str.substring(0,index),x,y+yChange,pos);
        if(str.substring(0,index).indexOf(" ")==-1) newLines--;
        return newLines;
      }
      start=index+1;
    }
  }
  
//- -----------------------------------------------------------------------------------------------------
  private boolean toggle=true;
  private int coordx=0;
  private int coordy=0;
//- -----------------------------------------------------------------------------------------------------
  public void drawGroupAt(Graphics g, int grp, int x, int y){
    drawGroup(g,grp,x,y);
  }
  
//- -----------------------------------------------------------------------------------------------------
  // reads the four values of a frame entry
  public int[] readFrameInfo(int grp, int index){
    int offset=cursor;
    cursor=offsets[0][grp]+index*9+1;
    int[] ret=new int[4];
    for(int i=0; i<ret.length; i++) ret[i]=readShort();
    cursor=offset;
    return ret;
  }
  
//- -----------------------------------------------------------------------------------------------------
//- -----------------------------------------------------------------------------------------------------
  // Rewrites the frame, group and box coordinates of the loaded data for the rotated mode
  public void rebuildLayout(){
    int[] oldVals=new int[4];
    int[] newVals=new int[4];
    int index;
    // 1. loop through frames resource and build new rect/pivot values from data
    int endOffset=offsets[0].length;
    int nextOffset=offsets[1][0]; int start=offsets[0][0];
    // The frame count is the gap between the frame table and the first group, 9 bytes per frame,
    // so the frames must be stored back to back just before the groups.
    int numToRead=(nextOffset-start)/9;
    for(int i=0; i<numToRead; i++){
      cursor=offsets[0][0]+i*9;
      index=readByte();
      for(int i1=0; i1<4; i1++) oldVals[i1]=readShort();
      // determine image width
      int w=100; //dummy val
      if(images[index]!=null) w=images[index].getWidth();
      // Rotates a frame inside its image: new x = width-(y+h), new y = x, and width and height
      // swap. With image width 200, (10,20,30,40) becomes (140,10,40,30).
      newVals[0]=w-(oldVals[1]+oldVals[3]);
      newVals[1]=oldVals[0];
      newVals[2]=oldVals[3];
      newVals[3]=oldVals[2];
      // convert back to stream and overwrite data
      cursor=offsets[0][0]+i*9;
      writeByte((byte)index);
      for(int i1=0; i1<4; i1++)
        writeShort(newVals[i1]);
    }
    
    // 2. loop through frame groups resource and build new group values from data
    // errors here are only logged
    try{
      cursor=offsets[1][0];
      // Groups are read one after another from the first group's start, so they must be
      // contiguous.
      int endOffset1=offsets[1].length;
      for(int i=0; i<endOffset1; i++){
        int num=readByte();
        for(int i1=0; i1<num; i1++){
          int grp=readByte();
          int frame=readByte();
          int eop=cursor;
          int frameX=readShort();
          int frameY=readShort();
          // Step 2 must run after step 1, because these values come from the frames that were
          // already rotated.
          int[] vals=readFrameInfo(grp,frame);
          newVals[2]=limitX-(frameY+vals[2]);
          newVals[3]=frameX;
          int eow=cursor;
          // Rewind to overwrite the two shorts just read, then resume after them.
          cursor=eop;
          writeShort(newVals[2]);
          writeShort(newVals[3]);
          cursor=eow;
        }
      }
    }catch(Exception e){ e.printStackTrace(); }
    
    // 3. loop through frame boxes resource and build new left values from data
    int itemCount=offsets[2].length;
    for(int i=0; i<itemCount; i++){
      cursor=offsets[2][i];
      int steps=readByte();
      int itemSize=readByte();
      // This points at the last (start, count) pair; its sum is the total placement count. After
      // the two reads the cursor sits on the first placement. A last pair (8,4) gives 12
      // placements.
      cursor=offsets[2][i]+(steps<<1);
      int placements=readByte()+readByte();
      for(int i1=0; i1<placements; i1++){
        int grp=readByte(); int frame=readByte();
        int eop=cursor; int frameX=readShort(); int frameY=readShort();
        int[] vals=readFrameInfo(grp,frame);
        newVals[2]=itemSize-(frameY+vals[2]);
        newVals[3]=frameX;
        int eow=cursor; cursor=eop;
        writeShort(newVals[2]);
        writeShort(newVals[3]);
        cursor=eow;
      }
    }
  }
  
  private void writeByte(byte val){ data[cursor++]=val; }
  private void writeShort(int val){
    // For values 0..65535 this is the inverse of readShort: 300 writes 1 then 44.
    writeByte((byte)((val)/256));
    writeByte((byte)((val)%256));
  }
  
  public byte[] readSprite(int frame){
    // Sprite records are a fixed 67 bytes: 3 header bytes, then rows*cols cells, which is 8x8+3.
    cursor=offsets[1][0]+frame*67;
    int num=readByte();
    int cols=readByte();
    int rows=readByte();
    byte[] ret=new byte[rows*cols+3];
    int i=0;
    ret[i++]=(byte)num;
    ret[i++]=(byte)cols;
    ret[i++]=(byte)rows;
    for(int r=3; r<ret.length; r++)
      ret[r]=(byte)readByte();
    return ret;
  }
  
//- -----------------------------------------------------------------------------------------------------

  private void drawOutline(Graphics g, int x, int y, int w, int h){
    g.setClip(0,0,352,416);
    g.setColor(0x000000);
    g.drawRect(x,y,w,h);
  }

//- -----------------------------------------------------------------------------------------------------
  private void drawKeyboard(Graphics g, int y, int index){
    //enter input name
    int x=9;
    int yOffset=14;
    int boxWidth=24;
    if(GameConfig.mode>=2){ x=15; yOffset=20; boxWidth=35; y+=30; }
    // Centres 12 columns of spacing x; letters A-Z fill two rows of 13, and indexes 26 and 27 are
    // DEL and SAVE.
    int boxLeft=(BaseCanvas.screenWidth-12*x)>>1;
    int fontHeight=GameCanvas.frames[0].height();
    //Draw the alpha characters
    int c=0;
    String str;
    int ch=65;
    //  The cursor will be drawn as a box over a character
    int strWidth;
    for(int r=0; r<2; r++){
      for(int i=0; i<13; i++,c++){
        str=new String(new byte[]{(byte)ch++});
        strWidth=GameCanvas.frames[0].stringWidth(str);
        if(c==index) drawOutline(g,i*x+boxLeft-(strWidth>>1)-2,r*yOffset+y,strWidth+2,fontHeight);
        drawWrappedText(g,str,0,i*x+boxLeft,r*yOffset+y,Graphics.TOP|Graphics.HCENTER,240-2*32,20);
      }
    }
    //Draw control characters
    drawWrappedText(g,"DEL",0,boxLeft+10,2*yOffset+y,Graphics.TOP|Graphics.HCENTER,240-2*32,20);
    drawWrappedText(g,"SAVE",0,boxLeft+boxWidth+10,2*yOffset+y,Graphics.TOP|Graphics.HCENTER,240-2*32,20);
    if(index==26){ strWidth=GameCanvas.frames[0].stringWidth("DEL");
      drawOutline(g,boxLeft-2-(strWidth>>1)+10,2*yOffset+y-1,strWidth+1,fontHeight);
    }
    if(index==27){ strWidth=GameCanvas.frames[0].stringWidth("SAVE");
      drawOutline(g,boxLeft+boxWidth-2-(strWidth>>1)+10,2*yOffset+y-1,strWidth+1,fontHeight);
    }
    //Draw the input box
    g.setColor(0xffffff);
    int inputWidth=x<<3;
    int inputLeft=(BaseCanvas.screenWidth-inputWidth)>>1;
    g.fillRect(inputLeft,y-yOffset-10,inputWidth,fontHeight+2);
    drawOutline(g,inputLeft,y-yOffset-10,inputWidth,fontHeight+2);
    //Draw the input text
    if(GameCanvas.nameInput!=null)
      drawWrappedText(g,GameCanvas.nameInput,0,BaseCanvas.screenWidth>>1,y-yOffset+2-10,Graphics.TOP|Graphics.HCENTER,240-2*32,20);
  }
  private int[] rowHeights={10,12,20,15};
  private void drawScoreList(Graphics g){
    // Draw the entire list on the canvas
    for(int index=0; index<GameCanvas.names.length; index++){
      boolean throb=true;
      // The selected row is skipped on alternate frames so it blinks.
      if(toggle && GameCanvas.selectedSlot==index) throb=false;
      // rowHeights is indexed by GameConfig.mode, so the level must be 0..3; centring assumes 8 rows.
      int y=(BaseCanvas.screenHeight-(8*rowHeights[GameConfig.mode]))>>1;
      if(GameCanvas.compact==1) y=0;
      if(throb)
      if(GameConfig.mode>=2){
        drawWrappedText(g,(index+1)+".",0,20,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.LEFT,240-2*32,20);
        drawWrappedText(g,GameCanvas.names[index],0,40,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.LEFT,240-2*32,20);
        drawWrappedText(g,String.valueOf(GameCanvas.scores[index]),0,BaseCanvas.screenWidth-20,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.RIGHT,240-2*32,20);
      }else{
        drawWrappedText(g,(index+1)+".",0,2,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.LEFT,240-2*32,20);
        drawWrappedText(g,GameCanvas.names[index],0,15,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.LEFT,240-2*32,20);
        drawWrappedText(g,String.valueOf(GameCanvas.scores[index]),0,BaseCanvas.screenWidth-5,y+index*rowHeights[GameConfig.mode],Graphics.TOP|Graphics.RIGHT,240-2*32,20);
      }
    }
  }
  public int findScoreSlot(long score){
    // return the index to insert the score or -1 if none qualify
    for(int index=0; index<GameCanvas.names.length; index++)
      if(GameCanvas.scores[index]<score) return index;
    return -1; // no slot found
  }
  public void insertScore(String name, long score){
    int index=findScoreSlot(score);
    // -1 marks no new entry.
    GameCanvas.selectedSlot=index;
    if(index==-1) return;
    // shift the lower entries down by one slot
    for(int slot=8; slot>=index; slot--){
      GameCanvas.scores[slot+1]=GameCanvas.scores[slot];
      GameCanvas.names[slot+1]=GameCanvas.names[slot];
    }
    GameCanvas.scores[index]=score;
    GameCanvas.names[index]=name;
  }
}
