import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Simple persistent preferences store backed by a record store

public class AppPreferences
{
	// Use a dirty flag

	private String name = null;
	private Vector data = null;
	private boolean dirty = false;

	// Commit all data to the underlying record store

	public void sync()
	{
		// Already up-to-date?
		if (!dirty) return;

		// Update record store
		HyperoidMidlet.conPrint("Syncing record store " + name);
		// Sync rewrites the whole store rather than updating records in place, so every record
		// gets a new id from addRecord.
		RecordStore rs = null;
		try {
			try {
				// A failed delete, such as when the store does not exist yet, is only logged; the
				// store is still recreated below.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
				HyperoidMidlet.conPrint("Sync delete failed (" + e.toString() + ")");
			}
			rs = RecordStore.openRecordStore(name,true);
			for (int i=0; i<data.size(); i++) {
				PrefRecord prefrec = (PrefRecord)data.elementAt(i);
				byte[] bytes = prefrec.getRecord();
				prefrec.id = rs.addRecord(bytes,0,bytes.length);
				HyperoidMidlet.conPrint(prefrec.id + ": " + new String(bytes));
			}
			rs.closeRecordStore();
			HyperoidMidlet.conPrint("Done syncing record store " + name);
			// Cleared only after every record was written, so a failed sync stays dirty and is
			// retried on the next call.
			dirty = false;
		} catch (Exception e) {
			HyperoidMidlet.conPrint("Failed to sync record store (" + e.toString() + ")");
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	// Reset all preferences to factory defaults

	public void reset()
	{
		try {
			HyperoidMidlet.conPrint("Resetting record store " + name);
			RecordStore.deleteRecordStore(name);
			RecordStore rs = RecordStore.openRecordStore(name,true);
			rs.closeRecordStore();
			data.removeAllElements();
		} catch (Exception e) {
			HyperoidMidlet.conPrint("Failed to reset record store (" + e.toString() + ")");
		}
	}

	// Construct a preferences object from a record store

	public AppPreferences(String rsname)
	{
		// Only the first '=' in each record splits key from value, so keys can never contain '='
		// but values can; records with no '=' are skipped.
		name = rsname;
		data = new Vector();
		HyperoidMidlet.conPrint("Reading record store " + rsname);
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore(rsname,true);
			re = rs.enumerateRecords(null,null,false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] bytes = rs.getRecord(id);
				HyperoidMidlet.conPrint(id + "? " + new String(bytes));
				for (int i=0; i<bytes.length; i++) {
					if (bytes[i] == '=') {
						// Found a key=value pair
						PrefRecord prefrec = new PrefRecord(id,
							new String(bytes,0,i),
							new String(bytes,i+1,bytes.length-(i+1)));
						// When a key appears twice, the record read later in enumeration order
						// replaces the earlier one.
						int pos = find(prefrec.key);
						if (pos >= 0) {
							// Duplicate key!
							PrefRecord oldpr = (PrefRecord)data.elementAt(pos);
							data.setElementAt(prefrec,pos);
							HyperoidMidlet.conPrint("Duplicate key " + oldpr.id + ": " + oldpr.key + "=" + oldpr.val);
						} else {
							data.addElement(prefrec);
							HyperoidMidlet.conPrint(id + ": " + prefrec.key + "=" + prefrec.val);
						}
						break;
					}
				}
			}
			re.destroy();
			rs.closeRecordStore();
			HyperoidMidlet.conPrint("Done reading record store " + rsname);
		} catch (Exception e) {
			HyperoidMidlet.conPrint("Failed to access record store (" + e.toString() + ")");
			if (re != null) re.destroy();
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	// Private class used for key=value pairs

	private class PrefRecord
	{
		private int id;
		private String key, val;

		public PrefRecord(int i, String k, String v) { id=i; key=k; val=v; }

		/**
		 * Builds the raw record as key bytes, '=', value bytes in the default encoding; key "a"
		 * with value "bc" gives the 4 bytes "a=bc".
		 */
		public byte[] getRecord()
		{
			byte[] bytes1 = key.getBytes();
			byte[] bytes2 = val.getBytes();
			byte[] bytes = new byte[bytes1.length + 1 + bytes2.length];
			int pos = 0;
			for (int i=0; i<bytes1.length; i++) bytes[pos++] = bytes1[i];
			bytes[pos++] = '=';
			for (int i=0; i<bytes2.length; i++) bytes[pos++] = bytes2[i];
			return bytes;
		}
	}

	// Find current location of a key

	public int find(String key)
	{
		for (int i=0; i<data.size(); i++) {
			PrefRecord prefrec = (PrefRecord)data.elementAt(i);
			// Keys match case-insensitively, so "Sound" and "sound" share one entry.
			if (prefrec.key.equalsIgnoreCase(key)) return i;
		}
		return -1;
	}

	// Set current value of a key

	public void set(String key, String val)
	{
		int pos = find(key);
		PrefRecord prefrec = null;
		if (pos >= 0) {
			// Alter existing record
			prefrec = (PrefRecord)data.elementAt(pos);
			prefrec.val = val;
			HyperoidMidlet.conPrint("Set " + prefrec.id + ": " + prefrec.key + "=" + prefrec.val);
		} else {
			// Add to end of vector
			prefrec = new PrefRecord(-1,key,val);
			data.addElement(prefrec);
			HyperoidMidlet.conPrint("Set new: " + prefrec.key + "=" + prefrec.val);
		}
		dirty = true;
	}

	// Return the current value of a key
	// This sets the value if key not found.

	public String get(String key, String val)
	{
		int pos = find(key);
		PrefRecord prefrec = null;
		if (pos >= 0) {
			// Return value in vector
			prefrec = (PrefRecord)data.elementAt(pos);
			HyperoidMidlet.conPrint("Found " + prefrec.id + ": " + prefrec.key + "=" + prefrec.val);
			return prefrec.val;
		} else {
			// Add to end of vector
			set(key,val);
			return val;
		}
	}
}
