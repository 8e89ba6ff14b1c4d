/*
 * Turns headset-plug, audio-becoming-noisy and media-button broadcasts into a start of
 * PlayerService with ACTION_MEDIABUTTON and a "button" extra. Plug and noisy events produce a
 * button only when the matching preference is on. Key events act on key-up only. The service is
 * started only when a button extra was set, and an ordered broadcast is aborted afterwards.
 */
package com.solrevo.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.solrevo.PlayerService;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Intent i = new Intent(context, PlayerService.class);
        i.setAction(PlayerService.ACTION_MEDIABUTTON);

        // button codes: 1 pause, 2 play, 3 play/pause, 4 previous, 5 next
        if(Intent.ACTION_HEADSET_PLUG.equals(intentAction)) {
            // A state of 1 means plugged in; an unplug (0) or a missing extra (-1) sends nothing.
            int state = intent.getIntExtra("state", -1);
            if(state == 1 && Util.getPreference(context).getBoolean("headset_play", false)) {
                i.putExtra("button", PlayerService.BUTTON_PLAY);
            }
        }
        else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            if(Util.getPreference(context).getBoolean("headset_pause", false)) {
                i.putExtra("button", PlayerService.BUTTON_PAUSE);
            }
        }
        else if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the release counts, so one press sends one command instead of one each for down
            // and up.
            if(event == null || event.getAction() != KeyEvent.ACTION_UP)
                return;
            int keycode = event.getKeyCode();
            // An unlisted key, such as volume up, leaves btn at 0, which is still put as the
            // extra, so the service starts with button 0.
            int btn = 0;
            switch(keycode)
            {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    btn = PlayerService.BUTTON_PAUSE;
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    btn = PlayerService.BUTTON_TOGGLE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    btn = PlayerService.BUTTON_NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    btn = PlayerService.BUTTON_PREV;
                    break;
            }
            i.putExtra("button", btn);
        }
        // A plug or noisy event whose preference is off adds no extra, so no start happens.
        if (i.hasExtra("button"))
            context.startService(i);
        // An ordered broadcast is aborted even when no command was sent, so lower-priority
        // receivers don't get it.
        if (isOrderedBroadcast())
            abortBroadcast();
    }
}
