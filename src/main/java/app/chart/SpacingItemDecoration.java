/*
 * Adds a fixed gap below every item in a RecyclerView list.
 */
package app.chart;

import com.draronex.appcore.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int offset;

    public SpacingItemDecoration(Context context, int offset) {
        ContextCompat.getDrawable(context, R.drawable.divider_record_chart);
        this.offset = offset;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites whatever super set, so items get no left, top or right inset and only offset
        // pixels at the bottom. An offset of 8 leaves an 8-pixel gap after each row.
        outRect.set(0, 0, 0, offset);
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    }
}
