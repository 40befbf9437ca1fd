package com.belbelix.androidsdk.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * The AdChoices icon of an ad; BaseController.bindAdChoices loads it and opens its page on a click.
 */
public class AdChoicesView extends ImageView {

    public AdChoicesView(Context context) {
        super(context);
    }
}
