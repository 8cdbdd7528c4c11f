/*
 * Persists GalleryItem records in SQLite. savePatient serializes an item and inserts it with
 * _realid equal to count. loadPatients deserializes every row into the patients list in reverse
 * cursor order. deleteAt maps a list position back to a _realid, deletes that row and renumbers
 * the rows above it. count is set only by loadPatients, so savePatient and deleteAt use the row
 * count from the last load; the remaining helpers format pregnancy codes and empty strings for
 * display.
 */
package app.measure.loin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Stores each GalleryItem as a Java-serialized blob in table "test". _realid is a dense 0-based
 * position that is renumbered after a delete.
 */
public class PatientDatabase extends SQLiteOpenHelper {
    /**
     * The same list object is cleared, refilled and returned by each loadPatients, so earlier
     * references see later reloads.
     */
    public ArrayList<GalleryItem> patients;
    /**
     * Row count from the last loadPatients, including rows that failed to deserialize; zero before
     * the first load.
     */
    public int count;
    public Context context;


    public PatientDatabase(Context context) {
        super(context, "test", null, 1);
        this.context = context;
        count = 0;
        patients = new ArrayList<>();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();  //手动设置开始事务
        db.execSQL("CREATE TABLE if not exists [test](" +
                "_id integer primary key autoincrement," +
                "_patient text," + "_realid integer" +
                ")");
        db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction();        //处理完成
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {//更新数据库
        // Any version change drops the table and every stored record before recreating it.
        String sql = "DROP TABLE IF EXISTS test";
        db.execSQL(sql);
        onCreate(db);

    }

    public ArrayList<GalleryItem> loadPatients() {
        patients.clear();
        SQLiteDatabase db = this.getReadableDatabase();

        // There is no ORDER BY, so the list follows the cursor's row order until the reverse
        // below.
        Cursor cursor = db.rawQuery("select * from test", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int colIndex = cursor.getColumnIndex("_patient");
                byte[] blob = cursor.getBlob(colIndex);
                ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                ObjectInputStream ois;
                try {
                    // A row that fails to deserialize is skipped and logged; count still takes
                    // every row, so saves and deletes keep to the stored _realid numbers.
                    ois = new ObjectInputStream(bais);
                    GalleryItem patient = (GalleryItem) ois.readObject();
                    patients.add(patient);
                    ois.close();
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.count = cursor.getCount();
            cursor.close();
        }
        Log.d("Persons-Count", Integer.toString(patients.size()));
        // After the reverse, list index 0 is the last cursor row; deleteAt undoes this with count
        // - position - 1.
        Collections.reverse(patients);
        return patients;
    }

    public long savePatient(GalleryItem patient) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(patient);
            oos.flush();
            byte[] blob = baos.toByteArray();
            oos.close();
            baos.close();
            ContentValues values = new ContentValues();
            try {
                // put的第一个参数代表字段的名称，两一个参数代表存入的值
                values.put("_patient", blob);
                // _realid takes the current count, which this method does not change.
                values.put("_realid", this.count);
                SQLiteDatabase db = getWritableDatabase();
                db.insert("test", null, values);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return this.count;
        }
        // Returns the count it used as _realid whether or not serialization or the insert
        // succeeded.
        return this.count;
    }

    public void deleteAt(int trueposition) {
        Log.d("ttt", "delete: " + this.count);
        Log.d("ttt", "delete: " + (this.count - trueposition));
        Log.d("ttt", "delete: " + trueposition);
        // Example: with count 5, position 0 (first in the reversed list) gives _realid 4 and
        // position 4 gives 0.
        int dataBaseID = this.count - trueposition - 1;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("test", "_realid=?", new String[]{Integer.toString(dataBaseID)});
// 更新所有实际id从dataBaseID到count的id
        updateRealID(dataBaseID);
    }

    /**
     * Shifts every _realid above the deleted one down by one, in ascending order so each target
     * number is already free: deleting 2 with count 5 moves 3 to 2 and 4 to 3, and the update for
     * 5 matches no row.
     */
    private void updateRealID(int dataBaseID) {
        int startID = dataBaseID;
        int endID = this.count;
        Log.d("aaaaaa", "updateRealID: " + startID); // 开始
        for (int i = startID; i < endID; i++) {
            Log.d("aaaaaa", "updateRealID: " + i);
            ContentValues values = new ContentValues();
            // put的第一个参数代表字段的名称，两一个参数代表存入的值
            values.put("_realid", i);
            SQLiteDatabase db = getWritableDatabase();
            db.update("test", values, "_realid=?", new String[]{Integer.toString(i + 1)});

        }
    }
    public final boolean isChinese(){

        Locale locale = context.getResources().getConfiguration().locale;

        String language = locale.getLanguage();

        Log.e("TAG", "isChinese: language = "+language );

        // Matches any language code ending in "zh", taken from the configuration's locale.
        return language.endsWith("zh");

    }

    public final String pregnancyLabel(int pregnancy) {
        // Codes 6, 7 and 8 map to fixed labels in Chinese or English; every other code gets the
        // same label as 8.
        switch (pregnancy) {
            case 6:
                return isChinese()?"已孕":"Pregnant";
            case 7:
                return isChinese()?"空杯":"Not pregnant";
            case 8:
                return isChinese()?"其他":"Other";
            default:
                return isChinese()?"其他":"Other";
        }
    }

    public final String orDash(String value) {

        // Null and "" both become "--"; strings of only spaces are returned unchanged.
        return value == null || value.isEmpty() ? "--" : value;
    }
}
