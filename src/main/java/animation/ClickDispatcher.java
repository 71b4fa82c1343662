/*
 * Sends a click to one of two actions chosen by kind. Kind 0 forwards the view to the owning
 * StartPage's onClick. Any other kind hides a view in the page's root view and runs a TaskRunnable
 * built from the page and code 6 on the shared ThreadPoolHolder executor.
 */
package animation;

import android.view.View;

import com.draronex.diagnostic.framework.ThreadPoolHolder;

import app.comm.channel.TaskRunnable;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final StartPage owner;

    public ClickDispatcher(StartPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                owner.onClick(v);
                break;
            default:
                StartPage page = owner;
                // Invisible, so the view keeps its layout space.
                page.rootView.findViewById(2131296513).setVisibility(View.INVISIBLE);
                TaskRunnable task = new TaskRunnable(page, 6);
                ThreadPoolHolder.executor.execute(task);
                break;
        }
    }
}
