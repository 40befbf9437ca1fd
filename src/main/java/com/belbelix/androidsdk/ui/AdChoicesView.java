package com.belbelix.androidsdk.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the AdChoices icon of an ad; a click opens its AdChoices page.
 */
public class AdChoicesView extends ImageView {

    public AdChoicesView(Context context) {
        super(context);
    }
}
