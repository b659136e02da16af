import javax.microedition.rms.RecordStore;

/**
 * Keeps the one saved game as the single record of a MIDP record store.
 */
public final class GameRmsStore {
  private static final String STORE_NAME = "save";

  public static void save(byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
    try {
      // The first record added to a new store gets id 1, so each later save overwrites that one
      // record in place.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  // Returns null when nothing has been saved.
  public static byte[] load() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
      try {
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // Any failure reads as nothing saved, a missing store included: opening with false never
      // creates one.
      return null;
    }
  }
}
