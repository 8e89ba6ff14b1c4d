// Stand-in for the ORM library com.ormy, which no registry serves: each model class is a SQLite
// table named after it, made from its @Column fields on first use. A column holding another model
// stores its id and is named after that model's table.
package com.ormy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ormy.annotations.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model<T extends Model<T>> {
	public long id = 0;
	protected Context mContext;
	ContentValues mSaved = null;

	private static SQLiteDatabase sDb = null;
	private static Context sDbContext = null;
	private static Set<Class<?>> sTables = new HashSet<Class<?>>();

	public Model(Context context) {
		mContext = context;
	}

	public static <T extends Model<T>> Query<T> get(Class<T> c) {
		return new Query<T>(c, Application.dummyContext);
	}

	public static <T extends Model<T>> T load(Context ctx, Class<T> c, long id) {
		return new Query<T>(c, ctx).filter("_id", id).get();
	}

	public <R extends Model<R>> Query<R> refs(Class<R> c, String column) {
		return get(c).filter(column, this);
	}

	public String getTableName() {
		return table(getClass());
	}

	static String table(Class<?> c) {
		return c.getSimpleName().toLowerCase();
	}

	public boolean hasChanged() {
		return !values().equals(mSaved);
	}

	public void save() {
		ContentValues values = values();
		SQLiteDatabase db = db(getClass());
		if (id == 0) {
			id = db.insert(getTableName(), null, values);
		} else {
			db.update(getTableName(), values, "_id=?", new String[] { String.valueOf(id) });
		}
		mSaved = values;
	}

	/**
	 * Rows of other tables that refer to this one go with it.
	 */
	public void delete() {
		remove(db(getClass()), getTableName(), id);
	}

	static void remove(SQLiteDatabase db, String table, long id) {
		String[] arg = new String[] { String.valueOf(id) };
		Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND sql LIKE ?", new String[] { "% " + table + " INTEGER%" });
		while (t.moveToNext()) {
			Cursor r = db.query(t.getString(0), new String[] { "_id" }, table + "=?", arg, null, null, null);
			while (r.moveToNext()) {
				remove(db, t.getString(0), r.getLong(0));
			}
			r.close();
		}
		t.close();
		db.delete(table, "_id=?", arg);
	}

	ContentValues values() {
		ContentValues values = new ContentValues();
		for (Field f : columns(getClass())) {
			try {
				Object v = f.get(this);
				values.put(f.getName(), v == null ? null : String.valueOf(v instanceof Model ? ((Model<?>) v).id : v));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return values;
	}

	static List<Field> columns(Class<?> c) {
		List<Field> res = new ArrayList<Field>();
		for (Field f : c.getFields()) {
			if (f.isAnnotationPresent(Column.class)) {
				res.add(f);
			}
		}
		return res;
	}

	/**
	 * The database lives as long as the application context that opened it.
	 */
	static synchronized SQLiteDatabase db(Class<?> c) {
		if (sDb == null || sDbContext != Application.dummyContext) {
			if (sDb != null) {
				sDb.close();
			}
			sDbContext = Application.dummyContext;
			sDb = sDbContext.openOrCreateDatabase("ormy.db", Context.MODE_PRIVATE, null);
			sTables.clear();
		}
		if (sTables.add(c)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + table(c) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT";
			for (Field f : columns(c)) {
				sql += ", " + f.getName() + (f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			sDb.execSQL(sql + ")");
		}
		return sDb;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o != null && o.getClass() == getClass() && id != 0 && ((Model<?>) o).id == id);
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
