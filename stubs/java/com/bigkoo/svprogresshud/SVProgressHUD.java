/*
 * Stand-in for the SVProgressHUD library, which no registry here serves: written from this
 * project's callers. A box over the activity's content with a spinner and a status line; error
 * and info messages go by themselves after a moment, dismiss() ends the progress HUD. Callable
 * from any thread.
 */
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType { None, Black }

    private static final long MESSAGE_TIME = 2000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout root;
    private final ProgressBar spinner;
    private final TextView status;
    private boolean message;
    private final Runnable remove = new Runnable() {
        @Override
        public void run() {
            if (root.getParent() != null) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        }
    };

    public SVProgressHUD(Context context) {
        activity = (Activity) context;
        root = new FrameLayout(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xdd333333);
        box.setPadding(40, 40, 40, 40);
        spinner = new ProgressBar(context);
        status = new TextView(context);
        status.setTextColor(0xffffffff);
        box.addView(spinner);
        box.addView(status);
        root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        show("", true, SVProgressHUDMaskType.None);
    }

    public void showWithStatus(String text, SVProgressHUDMaskType maskType) {
        show(text, true, maskType);
    }

    /**
     * Shows only the text, with no icon, unlike the library, which puts an error image above the
     * status.
     */
    public void showErrorWithStatus(String text) {
        show(text, false, SVProgressHUDMaskType.None);
    }

    /**
     * Shows only the text, with no icon, unlike the library, which puts an info image above the
     * status.
     */
    public void showInfoWithStatus(String text) {
        show(text, false, SVProgressHUDMaskType.None);
    }

    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!message) {
                    remove.run();
                }
            }
        });
    }

    private void show(final String text, final boolean busy, final SVProgressHUDMaskType maskType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(remove);
                message = !busy;
                spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
                status.setText(text);
                status.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                // the black mask also keeps touches from what lies under it
                root.setBackgroundColor(maskType == SVProgressHUDMaskType.Black ? 0x88000000 : 0);
                root.setClickable(maskType == SVProgressHUDMaskType.Black);
                if (root.getParent() == null) {
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(root);
                }
                if (message) {
                    handler.postDelayed(remove, MESSAGE_TIME);
                }
            }
        });
    }
}
