import javax.microedition.rms.RecordStore;

/**
 * One purchase's paid state, kept as a one-byte record in the record store storeName. It counts
 * as paid once current reaches stored; pages is the text shown while it is asked for.
 */
public final class SaveSlot {
   String storeName;
   byte stored;
   byte id;
   String[] pages;
   byte current;

   SaveSlot(String storeName, byte stored, byte id, String[] pages) {
      this.storeName = storeName;
      this.stored = stored;
      this.id = id;
      this.pages = pages;
   }

   /**
    * Reads current from the store, 0 when there is no record.
    */
   void load() {
      this.current = 0;
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if (store.getNumRecords() > 0) {
            this.current = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[0];
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Writes current to the store and says whether that worked.
    */
   boolean persist() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         byte[] data = new byte[]{this.current};
         if (store.getNumRecords() > 0) {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, 1);
         } else {
            store.addRecord(data, 0, 1);
         }
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
