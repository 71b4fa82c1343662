/*
 * Handles a click in one of several ways, chosen by kind: kinds 0 and 3 expand or collapse the
 * chart row of a data stream adapter, kind 1 hides the soft keyboard, kind 2 reports a holder's
 * adapter position to a callback, and any other kind dismisses a dialog and stores an acceptance
 * flag. target and extra must have the types that the chosen case casts them to, or onClick throws
 * ClassCastException. MessageListAdapter.getView creates kind 0 instances with itself as target
 * and the row's holder as extra.
 */
package app.datastream;

import app.chart.DashboardHolder;
import app.cds.DataStreamFragment;
import app.cds.PositionUpdater;
import app.datastream2.DataStreamAdapter;
import app.datastream2.ListAdapter;
import app.dialog.UrlInputClickListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.peldatix.PolicyDialogHelper;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.diagnostic.framework.CommonUtils;

public final class ItemClickHandler implements View.OnClickListener {
    // Selects which of the click actions below runs
    public final int kind;
    // Object the click action works on
    public final Object target;
    // Second object the click action needs (view holder, activity or dialog)
    public final Object extra;

    public ItemClickHandler(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                final DataStreamListAdapter datastreamListAdapter = (DataStreamListAdapter) target;
                // getView stores the row position as the tag, so a view without a tag does nothing
                // when clicked.
                if (view.getTag() != null) {
                    Integer index = (Integer) view.getTag();
                    int position = index;
                    // A row can only be expanded when its value is numeric, but an expanded row
                    // can always be collapsed. For example, with selectedIndex 3, clicking row 3
                    // collapses it, and clicking a numeric row 5 moves the expansion to row 5.
                    if (CommonUtils.isNumeric(datastreamListAdapter.items2.get(position).value) || datastreamListAdapter.selectedIndex == position) {
                        if (datastreamListAdapter.selectedIndex == position) {
                            // -1 means no row is expanded. Scrolling stops and the cached chart
                            // holder for this position shows its line view before the selection is
                            // cleared.
                            datastreamListAdapter.selectedIndex = -1;
                            ((CombineLineView) ((ItemViewHolder) this.extra).getView(2131296475)).stopScroll();
                            DashboardHolder dashboardHolder = datastreamListAdapter.holders.get(index);
                            if (dashboardHolder != null) {
                                dashboardHolder.showLineView();
                            }
                            datastreamListAdapter.clearSelection();
                        } else {
                            datastreamListAdapter.selectedIndex = position;
                        }
                        DataStreamFragment cdsFragment = datastreamListAdapter.footer;
                        if (cdsFragment != null) {
                            // The position update runs 150 ms later on the fragment's handler,
                            // after the list has been rebound.
                            cdsFragment.handler.postDelayed(new PositionUpdater(cdsFragment, 1), 150L);
                        }
                        // Rebinding makes getView show or hide each row's chart area from the new
                        // selectedIndex.
                        datastreamListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 1:
                UrlInputClickListener urlInputClickListener = (UrlInputClickListener) target;
                ((InputMethodManager) ((Activity) extra).getSystemService("input_method")).hideSoftInputFromWindow(urlInputClickListener.anchorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case 2:
                ListAdapter listAdapter = (ListAdapter) target;
                // A position of -1 means the holder is not bound to an item, so the callback is
                // skipped.
                if ((listAdapter.callback != null) && (((app.datastream2.ItemViewHolder) this.extra).getAdapterPosition() != -1)) {
                    listAdapter.callback.onIndexChanged(((app.datastream2.ItemViewHolder) this.extra).getAdapterPosition());
                }
                break;
            case 3:
                DataStreamAdapter datastreamAdapter = (DataStreamAdapter) target;
                datastreamAdapter.getClass();
                if (view.getTag() != null) {
                    Integer newPos = (Integer) view.getTag();
                    int position = newPos;
                    // Follows the same toggle rule as case 0, using selectedPos, chartCache and
                    // clearCharts of the other adapter.
                    if (CommonUtils.isNumeric(((CDSMessage.CDSItem) datastreamAdapter.items3.get(position)).value) || datastreamAdapter.selectedPos == position) {
                        if (datastreamAdapter.selectedPos == position) {
                            datastreamAdapter.selectedPos = -1;
                            ((CombineLineView) ((app.datastream2.ItemViewHolder) this.extra).findViewCached(2131296475)).stopScroll();
                            DashboardHolder dashboardHolder = (DashboardHolder) datastreamAdapter.chartCache.get(newPos);
                            if (dashboardHolder != null) {
                                dashboardHolder.showLineView();
                            }
                            datastreamAdapter.clearCharts();
                        } else {
                            datastreamAdapter.selectedPos = position;
                        }
                        if (datastreamAdapter.listFragment != null) {
                            datastreamAdapter.listFragment.scheduleScrollUpdate();
                        }
                        datastreamAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                // Any kind outside 0 to 3 ends here, so extra must be a Dialog.
                final PolicyDialogHelper policyDialogHelper = (PolicyDialogHelper) target;
                policyDialogHelper.getClass();
                ((Dialog) extra).dismiss();
                policyDialogHelper.dialogHelper.onAccepted();
                // apply writes the preference asynchronously, after the dialog has closed and the
                // acceptance has been reported.
                final SharedPreferences.Editor edit = policyDialogHelper.preferences.edit();
                edit.putString("myKey", "true");
                edit.apply();
        }
    }
}
