package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.peldatix.DiagnosticApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.AppStatics;

/** The rules of the backup rows: one row per Guid, and rows that failed too often are retired. */
@RunWith(RobolectricTestRunner.class)
public class BackupWriterTest {

    private BackupWriter writer;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        writer = new BackupWriter(1);
        writer.settings = ((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings;
    }

    @After
    public void tearDown() {
        writer.stop();
        AppStatics.reset();
    }

    private static BackupRecord record(String guid, String type, int tryTimes) {
        BackupRecord record = new BackupRecord();
        record.guid = guid;
        record.bizType = type;
        record.data = new byte[]{1};
        record.tryTimes = tryTimes;
        return record;
    }

    private String state(String guid) {
        Cursor cursor = writer.openHelper.getReadableDatabase().rawQuery(
                "SELECT TryTimes, BackupState FROM backup_data WHERE Guid = ?", new String[]{guid});
        assertTrue(cursor.moveToNext());
        String state = cursor.getInt(0) + "|" + cursor.getInt(1);
        cursor.close();
        return state;
    }

    @Test
    public void rowsAreKeptOncePerGuidAndRetiredAfterFiveFailedTries() throws Exception {
        // not started: no handler, nothing saved
        assertFalse(writer.saveBackup(record("A", "UNK_VIN", 6)));
        assertTrue(writer.start());
        assertTrue(writer.saveBackup(record("A", "UNK_VIN", 6)));
        assertTrue(writer.saveBackup(record("B", "DIAG_EVENTS", 6)));
        assertTrue(writer.saveBackup(record("C", "UNK_VIN", 5)));
        // a second save of a Guid keeps the first row
        assertTrue(writer.saveBackup(record("C", "UNK_VIN", 0)));
        assertEquals("5|0", state("C"));

        // a run without cloud (no session) uploads nothing but retires the rows tried too often
        writer.handler.sendEmptyMessage(4097);
        CountDownLatch done = new CountDownLatch(1);
        writer.handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("6|-2", state("A"));
        assertEquals("6|0", state("B"));
        assertEquals("5|0", state("C"));
    }
}
