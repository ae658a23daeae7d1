/*
 * Shows a clickable footer bar for a live event. It inflates its layout into itself and starts an
 * endless fade animation on a "stream active" label. It displays the title of the event passed to
 * update. A click anywhere on the footer opens the live stream player for the stored event's id,
 * and clicks do nothing until update has received a non-null event.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.network.UtilLiveStream;

public class LiveStreamFooter extends LinearLayout implements View.OnClickListener {

    private TextView titleView;

    private LiveEvent liveEvent;

    public LiveStreamFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LiveStreamFooter(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public LiveStreamFooter(Context context) {
        super(context);
        init();
    }


    /**
     * All three constructors call this, so the layout, click handling and animation exist however
     * the view is created; because inflate is given this as root, the returned view is the footer
     * itself, so the click listener covers the whole bar.
     */
    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.live_stream_footer_layout, this);
        titleView = (TextView) view.findViewById(R.id.live_stream_footer_title);
        view.setOnClickListener(this);
        final TextView streamActiveView = (TextView) findViewById(R.id.live_stream_footer_stream_active);
        // Alpha goes from 0.1 to 1.0 in 800 ms, and with REVERSE plus INFINITE it runs back down
        // and repeats, so the label pulses between nearly invisible and opaque.
        Animation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(800); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        streamActiveView.startAnimation(anim);
    }

    /**
     * The event is stored even when null, which turns clicks off; the title changes only for a
     * non-null event, so a null leaves the old text showing.
     */
    public void update(LiveEvent liveEvent) {
        this.liveEvent = liveEvent;
        if (liveEvent != null) {
            setTitle(liveEvent.getTitle());
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }


    @Override
    public void onClick(View v) {
        if (liveEvent != null) {
            UtilLiveStream.showLiveStreamPlayer(getContext(), liveEvent.getId());
        }
    }
}
