/*
 * Persisted artist row holding only a name, its sort key, which Album and Track point to through
 * their artist columns.
 */
package com.solrevo.models;

import android.content.Context;

import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.SortBy;
import com.ormy.annotations.Table;

@Table
public class Artist extends Model<Artist> {
	@Column @SortBy public String name;
	
	public Artist(Context context) {
		super(context);
	}
}
