/*
 * Covers content with a progress circle and a description text, both inflated from its layout into
 * itself. showOverlay sets the text and makes the overlay visible. hide clears any animation on
 * the circle and sets GONE, so the overlay takes no layout space until it is shown again.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;

public class LoadingOverlay extends RelativeLayout {

	private ProgressBar mProgressCircle;
	private TextView mOverlayDescriptionTextView;

	public LoadingOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
        inflate(context, R.layout.loading_overlay, this);

        mProgressCircle = (ProgressBar)findViewById(R.id.loadContentCircle);
        mOverlayDescriptionTextView = (TextView)findViewById(R.id.laodingOverlayDescription);
	}

	public void showOverlay(String description) {
        mOverlayDescriptionTextView.setText(description);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		mProgressCircle.clearAnimation();
		setVisibility(View.GONE);
	}
}
