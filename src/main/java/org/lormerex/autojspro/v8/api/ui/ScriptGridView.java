/*
 * A RecyclerView that installs a GridLayoutManager with a span count of one when constructed, so
 * items lay out as a single column until the span count is changed.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

@Keep
public final class ScriptGridView extends RecyclerView {

    public ScriptGridView(Context context) {
        this(context, null);
    }

    public ScriptGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 1));
    }
}
