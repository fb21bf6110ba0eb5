/*
 * Stand-in for LitePal's model base class (LitePal is not served): save() inserts the object's
 * fields into the table of its class, in the database that assets/litepal.xml names and maps.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;

/**
 * Each save() reopens the database through litepal.xml and creates the mapped tables, then inserts
 * each declared field's string value into the table named after the class.
 */
public class LitePalSupport {

    public boolean save() {
        try {
            SQLiteDatabase database = openDatabase();
            ContentValues values = new ContentValues();
            for (Field field : getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(this);
                values.put(field.getName(), value == null ? null : value.toString());
            }
            long id = database.insert(getClass().getSimpleName(), null, values);
            database.close();
            return id != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static SQLiteDatabase openDatabase() throws Exception {
        Context context = LitePalApplication.getContext();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(context.getAssets().open("litepal.xml"), "UTF-8");
        SQLiteDatabase database = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String value = parser.getAttributeValue(null, "value");
            if (parser.getName().equals("dbname")) {
                database = context.openOrCreateDatabase(value + ".db", Context.MODE_PRIVATE, null);
            } else if (parser.getName().equals("version")) {
                // Unlike LitePal, which upgrades its tables when this version rises, this stub
                // only records the number, so existing tables keep their columns.
                database.setVersion(Integer.parseInt(value));
            } else if (parser.getName().equals("mapping")) {
                createTable(database, Class.forName(parser.getAttributeValue(null, "class")));
            }
        }
        return database;
    }

    private static void createTable(SQLiteDatabase database, Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName()
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : type.getDeclaredFields()) {
            sql.append(", ").append(field.getName()).append(field.getType().isPrimitive() ? " INTEGER" : " TEXT");
        }
        database.execSQL(sql.append(")").toString());
    }
}
