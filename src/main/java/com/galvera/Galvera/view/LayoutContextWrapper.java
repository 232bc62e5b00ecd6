/*
 * Abstract context wrapper for a component that inflates its own layouts with itself as the
 * context, and hides or shows the view its subclass returns from getContentView. The inflater is
 * created on the first inflateLayout call by cloning the wrapped context's inflater, so inflated
 * views get this wrapper as their context.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

public abstract class LayoutContextWrapper
extends ContextWrapper {
    public Context baseContext;
    protected LayoutInflater inflater;

    public LayoutContextWrapper(Context context) {
        super(context);
        this.baseContext = context;
    }

    public abstract View getContentView();

    /**
     * Inflates with no parent, so the layout's root layout params are not applied and the caller
     * has to attach the returned view.
     */
    public final View inflateLayout(int layoutId) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(this.baseContext).cloneInContext(this);
        }
        return this.inflater.inflate(layoutId, null);
    }

    /**
     * GONE also frees the view's layout space; a null content view makes hide and show do nothing.
     */
    public void hide() {
        View view = this.getContentView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        View view = this.getContentView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
