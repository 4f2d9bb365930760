/*
 * Keeps game values in static fields and saves or loads one byte record in a named RMS record
 * store. To save, call openOutput, write to the returned stream, then call closeStreams, which
 * stores the buffered bytes. To load, call openInput, read, then call closeStreams. All state is
 * static, so only one reader and one writer exist at a time, and exceptions in the I/O methods are
 * swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private static int stage = 0;
    private static int activeScreen = 5;
    public static int selection = 0;
    public static int[] slots;
    public static boolean loaded;
    private static String recordName = null;
    private static ByteArrayOutputStream byteBuffer = null;
    private static DataOutputStream dataWriter = null;
    private static DataInputStream dataReader = null;
    /**
     * Eleven slots; an index outside 0 to 10 throws ArrayIndexOutOfBoundsException, as do indexes
     * outside 0 to 9 for counters and anything but 0 for stringValues.
     */
    private static int[] intValues = new int[11];

    public static void setIntValue(int index, int value) {
        intValues[index] = value;
    }

    public static int getIntValue(int index) {
        return intValues[index];
    }

    private static int[] counters = new int[10];

    public static void setCounter(int index, int value) {
        counters[index] = value;
    }

    public static int getCounter(int index) {
        return counters[index];
    }

    private static String[] stringValues = new String[1];

    public static void setStringValue(int index, String str) {
        stringValues[index] = str;
    }

    public static String getStringValue(int index) {
        return stringValues[index];
    }

    public static void setStage(int s) {
        stage = s;
    }

    public static int getStage() {
        return stage;
    }

    public static void setActiveScreen(int d) {
        activeScreen = d;
    }

    public static int getActiveScreen() {
        return activeScreen;
    }

    /**
     * Opens without creating, so a missing store or record yields null. The record is copied out
     * before the store closes, so the stream stays readable afterwards.
     */
    public static DataInputStream openInput(String filename) {
        try {
            RecordStore store = RecordStore.openRecordStore(filename, false);
            try {
                dataReader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            dataReader = null;
        }
        return dataReader;
    }

    public static DataOutputStream openOutput(String filename) {
        try {
            recordName = filename;
            byteBuffer = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(byteBuffer);
        } catch (Exception e) {
        }
        return dataWriter;
    }

    public static void closeStreams() {
        try {
            if (byteBuffer != null) {
                writeRecord();
            }
            if (dataWriter != null) {
                dataWriter.close();
                dataWriter = null;
            }
            if (dataReader != null) {
                dataReader.close();
                dataReader = null;
            }
        } catch (Exception e) {
        }
    }

    private static void writeRecord() {
        try {
            byte[] data = byteBuffer.toByteArray();
            RecordStore rs = null;
            byteBuffer.close();
            byteBuffer = null;
            rs = RecordStore.openRecordStore(recordName, true);
            // A store with records gets record 1 overwritten. An empty store gets a new record,
            // which in a newly created store receives ID 1, the ID openInput reads.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
