// Stand-in for the ORM library com.ormy, which no registry serves: a filtered, sorted select on a
// model's table. filter takes a column with an optional operator after it: none for =, ! for not
// equal, >, < and % for LIKE; a model as value stands for its id.
package com.ormy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ormy.annotations.SortBy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Query<T extends Model<T>> {
	private Class<T> mClass;
	private Context mContext;
	private String mWhere = null;
	private List<String> mArgs = new ArrayList<String>();
	private String mOrder = null;

	Query(Class<T> c, Context ctx) {
		mClass = c;
		mContext = ctx;
		for (Field f : Model.columns(c)) {
			if (f.isAnnotationPresent(SortBy.class)) {
				mOrder = (mOrder == null ? "" : mOrder + ", ") + f.getName();
			}
		}
	}

	public Query<T> filter(String column, Object value) {
		String op = "=";
		char last = column.charAt(column.length() - 1);
		if ("!><%".indexOf(last) >= 0) {
			op = (last == '!') ? "<>" : (last == '%') ? " LIKE " : String.valueOf(last);
			column = column.substring(0, column.length() - 1);
		}
		mWhere = (mWhere == null ? "" : mWhere + " AND ") + column + op + "?";
		mArgs.add(String.valueOf(value instanceof Model ? ((Model<?>) value).id : value));
		return this;
	}

	public Query<T> sort(String orderBy) {
		mOrder = orderBy;
		return this;
	}

	public ArrayList<T> list() {
		return select(null);
	}

	public T get() {
		ArrayList<T> res = select("1");
		return res.isEmpty() ? null : res.get(0);
	}

	public int count() {
		Cursor c = db().query(table(), new String[] { "COUNT(*)" }, mWhere, args(), null, null, null);
		c.moveToFirst();
		int res = c.getInt(0);
		c.close();
		return res;
	}

	public void delete() {
		Cursor c = db().query(table(), new String[] { "_id" }, mWhere, args(), null, null, null);
		while (c.moveToNext()) {
			Model.remove(db(), table(), c.getLong(0));
		}
		c.close();
	}

	private ArrayList<T> select(String limit) {
		ArrayList<T> res = new ArrayList<T>();
		Cursor c = db().query(table(), null, mWhere, args(), null, null, mOrder, limit);
		try {
			while (c.moveToNext()) {
				T m = mClass.getConstructor(Context.class).newInstance(mContext);
				m.id = c.getLong(c.getColumnIndex("_id"));
				for (Field f : Model.columns(mClass)) {
					int i = c.getColumnIndex(f.getName());
					if (c.isNull(i)) {
						continue;
					} else if (f.getType() == String.class) {
						f.set(m, c.getString(i));
					} else if (f.getType() == int.class) {
						f.setInt(m, c.getInt(i));
					} else if (f.getType() == long.class) {
						f.setLong(m, c.getLong(i));
					} else {
						f.set(m, Model.load(mContext, (Class) f.getType(), c.getLong(i)));
					}
				}
				m.mSaved = m.values();
				res.add(m);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return res;
	}

	private SQLiteDatabase db() {
		return Model.db(mClass);
	}

	private String table() {
		return Model.table(mClass);
	}

	private String[] args() {
		return mArgs.toArray(new String[mArgs.size()]);
	}
}
