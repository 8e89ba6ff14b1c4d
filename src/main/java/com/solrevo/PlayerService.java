/*
 * Runs music playback as a background Android service that owns the player, the playlist, the
 * library indexer and the notification. Bound clients reach it through a binder stub that forwards
 * each call, while start intents deliver media-button presses and indexer commands. Playback
 * methods drive the Player and PlaylistManager, then push the current track to every registered
 * callback and refresh the widget. The callback list is shared with the indexer and with binder
 * threads, so each change and each walk over it holds its lock.
 */
package com.solrevo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solrevo.compatibility.MediaButtonRegistrar;
import com.solrevo.media.Indexer;
import com.solrevo.media.Metadata;
import com.solrevo.media.Player;
import com.solrevo.media.PlaylistManager;
import com.solrevo.misc.MediaButtonIntentReceiver;
import com.solrevo.misc.Notificator;
import com.solrevo.misc.Util;
import com.solrevo.models.Track;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerService extends Service implements  Player.ICallback{
    protected static final String TAG = "PlayerService";
    /**
     * Action strings read by onStartCommand; the BUTTON_* values below travel as the int extra
     * "button" that comes with ACTION_MEDIABUTTON.
     */
    public static final String ACTION_MEDIABUTTON = "com.player.mediabutton";
    public static final String ACTION_REINDEX = "com.player.reindex";
    public static final int BUTTON_PAUSE = 1;
    public static final int BUTTON_PLAY = 2;
    public static final String ACTION_ABORT_INDEXER = "com.player.abort_indexer";
    public static final int BUTTON_TOGGLE = 3;
    public static final int BUTTON_PREV = 4;
    public static final int BUTTON_NEXT = 5;

    private Player mPlayer = null;
    /**
     * The Indexer built in onCreate gets this same list so it can notify clients too; every access
     * here synchronizes on it because binder threads add and remove entries.
     */
    private List<IPlayerCallback> callbacks = new ArrayList<IPlayerCallback>();
    /**
     * The stub only holds a weak reference back to this service, so handing it out to clients does
     * not keep the service object reachable through the stub.
     */
    private IBinder mBinder = new ServiceStub(this);
    private Indexer mIndexer;
    private Notificator mNotificator;
    private MediaButtonIntentReceiver mReceiver = new MediaButtonIntentReceiver();
    protected PlaylistManager mPlaylist = new PlaylistManager(this);
    
    @Override
    public void onCreate() {
        mNotificator = new Notificator(this);
        MediaButtonRegistrar.register(this);
        // Headset plug events go to the same receiver class used for media buttons; onDestroy
        // unregisters it.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        
        mIndexer = new Indexer(this, callbacks);
        
        // The "auto_scan" preference defaults to true, so a library rescan is scheduled on each
        // service creation unless the user turned it off.
        if(Util.getPreference(this).getBoolean("auto_scan", true))
            reindex();
        
        Widget.register(this);
        // mPlayer stays null until this point, so none of the steps above may touch playback.
        mPlayer = new Player(this);
        mPlayer.setCallback(this);
        Lockscreen.register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       
        // The system can restart a sticky service with a null intent, which this guard skips.
        if(intent != null && intent.getAction() != null)
        {        
            if(intent.getAction().equals(ACTION_MEDIABUTTON))
            {
                Log.i(TAG, intent.getIntExtra("button", 0) + "");
                // A missing extra reads as 0, which matches no case, so such an intent does
                // nothing; for BUTTON_TOGGLE the current isPlaying() state picks pause or play.
                switch(intent.getIntExtra("button",0))
                {
                    case BUTTON_PAUSE: pause(); break;
                    case BUTTON_PLAY: play(); break;
                    case BUTTON_TOGGLE:
                        if(isPlaying())
                             pause();
                        else
                             play();
                        break;
                    case BUTTON_NEXT:
                        next();
                        break;
                    case BUTTON_PREV:
                        prev();
                        break;
                }
            }
            // These checks are separate ifs, but since the action strings differ, one intent
            // triggers at most one branch.
            if(intent.getAction().equals(ACTION_REINDEX))
                reindex();
            
            if (intent.getAction().equals(ACTION_ABORT_INDEXER))
                mIndexer.cancel();
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent has to be tolerated above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaButtonRegistrar.unregister(this);
        unregisterReceiver(mReceiver);
        // Mirrors onCreate: the media-button registration and headset receiver are removed before
        // the player is released.
        mPlayer.destroy();
    }
    
    /**
     * Every method calls get() on the weak reference and forwards to the service or to one of its
     * fields, so results and side effects are exactly those of the service-side code.
     */
    static class ServiceStub extends IPlayerService.Stub
    {
        WeakReference<PlayerService> mService;
        
        ServiceStub(PlayerService service)
        {
            mService = new WeakReference<PlayerService>(service);
        }
        
        @Override
        public int getLength() throws RemoteException {
            return mService.get().getLength();
        }

        @Override
        public int getPosition() throws RemoteException {
            return mService.get().getPosition();
        }

        @Override
        public Track getTrack() throws RemoteException {
            return mService.get().getCurrentTrack();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return mService.get().isPlaying();
        }

        @Override
        public void next() throws RemoteException {
            mService.get().next();            
        }

        @Override
        public void pause() throws RemoteException {
            mService.get().pause();            
        }

        @Override
        public void play() throws RemoteException {
            mService.get().play();        
        }

        @Override
        public void prev() throws RemoteException {
            mService.get().prev();        
        }

        @Override
        public void seek(int pos) throws RemoteException {
            mService.get().seek(pos);
        }


        /**
         * Playlist calls go straight to PlaylistManager instead of a service method, so no
         * announceTrack runs from here.
         */
        @Override
        public void setPlaylist(List<Track> pl, boolean autoPlay) throws RemoteException {
           mService.get().mPlaylist.setPlaylist(pl, autoPlay);
        }

        @Override
        public void registerCallback(IPlayerCallback cb) throws RemoteException {
            mService.get().registerCallback(cb);
        }

        @Override
        public void unregisterCallback(IPlayerCallback cb) throws RemoteException {
            mService.get().unregisterCallback(cb);
        }

        @Override
        public List<Track> getPlaylist() throws RemoteException {
            return mService.get().getPlaylist();
        }

        @Override
        public int getPlaylistPosition() throws RemoteException {
            return mService.get().getPlaylistPosition();
        }

        @Override
        public void setPlaylistPosition(int pos) throws RemoteException {
            mService.get().setPlaylistPosition(pos);
        }

        @Override
        public void forceMetadataUpdate() throws RemoteException {
            mService.get().forceMetadataUpdate();            
        }

        @Override
        public boolean isRepeating() throws RemoteException {
            return mService.get().mPlaylist.isRepeating();
        }

        @Override
        public boolean isShuffling() throws RemoteException {
            return mService.get().mPlaylist.isShuffling();
        }

        @Override
        public void setRepeating(boolean v) throws RemoteException {
            mService.get().mPlaylist.setRepeating(v);            
        }

        @Override
        public void setShuffling(boolean v) throws RemoteException {
            mService.get().mPlaylist.setShuffling(v);
        }

        @Override
        public void enqueue(List<Track> names) throws RemoteException {
            mService.get().mPlaylist.enqueue(names);
        }

        /**
         * The equalizer calls reach through to the player's EQ object; idx is passed unchanged as
         * the band index.
         */
        @Override
        public int getEqCount() throws RemoteException {
            return mService.get().mPlayer.getEQ().getBandCount();
        }

        @Override
        public int getEqMaxVal() throws RemoteException {
            return mService.get().mPlayer.getEQ().getBandMaxValue();
        }

        @Override
        public int getEqMinVal() throws RemoteException {
            return mService.get().mPlayer.getEQ().getBandMinValue();
        }

        @Override
        public int getEqVal(int idx) throws RemoteException {
            return mService.get().mPlayer.getEQ().getBandValue(idx);
        }

        @Override
        public int getEqFreq(int idx) throws RemoteException {
            return mService.get().mPlayer.getEQ().getBandFreq(idx);
        }

        @Override
        public void setEqVal(int idx, int val) throws RemoteException {
            mService.get().mPlayer.getEQ().setBandValue(idx, val);
        }
    }
    
    public void registerCallback(IPlayerCallback cb)
    {
        synchronized(callbacks) {
            callbacks.add(cb);
        }
    }
    
    public void unregisterCallback(IPlayerCallback cb)
    {
        synchronized(callbacks) {
            callbacks.remove(cb);
        }
    }
    
    public void reindex()
    {
        // schedule both indexing passes
        mIndexer.schedule(Indexer.TASK_REINDEX);
        mIndexer.schedule(Indexer.TASK_FETCH_ARTWORK);
    }

    /**
     * Loads the current playlist track only when the player holds no data; otherwise this just
     * resumes. loadTrack itself calls play() again, and that inner call skips loading because data
     * is present by then.
     */
    public void play()
    {
        if(hasPlaylist()) {
            if(!mPlayer.hasData())
            	loadTrack(mPlaylist.getTrack());
            
            mPlayer.play();
            // Re-registering on every play keeps media buttons routed here even when another
            // registration has replaced this one since onCreate.
            MediaButtonRegistrar.register(this);
            mNotificator.show();
            announceTrack();
        }
    }
    
    /**
     * The external storage listing must be non-null before loading. Any Throwable is logged and
     * swallowed, so callers never see a failure, and the steps after the failing one are skipped.
     */
    public void loadTrack(Track t)
    {
      try {
            if(Environment.getExternalStorageDirectory().list() != null)
            {
                mPlayer.loadFile(t.file);
                mNotificator.show();
                play();
                announceTrack();
                // The listen count is only raised after the file loaded and playback started, then
                // persisted and scrobbled in that order.
                t.listenCount++;
                t.save();
                Metadata.scrobble(this, t);
            }
        } catch (Throwable e) {
            Log.e("Service", e.toString());
        }
    }
    
    public void announceTrack()
    {
        // A RemoteException from one client is ignored so the remaining clients still get the
        // update. The list is locked like in registerCallback, as binder threads change it.
        synchronized(callbacks) {
            for(IPlayerCallback c : callbacks) {
                try {
                    c.onTrackInfo(mPlaylist.getTrack());
                } catch (RemoteException e) {}
            }
        }
        
        // The widget is refreshed after the lock is released, once every client has been notified.
        Widget.update();
    }
    
    public void forceMetadataUpdate()
    {
        forceMetadataUpdate(null);
    }
    
    /**
     * x is passed to clients unchanged, and the no-argument overload sends null; announceTrack
     * then re-sends the current track so clients redraw it.
     */
    public void forceMetadataUpdate(Track x)
    {
        synchronized(callbacks) {
            for(IPlayerCallback c : callbacks) {
              try {
                  c.onMetadataChange(x);  
              } catch (RemoteException e) {}
            }
        }
        announceTrack();
    }

    @Override
    public void onTrackEnded() {
        // Advances unless this is the last track with repeat off; in that case playback stops at
        // the end.
        if(!mPlaylist.isLastTrack() || mPlaylist.isRepeating())
            next();   
    }
    
    public void updateAlbumArt(Track t)
    {
        // Uses identity, not equals, so only the exact Track instance the playlist holds triggers
        // an announce.
        if(t == mPlaylist.getTrack())
            announceTrack();
    }

    public List<Track> getPlaylist()
    {
        return mPlaylist.getTracks();
    }
    
    public int getPlaylistPosition()
    {
        return mPlaylist.getPositionDirectly();
    }
    
    public Track getCurrentTrack()
    {
        return mPlaylist.getTrack();
    }
    
    public void setPlaylistPosition(int pos)
    {
        mPlaylist.jumpToTrackDirectly(pos);
    }
    
    public boolean hasPlaylist()
    {
        return !mPlaylist.isEmpty();
    }
    
    public void pause()
    {
        mPlayer.pause();
        // The notification is hidden while paused and shown again by play().
        mNotificator.hide();
        announceTrack();    
    }
 
    public void seek(int pos)
    {
        mPlayer.seekTo(pos);
    }
    
    public void next()
    {
        mPlaylist.next();
    }
    
    public void prev()
    {
        // With the "rewind" preference on (default off), a position above 5000 restarts the track:
        // at 12000 it seeks to 0, at 3000 it moves to the previous track. With the preference off
        // it always moves back.
        if(mPlayer.getCurrentPosition() > 5000  && 
                Util.getPreference(this).getBoolean("rewind", false))
            mPlayer.seekTo(0);
        else
            mPlaylist.prev(); 
    }
    
    /**
     * Any failure from the player reads as length 0 instead of reaching the client.
     */
    public int getLength()
    {
        int i = 0;
        try {
            i =  mPlayer.getDuration();
        } catch (Throwable e) {  }
        return i;
    }
    
    /**
     * Same fallback as getLength: a failing position query returns 0.
     */
    public int getPosition()
    {
        int i = 0;
        
        try
        {
            i = mPlayer.getCurrentPosition();
        }
        catch(Throwable e)
        {}
        
        return i;
    }
    
    public boolean isPlaying()
    {    
        // Unlike the two getters above, this is not wrapped, so a player failure propagates to the
        // caller.
        return mPlayer.isPlaying();
    }
    
}
