/*
 * Loops a frame-by-frame picture by showing the layers of a layered drawable one at a time in an
 * image view. Every frame switch is scheduled on this view's message queue, and the cycle restarts
 * after a pause.
 */
package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvirix.android.portal.R;

public class HowToSeeSdCardView extends FrameLayout {
    LayerDrawable frames;
    ImageView imageView;

    public HowToSeeSdCardView(Context context, AttributeSet attr) {
        super(context, attr);
        inflate(context, R.layout.view_how_to_see_sd_card_contents, this);
        frames = (LayerDrawable)getResources().getDrawable(R.drawable.how_to_see_sd_card);
        imageView = findViewById(R.id.imageview);
        animateFrames();
    }

    final void animateFrames() {
        // Layer 0 is shown at once, and the loop below schedules layers 1 through 6.
        imageView.setImageDrawable(frames.getDrawable(0));

        // Each frame is shown once the durations of all frames before it have passed
        int[] frameDurations = {1000, 1000, 800, 800, 60, 60};
        // The running sum makes each delay count from now, so layer 3 appears at 1000 + 1000 + 800
        // = 2800 ms and layer 6 at 3720 ms.
        int totalTime = 0;

        for (int i = 0; i < frameDurations.length; i++) {
            totalTime += frameDurations[i];
            // Copied into a final local so the runnable captures this pass's index rather than the
            // changing loop counter.
            final int frameIndex = i + 1;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(frames.getDrawable(frameIndex));

                    // Restart the animation a while after the last frame
                    if (frameIndex == frames.getNumberOfLayers() - 1) {
                        // Calling animateFrames again resets totalTime to zero, so with seven
                        // layers the cycle repeats every 3720 + 2500 = 6220 ms.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateFrames();
                            }
                        }, 2500);
                    }
                }
            }, totalTime);
        }
    }
}
