/*
 * Shows a titled dialog containing one line of text as soon as it is constructed; stop() cancels
 * it, which MainActivity does when its page finishes loading.
 */
package com.tortetra.drawcartoons;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupMessage {
    private Dialog mLoadingDialog;

    PopupMessage(Context context, String title, String msg) {
        this.mLoadingDialog = new Dialog(context);
        this.mLoadingDialog.setTitle(title);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        TextView tv = new TextView(context);
        tv.setText(msg);
        // Fixed width in pixels, so the text box does not scale with screen density.
        tv.setWidth(700);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);
        this.mLoadingDialog.setContentView (ll);
        this.mLoadingDialog.show();
    }

    void stop() {
        this.mLoadingDialog.cancel();
    }
}
