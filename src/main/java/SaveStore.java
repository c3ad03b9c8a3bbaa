/*
 * Persists one block of bytes in a named record store. Callers write through output, which fills
 * an in-memory buffer, and save copies that buffer into the store. load reads a record back and
 * exposes it as input for the caller to parse.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  public ByteArrayOutputStream memoryStream;
  public DataOutputStream output;
  public DataInputStream input;
  String storeName;

  public SaveStore(String name)
  {
    this.input = null;
    this.storeName = name;
    this.memoryStream = new ByteArrayOutputStream();
    this.output = new DataOutputStream(this.memoryStream);
    this.input = null;
  }

  public final void save()
  {
    RecordStore rs=null;
    try {
      byte[] data = this.memoryStream.toByteArray();
      // Opening without create fails when the store is absent, and setRecord fails when record 1
      // is absent.
      rs = RecordStore.openRecordStore(this.storeName, false);
      rs.setRecord(1, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      // the store or its first record does not exist yet
      try {
        // The store is already open if only setRecord failed, so it is closed before being
        // reopened with create enabled; errors here are dropped.
        if (rs != null) {
          rs.closeRecordStore();
        }
        byte[] data = this.memoryStream.toByteArray();
        rs = RecordStore.openRecordStore(this.storeName, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    finally
    {
      try
      {
        // Both streams are closed after every attempt, so all data must be written before save is
        // called.
        this.output.close();
        this.memoryStream.close();
      } catch (Exception e) {
      }
    }
  }

  public final boolean load()
  {
    this.input = null;
    RecordStore rs=null;
    try {
      rs = RecordStore.openRecordStore(this.storeName, false);
      // Takes whichever record the enumeration yields first; an empty store makes nextRecord
      // throw, so load returns false.
      RecordEnumeration enu = rs.enumerateRecords(null, null, false);byte[] data = enu.nextRecord();
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      this.input = new DataInputStream(input);
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }
    return true;
  }
}
