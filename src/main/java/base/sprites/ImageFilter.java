package base.sprites;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Turns images for rotated play. */
public class ImageFilter{
  /** The image turned 90 degrees clockwise, as rebuildLayout turns its frames. */
  public Image apply(Image img){
    return Image.createImage(img,0,0,img.getWidth(),img.getHeight(),Sprite.TRANS_ROT90);
  }
}
