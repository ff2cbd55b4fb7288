/*
 * Reads and writes small settings records in one RMS record store, whose name is fixed for each
 * instance. Every method uses record 1 only: it overwrites that record when the store already has
 * records and adds it otherwise. Credential and profile calls go through the static store field,
 * so openStore and closeStore act on one handle shared by all instances, and each call opens and
 * closes it itself. saveSetting and getPin use the instance's writeStore instead. Errors are
 * swallowed throughout, which leaves fields at their previous values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ProfileStore {

	/**
	 * Shared by every instance; openStore sets it and closeStore closes it.
	 */
	public static RecordStore	store		= null;
	public String								username	= "";
	public String								password	= "";
	private String							storeName	= "";
	public RecordStore writeStore=null;
	public String pin="";
	public ProfileStore(String storename) {
		storeName=storename;
	}
	final public String getUsername() {
		// An empty value triggers a load, so an empty stored password is read again on every call.
		if (username.length() == 0) {
			loadProfile();
		}
		return username;
	}

	final public String getPassword() {
		if (password.length() == 0) {
			loadProfile();
		}
		return password;
	}

	/**
	 * Returns 1 when both strings were read and 0 otherwise; the store is closed either way.
	 */
	private int loadProfile() {
		int ok = 0;
		try {
			if (openStore(false)) {
				if (store != null) {
					{
						store.enumerateRecords(null, null, false);
						// Reads only record 1, which holds the user name and then the password as
						// UTF strings.
						ByteArrayInputStream bis = new ByteArrayInputStream(
								store.getRecord(1));
						
						DataInputStream is = new DataInputStream(bis);
						username = is.readUTF();
						password = is.readUTF();
						is.close();
						ok++;
					}
				}
			}
		} catch (Throwable t) {
			//
		}
		closeStore();
		return ok;
	}

	/**
	 * open a store to save the user name and password
	 * 
	 * 
	 */
	final public void  saveCredentials(String username,String password) {
		try {
			if (openStore(true)) {
				if (store != null) {
					byte b[]=null;
					try {

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream os = new DataOutputStream(bos);
						os.writeUTF(username);
						os.writeUTF(password);
						os.close();
						b = bos.toByteArray();
						
						// Record 1 is overwritten once any record exists; an empty store gets its
						// first record from addRecord.
						if (store.getNumRecords() > 0) {
							store.setRecord(1, b, 0, b.length);
						} else {
							store.addRecord(b, 0, b.length);
						}

					} catch (ArrayIndexOutOfBoundsException e) {
						//	
					}
				}
			}
		} catch (Throwable t) {
		} finally {
			closeStore();
		}
	}

	/**
	 * Saves the profile settings.
	 * 
	 */
	final public void  saveProfile(String colorCode,String domain,String communityId,String application) {
		try {
			if (openStore(true)) {
				if (store != null) {
					byte b[]=null;
					try {

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream os = new DataOutputStream(bos);
						// The strings are written in the order colorCode, domain, communityId,
						// application, and a reader must use the same order.
						os.writeUTF(colorCode);
						os.writeUTF(domain);
						os.writeUTF(communityId);
						os.writeUTF(application);
						os.close();
						b = bos.toByteArray();
						
						if (store.getNumRecords() > 0) {
							store.setRecord(1, b, 0, b.length);
						} else {
							store.addRecord(b, 0, b.length);
						}

					} catch (ArrayIndexOutOfBoundsException e) {
						//	
					}
				}
			}
		} catch (Throwable t) {
		} finally {
			closeStore();
		}
	}

	/**
	 * On failure, store keeps its previous handle and false is returned.
	 */
	private boolean openStore(boolean create) {
		try {
			store = RecordStore.openRecordStore(storeName, create);
			return true;
		} catch (Throwable e) {
			System.out.println(e);
			return false;
		}
	}

	/**
	 * Close Record Store
	 * 
	 */

	private static void closeStore() {
		try {
			// Closes the shared handle; any error is ignored.
			store.closeRecordStore();
		} catch (Throwable t) {

		}
	}
	final public void saveSetting(String temp_session) {
		try {
			writeStore = RecordStore.openRecordStore(storeName, true );
			byte[] b = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			// A single UTF string is stored, which getPin reads back.
			os.writeUTF(temp_session);
			os.close();
			b = bos.toByteArray();
			if (writeStore.getNumRecords() > 0) {
				writeStore.setRecord(1, b, 0, b.length);
		        } else {
				writeStore.addRecord(b, 0, b.length);
			}
			writeStore.closeRecordStore();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	final public String getPin() {
		// A read failure leaves pin at its previous value.
		try {
			writeStore = RecordStore.openRecordStore(storeName, false );
			writeStore.enumerateRecords(null, null, false);
						ByteArrayInputStream bis = new ByteArrayInputStream(
								writeStore.getRecord(1));

						DataInputStream is = new DataInputStream(bis);
						pin = is.readUTF();
						is.close();	
			writeStore.closeRecordStore();
		} catch (Throwable t) {
		}
		if (pin == null) {
			return "123456" ;
		}else {
				return pin;
			}
	}
}
