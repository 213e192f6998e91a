/*
 * Saves and loads single byte-array records in a named RMS record store, opening the store for
 * each call and closing it before returning.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private RecordStore store;

    public String storeName;

    public RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    public final boolean saveRecord(int recordId, byte[] data) {
    	boolean saved = false;
    	 try {
    		 store = RecordStore.openRecordStore(storeName, true);
         } catch (RecordStoreException e) {
         }
    	 if (store == null) {
    		 return false;
    	 }
    	 
    	 try {
    		 // An id past the current record count appends instead; e.g. with 2 records,
    		 // saveRecord(5, d) adds record 3, while saveRecord(2, d) overwrites record 2.
    		 if(store.getNumRecords() < recordId) {
    			 store.addRecord(data, 0, data.length);
    		 } else {
    			 store.setRecord(recordId, data, 0, data.length);
    		 }
    		 saved = true;
    	 } catch (RecordStoreException e) {
    		 saved = false; 
    	 }
    	 
    	 try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
         return saved;
    }

    public final byte[] loadRecord(int recordId) {
    	boolean found = false;
    	try {
    		 // false here means a missing store is not created, so loading from a never-saved name
    		 // yields null.
    		 store = RecordStore.openRecordStore(storeName, false);
         } catch (RecordStoreException e) {
         }
    	 if (store == null) {
    		 System.out.println("\u00fb\ufffd\ufffd\ufffd\ufffd\u04e6\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd");
    		 return null;
    	 }
    	 
		byte[] result = null;
		try {
		
				// Ids 1 through getNumRecords() are scanned; a recordId of 0, a negative one or
				// one past the count returns null.
				for (int i = 1; i <= store.getNumRecords(); i++) {
					if (i == recordId) {
						result = store.getRecord(i);
						found = true;
					}
					
				}
		} catch (RecordStoreException e) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		if (found) {
			return result;
		} else {
			return null;
		}

    }
}
