/*
 * Two list adapters back library views with rows from an ormy Query and re-run that query when
 * player callbacks arrive. Each keeps its own items list, filled at construction and replaced on
 * the UI thread in onScannerProgress. Metadata and track-info callbacks also route through
 * onScannerProgress, with zero arguments. Subclasses can hook onItemsPopulated to derive state
 * after each load, and the adapter then notifies observers and invalidates the bound view.
 * asBinder returns null, so no binder is offered for these callbacks.
 */
package com.solrevo.misc;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.SimpleExpandableListAdapter;

import com.ormy.Model;
import com.ormy.Query;
import com.solrevo.IPlayerCallback;
import com.solrevo.models.Track;

import java.util.ArrayList;

public class LibraryAdapter<V extends AbsListView, T extends Model<T>> extends ArrayAdapter<T>
        implements IPlayerCallback {
    protected Query<T> mQuery = null;
    /**
     * getItem and getCount read this list rather than the superclass array, so a refresh only has
     * to swap this reference.
     */
    protected ArrayList<T> items = null;
    protected V mView = null;
    protected Activity mContext;

    public LibraryAdapter(Activity context, int layout, Query<T> query, V view) {
        // The superclass gets the result of its own query.list() call, so construction runs the
        // query twice.
        super(context, layout, query.list());
        mQuery = query;
        mView = view;
        mContext = context;
        items = mQuery.list();
        // This is called from the constructor, so a subclass override runs before that subclass's
        // own field initializers.
        onItemsPopulated();
    }
    public T getItem(int position) {
        return items.get(position);
    }
    public int getCount() {
        return items.size();
    }
    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public IBinder asBinder() {
        return null;
    }
    public void onMetadataChange(Track t) throws RemoteException {
        onScannerProgress(0, 0, null, false);
    }
    public void onTrackInfo(Track t) throws RemoteException {
        onScannerProgress(0, 0, null, false);
    }
    protected void onItemsPopulated(){}
    
    /**
     * The arguments are ignored, and any call reloads the whole query. The reload, the
     * reassignment and the notify all happen on the UI thread, where the list view reads the
     * adapter.
     */
    public void onScannerProgress(int max, int val, String text, boolean done)
            throws RemoteException {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                items = mQuery.list();
                onItemsPopulated();
                notifyDataSetChanged();
                mView.invalidateViews();
                mView.invalidate();
            }
        });
    }
    
    /**
     * This nested variant for expandable lists hands the superclass null group and child data with
     * empty mappings, so the only rows it holds live in items.
     */
    public static class ExpandableLibraryAdapter<V extends AbsListView, T extends Model<T>> extends SimpleExpandableListAdapter
            implements IPlayerCallback {
        protected Query<T> mQuery = null;
        protected ArrayList<T> items = null;
        protected V mView = null;
        protected Activity mContext;

        public ExpandableLibraryAdapter(Activity context, Query<T> query, V view) {
            super(context, null, 0, new String[]{}, new int[]{}, null, 0, new String[]{}, new int[]{});
            mQuery = query;
            mView = view;
            mContext = context;
            items = mQuery.list();
            onItemsPopulated();
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
        public void onMetadataChange(Track t) throws RemoteException {
            onScannerProgress(0, 0, null, false);
        }
        public void onTrackInfo(Track t) throws RemoteException {
            onScannerProgress(0, 0, null, false);
        }
        protected void onItemsPopulated(){}
        public void onScannerProgress(int max, int val, String text, boolean done)
                throws RemoteException {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    items = mQuery.list();
                    onItemsPopulated();
                    notifyDataSetChanged();
                    mView.invalidateViews();
                    mView.invalidate();
                }
            });
        }    
    }
}
