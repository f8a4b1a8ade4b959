/*
 * Declares a dialog click callback returning boolean, given activity, dialog, extras, button.
 */
package com.ralvadex.ui;

import android.os.Bundle;

public interface DialogHandler {
    boolean onClick(BaseActivity act, BaseDialog dialog, Bundle extras, int which);
}
