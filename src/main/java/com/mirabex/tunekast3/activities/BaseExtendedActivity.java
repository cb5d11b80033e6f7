/*
 * Keeps a stack of child activities started through the local activity manager. Their ids and
 * decor views sit in two parallel lists that grow and shrink together, with the top child at the
 * last index. Back goes to the top child first and reaches the group only when the stack is empty.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivityGroup;

/**
 * An activity group that shows child screens on top of its own content. Each pushed child covers
 * the one before; popping it shows that one again, or the group's own content.
 */
public abstract class BaseExtendedActivity extends RoboActivityGroup {
    private final List<String> childIds = new ArrayList<String>();
    private final List<View> childViews = new ArrayList<View>();

    public void pushActivity(Intent intent) {
        // Adding the stack depth keeps two copies of the same class apart: the first push of a
        // class gets ClassName#0, a push on top of it ClassName#1.
        String id = intent.getComponent().getClassName() + "#" + childIds.size();
        Window window = getLocalActivityManager().startActivity(id, intent);
        View view = window.getDecorView();
        // addContentView lays the child over what is already shown instead of replacing it.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        childIds.add(id);
        childViews.add(view);
    }

    public void popActivity() {
        if (childIds.isEmpty()) {
            return;
        }
        int top = childIds.size() - 1;
        View view = childViews.remove(top);
        ((ViewGroup) view.getParent()).removeView(view);
        // Passing true finishes the child as it is destroyed, after its view has been taken off
        // screen.
        getLocalActivityManager().destroyActivity(childIds.remove(top), true);
    }

    @Override
    public void onBackPressed() {
        if (childIds.isEmpty()) {
            super.onBackPressed();
            return;
        }
        Activity child = getLocalActivityManager().getActivity(childIds.get(childIds.size() - 1));
        // A child that implements ResponsibleForClose decides how it goes away; any other child is
        // popped at once.
        if (child instanceof ResponsibleForClose) {
            ((ResponsibleForClose) child).closeActivity();
        } else {
            popActivity();
        }
    }
}
