package base.sprites;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One of the game's two fonts: the phone's own font in the colour, face and size that the
 * folder's font.d gives. Rotated, the text is turned 90 degrees clockwise; x then runs down
 * the screen and y across.
 */
public class FrameSet{
  public boolean enabled;
  private Font font=Font.getDefaultFont();
  private int color;
  private boolean rotated;

  public void load(MIDlet midlet, String folder, boolean rotated){
    this.rotated=rotated;
    try{
      ConfigFile cfg=new ConfigFile(folder+"font.d",false);
      color=cfg.getInt("COLOR",0);
      font=Font.getFont(cfg.getInt("FACE",Font.FACE_SYSTEM),cfg.getInt("STYLE",Font.STYLE_PLAIN),
                        cfg.getInt("SIZE",Font.SIZE_SMALL));
    }catch(Exception e){}
  }

  public int stringWidth(String str){ return font.stringWidth(str); }

  public int height(){ return font.getHeight(); }

  public void draw(Graphics g, String str, int x, int y, int anchor){
    g.setFont(font);
    g.setColor(color);
    if(!rotated){
      g.drawString(str,x,y,anchor);
      return;
    }
    int w=stringWidth(str), h=height();
    if(w==0) return;
    if((anchor&Graphics.HCENTER)!=0) x-=w>>1;
    else if((anchor&Graphics.RIGHT)!=0) x-=w;
    // The text is drawn upright on a key colour, which then turns transparent.
    Image upright=Image.createImage(w,h);
    Graphics ug=upright.getGraphics();
    int key=color^0xffffff;
    ug.setColor(key);
    ug.fillRect(0,0,w,h);
    ug.setFont(font);
    ug.setColor(color);
    ug.drawString(str,0,0,Graphics.TOP|Graphics.LEFT);
    int[] rgb=new int[w*h];
    upright.getRGB(rgb,0,w,0,0,w,h);
    for(int i=0; i<rgb.length; i++)
      rgb[i]=(rgb[i]&0xffffff)==key?0:rgb[i]|0xff000000;
    Image turned=new ImageFilter().apply(Image.createRGBImage(rgb,w,h,true));
    g.drawImage(turned,y,x,Graphics.TOP|Graphics.LEFT);
  }
}
