package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PhotoSaver
  extends Thread
{
  public String fileName;
  public byte[] data;
  private DataOutputStream output = null;
  
  public PhotoSaver(String fileName, byte[] data)
  {
    this.fileName = fileName;
    this.data     = data;
  }

  public final void run()
  {
    // Photos are saved to the Photos directory.
    if (!writeFile(fileName, data)) {
      System.out.println("Photo not saved: " + fileName);
    }
  }

  /**
   * Returns true only after every byte is written and the stream closed. Any exception is
   * printed and yields false; the stream and the file are closed either way.
   */
  private boolean writeFile(String fileName, byte[] data)
  {
      FileConnection fc = null;
      try
      {
        // An existing file is replaced.
        fc = (FileConnection) Connector.open(System.getProperty("fileconn.dir.photos") + fileName, Connector.READ_WRITE);
        if (!fc.exists()) fc.create();
        else
        {
          // Deleting and recreating leaves an empty file before the new bytes are written.
          fc.delete();
          fc.create();
        }

        output = fc.openDataOutputStream();
        output.write(data);
        output.flush();
        output.close();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try { if (output != null) output.close(); } catch (Exception e) { }
        try { if (fc != null) fc.close(); } catch (Exception e) { }
      }



    return false;
  }
}
