package org.xwalk.core.internal;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Crosswalk web view: a plain view, the web engine is not part of this project.
 */
public class XWalkViewInternal extends View {

    public XWalkViewInternal(Context context) {
        super(context);
    }
}
