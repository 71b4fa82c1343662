/*
 * Passes progress and dismissal from a loader back to a StartPage. postProgress boxes the value
 * into a message with what 1 for the page's helper handler, and dismiss calls StartPage.checkUi
 * with false.
 */
package animation;

import android.os.Handler;
import android.os.Message;

public final class ProgressNotifier {
    public final StartPage owner;

    public ProgressNotifier(StartPage owner) {
        this.owner = owner;
    }

    public void dismiss() {
        StartPage.checkUi(owner, false);
    }

    public void postProgress(int progress) {
        Integer value = progress;
        Handler handler = owner.helper;
        // With no helper handler, the progress value is simply dropped.
        if(handler != null) {
            Message message = new Message();
            message.what = 1;
            message.obj = value;
            handler.sendMessage(message);
        }
    }

}
