/*
 * Keeps a SQLite table of path and time text pairs, in a database named after the table, through
 * one writable handle opened in the constructor. add inserts rows, and deleteRecord removes every
 * row for a path. showList reads all rows as ListInfo entries, which getDuration scans by path.
 */
package rj.software.vidjetplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class lwtDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "MyTable";
    private static final int VERSION = 1;
    private final SQLiteDatabase sql;

    lwtDatabase(Context context) {
        super(context, TABLE, null, VERSION);
        sql = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path has no unique constraint, so the same path can be stored more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "( _id INTEGER PRIMARY KEY AUTOINCREMENT , path TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    void add(String path, String time) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The null id lets AUTOINCREMENT assign it; path and time are bound as parameters, and
            // an SQL error is only logged.
            db.execSQL("INSERT INTO " + TABLE + " VALUES(null, ?, ?)", new Object[]{path, time});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    void deleteRecord(String path){
        sql.delete(TABLE,"path = ?", new String[]{path});
    }

    /**
     * Returns the length of the last row whose path matches, in cursor order, or 0 when none
     * matches; it reads the whole table on each call.
     */
    int getDuration(String path){
        ArrayList<ListInfo> lwtInfos = showList();
        int duration = 0;
        for (int i=0;i<lwtInfos.size();i++){
            if (path.equals(lwtInfos.get(i).path)){
                duration =  lwtInfos.get(i).length;
            }
        }
        return duration;
    }

    ArrayList<ListInfo> showList() {
        ArrayList<ListInfo> lwtInfos = new ArrayList<>();
        String data = "SELECT * FROM " + TABLE;
        Cursor cursor = sql.rawQuery(data, null);
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            lwtInfos.add(new ListInfo(path, time));
        }
        cursor.close();
        return lwtInfos;
    }

    /**
     * Closes the cached handle first, then the helper's own database.
     */
    @Override
    public synchronized void close() {
        if (sql != null) {
            sql.close();
            super.close();
        }
    }
}
