/*
 * Click handler that flips the trace activity's autoRefresh flag and sets the panel to match. When
 * the flag is on, the panel is 260 dp wide and emptyLayout is shown; when off, it is 50 dp wide
 * and emptyLayout is gone. backButton's image is switched too.
 */
package app.csvview;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;

public final class PanelToggleListener implements android.view.View.OnClickListener {
    public final CSVDataTraceActivity activity;

    public PanelToggleListener(CSVDataTraceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int widthDp;
        activity.autoRefresh = !activity.autoRefresh;
        CSVDataTraceActivity activity = this.activity;
        activity.backButton.setImageResource(activity.autoRefresh ? 2131623984 : 2131623985);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)activity.toolbarLayout.getLayoutParams();

        if(activity.autoRefresh) {
            widthDp = 260;
        } else {
            widthDp = 50;
        }

        // The dp value is converted with the system display metrics, so at a density of 2.0 the
        // 260 dp width becomes 520 px.
        layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, Resources.getSystem().getDisplayMetrics());
        activity.emptyLayout.setVisibility(activity.autoRefresh ? View.VISIBLE : View.GONE);
        // Setting the params back makes the layout apply the new width before firstAdapter is told
        // that all its data changed.
        activity.toolbarLayout.setLayoutParams(layoutParams);
        activity.firstAdapter.notifyDataSetChanged();
    }
}
