package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactDatabaseHelperTest {

    @Test
    public void clearAllTablesEmptiesTheSchemaItCreated() {
        Context context = RuntimeEnvironment.getApplication();
        ContactDatabaseHelper helper = new ContactDatabaseHelper(context, "forfone_db");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO history (number, state, log_seen, date) VALUES (?, ?, ?, ?)", new Object[]{"+4912345", 1, 0, 1L});
        helper.clearAllTables();
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM history", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }
}
