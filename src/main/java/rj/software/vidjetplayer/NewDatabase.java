/*
 * Keeps a SQLite table of file paths in a database file named like the table. The constructor
 * opens a writable connection held in sql, which deleteRecord, showNewList and close use, while
 * add asks the helper for the writable database again.
 */
package rj.software.vidjetplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NewDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "NewTable";

    // table name
    private static final String TABLE_NAME = "NewTable";
    private final SQLiteDatabase sql;
    private static final int DATABASE_VERSION = 1;

    NewDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        sql = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( _id INTEGER PRIMARY KEY AUTOINCREMENT , path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    void add(String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // The null id lets AUTOINCREMENT assign it. Nothing prevents storing the same path
            // twice, and a failed insert is only logged.
            db.execSQL("INSERT INTO "+TABLE_NAME+" VALUES(null, ?)", new Object[] {path});
        }catch(SQLException e) {
            e.printStackTrace();
        }
    }

    void deleteRecord(String path) {
        // Removes every row whose path equals the argument exactly.
        sql.delete(TABLE_NAME, "path = ?", new String[] {path});
    }

    ArrayList<String> showNewList() {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = sql.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        // Without ORDER BY, the paths come back in whatever order SQLite returns them.
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("path")));
        }
        cursor.close();
        return list;
    }

    @Override
    public synchronized void close() {
        // The held connection is closed before the helper itself.
        if (sql != null) {
            sql.close();
            super.close();
        }
    }
}
