/*
 * Keeps five integer settings in a record store and copies them to and from the public fields. The
 * constructor loads them at once. saveSettings writes new values but leaves the fields as they
 * were, so a caller must set them itself or call loadSettings again. Each load or save opens the
 * store and closes it in a finally block.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ConfigStore {

   public RecordStore store = null;
   public int connection = 1;
   public int sound = 0;
   public int vibrate = 0;
   public int idleTime = 0;
   public String storeName = "Config";
   public int autoLogin = 0;

   public ConfigStore() {
   // Loads the stored settings, if any.
   loadSettings();
   }

   /**
    * Returns 1 when the first record was read and 0 when the store cannot be opened, has no
    * records or the read fails; ints read before a failure stay set.
    */
   public final int loadSettings() {
   int count = 0;

   try {
   if (!openStore()) {
   return 0;
   } else {
   this.store.enumerateRecords(null, null, false);
   if (this.store.getNumRecords() == 0) {
   return count;
   } else {

   ByteArrayInputStream bais = new ByteArrayInputStream(this.store.getRecord(1));
   DataInputStream dis = new DataInputStream(bais);

   // This order must match the write order in saveSettings, because the record is five bare ints
   // with no tags.
   this.connection = dis.readInt();
   this.sound = dis.readInt();
   this.vibrate = dis.readInt();
   this.idleTime = dis.readInt();
   this.autoLogin = dis.readInt();

   dis.close();

   ++count;
   return count;
   }
   }
   } catch (Exception e) {
   System.out.println("err: getRecords" + e.toString());
   return count;
   } finally {
   this.closeStore();
   }
   }

   public final void saveSettings(int connection, int sound, int vibrate, int idleTime, int autoLogin) {
   try {
   this.openStore();

   try {
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   DataOutputStream dos = new DataOutputStream(baos);
   dos.writeInt(connection);
   dos.writeInt(sound);
   dos.writeInt(vibrate);
   dos.writeInt(idleTime);
   dos.writeInt(autoLogin);
   dos.close();

   byte[] data = baos.toByteArray();
   // Record IDs in a record store start at 1, so the settings are kept in record 1 and overwritten
   // once it exists.
   if (this.store.getNumRecords() > 0) {
   this.store.setRecord(1, data, 0, data.length);
   } else {
   this.store.addRecord(data, 0, data.length);
   }
   } catch (ArrayIndexOutOfBoundsException e) {
   System.out.println("alert: insert finish");
   return;
   }
   } catch (Exception e) {
   System.out.println("Problem in adding Record." + e.toString());
   return;
   } finally {
   this.closeStore();
   }
   }

   private boolean openStore() {

   try {
   this.store = RecordStore.openRecordStore(this.storeName, true);
   return true;
   } catch (RecordStoreNotOpenException e) {
   return false;
   } catch (InvalidRecordIDException e) {
   return false;
   } catch (RecordStoreException e) {
   return false;
   }
   }

   private void closeStore() {

   try {
   this.store.closeRecordStore();
   } catch (Throwable e) {
   System.out.println(e.toString());
   }
   }
}
