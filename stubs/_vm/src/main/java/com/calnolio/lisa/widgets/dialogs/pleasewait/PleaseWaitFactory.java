// Stand-in please-wait dialog: prints its text and runs the task; it can't be cancelled.
package com.calnolio.lisa.widgets.dialogs.pleasewait;

import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIText;

public final class PleaseWaitFactory {

    public static void showIfNecessary(final UIContext uiCtx, final UIText text, final Runnable task, final Runnable onCancel) {
        System.out.println("[please wait] " + text);
        task.run();
    }
}
