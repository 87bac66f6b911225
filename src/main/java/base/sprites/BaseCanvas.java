package base.sprites;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/** The full-screen canvas under the game: screen size, frames, sound and vibration. */
public abstract class BaseCanvas extends Canvas{
  public static int screenWidth,screenHeight;
  /** The STAGE value of /cfg.d. */
  public static int screenType;
  /** SOUND_PRIORITY: 1 lets a new sound cut off one still playing, 0 lets that one finish. */
  private static int soundPriority=1;
  private Player sound;

  protected BaseCanvas(){
    setFullScreenMode(true);
    screenWidth=getWidth();
    screenHeight=getHeight();
  }

  public void paint(Graphics g){ drawFrame(g); }

  public abstract void drawFrame(Graphics g);

  public void vibrate(MIDlet midlet){ Display.getDisplay(midlet).vibrate(200); }

  /** Reads key from /cfg.d and keeps it for playSound. */
  public void loadSetting(String key){
    try{
      soundPriority=new ConfigFile("/cfg.d",false).getInt(key,soundPriority);
    }catch(Exception e){}
  }

  /** Plays sound id (0 the menu tune, 1 to 5 the board's events), or stops the one playing. */
  public void playSound(int id, boolean on){
    try{
      if(sound!=null){
        if(on && soundPriority==0 && sound.getState()==Player.STARTED) return;
        sound.close();
        sound=null;
      }
      if(!on) return;
      sound=Manager.createPlayer(getClass().getResourceAsStream("/snd/"+id+".wav"),"audio/x-wav");
      sound.start();
    }catch(Exception e){
      // no sound device: the game goes on without sound
    }
  }
}
