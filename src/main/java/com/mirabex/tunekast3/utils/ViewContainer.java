package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * The views of one root, looked up by id once and cached; the cache may be read from any thread.
 */
public class ViewContainer {
    private final View root;
    private final SparseArray<View> views = new SparseArray<View>();
    private final Set<Integer> touchListenerSet = new HashSet<Integer>();

    public ViewContainer(View root) {
        this.root = root;
    }

    public synchronized View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    /**
     * Sets the touch listener only the first time for this id; later calls keep the first one.
     */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        if (touchListenerSet.add(id)) {
            getView(id).setOnTouchListener(listener);
        }
    }

    public void setVisibility(int id, int visibility) {
        View view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setText(int id, CharSequence text) {
        View view = getView(id);
        if (view != null) {
            ((TextView) view).setText(text);
        }
    }
}
