/*
 * A placeholder view of zero height whose every size change stores the width its parent gave it,
 * through AppUtils, as the card width.
 */
package com.bridefen.banneradlibrary.widget;

import android.content.Context;
import android.view.View;

import com.bridefen.banneradlibrary.util.AppUtils;

/**
 * Stands in the host's layout while no ad is stored for a message. It takes the width the host
 * gives it and no height, and saves that width as the card width that downloadAd needs.
 */
public class RichMediaRulerView extends View {

    public RichMediaRulerView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size under AT_MOST and EXACTLY, so the view fills the
        // width offered, and the height is forced to 0.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppUtils.saveCardWidth(getContext(), w);
    }
}
