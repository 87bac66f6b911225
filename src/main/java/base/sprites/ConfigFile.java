package base.sprites;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A resource of one KEY=value a line. Values of a text file keep their spaces; those of a
 * settings file are trimmed.
 */
public class ConfigFile{
  private Hashtable values=new Hashtable();

  public ConfigFile(String path, boolean text) throws IOException{
    InputStream is=getClass().getResourceAsStream(path);
    if(is==null) throw new IOException(path);
    StringBuffer buf=new StringBuffer();
    byte[] chunk=new byte[512];
    for(int n; (n=is.read(chunk))>0; ) buf.append(new String(chunk,0,n,"UTF-8"));
    is.close();
    String all=buf.toString();
    for(int start=0; start<all.length(); ){
      int end=all.indexOf('\n',start);
      if(end==-1) end=all.length();
      String line=all.substring(start,end);
      if(line.endsWith("\r")) line=line.substring(0,line.length()-1);
      int eq=line.indexOf('=');
      if(eq>0){
        String value=line.substring(eq+1);
        values.put(line.substring(0,eq).trim(),text?value:value.trim());
      }
      start=end+1;
    }
  }

  /** The value of key, or def where the key is missing. */
  public int getInt(String key, int def){
    String value=(String)values.get(key);
    return value==null?def:Integer.parseInt(value.trim());
  }

  public String getString(String key){
    return (String)values.get(key);
  }
}
