/*
 * Sets the scale, slide and opacity of each tutorial page from its position, where 0 is centred
 * and -1 or 1 is one full page to either side.
 */
package com.bralelix.obd.anims;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change animation for the tutorial: the pages leaving and entering shrink and fade while
 * they slide.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1 || position > 1) {
            // Off screen on either side.
            view.setAlpha(0);
        } else {
            // Between -1 and 1 the page shrinks towards MIN_SCALE as it moves away from the
            // centre, and the translation keeps the shrunk pages next to each other.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: at position 0.1 the factor is max(0.85, 0.9) = 0.9, so alpha is 0.5 +
            // 0.05/0.15*0.5 ≈ 0.67. Any |position| of 0.15 or more gives scale 0.85 and alpha 0.5.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            view.setAlpha(MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
