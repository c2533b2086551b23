package com.welrimex.massageself;

import android.content.Context;
import android.widget.MediaController;

/**
 * A MediaController that only the activity shows and hides: the plain show/hide that VideoView and
 * the controller call by themselves do nothing.
 */
public class CustomMediaController extends MediaController {
    public CustomMediaController(Context context) {
        super(context);
    }

    @Override
    public void show(int timeout) {
    }

    @Override
    public void hide() {
    }

    public void doShow() {
        super.show(0);
    }

    public void doHide() {
        super.hide();
    }
}
