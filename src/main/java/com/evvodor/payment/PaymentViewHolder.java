/*
 * Wraps one RecyclerView row and fetches its child views by id, keeping each view it finds in a
 * per-holder cache so that rebinding the same row skips findViewById. The typed getters and the
 * chainable set... methods all go through that one cached lookup, which casts the view to the type
 * the caller asks for.
 */
package com.evvodor.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> viewCache;
    private Context context;

    public PaymentViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        viewCache = new SparseArray<>();
    }

    /**
     * Returns the cached view, or looks it up in itemView and stores it. A null lookup is stored
     * too, but get then returns null again, so an id missing from the row is searched anew on each
     * call. The cast is unchecked: a view of another type fails with ClassCastException at the
     * caller's assignment, for example a Button asked for as an ImageView.
     */
    private <T extends View> T findCachedView(int viewId) {
        View v = viewCache.get(viewId);
        if (v == null) {
            v = super.itemView.findViewById(viewId);
            viewCache.put(viewId, v);
        }
        return (T) v;
    }

    public View getView(int viewId) {
        return findCachedView(viewId);
    }

    public TextView getTextView(int viewId) {
        return (TextView) getView(viewId);
    }

    public Button getButton(int viewId) {
        return (Button) getView(viewId);
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    public ImageButton getImageButton(int viewId) {
        return (ImageButton) getView(viewId);
    }

    public EditText getEditText(int viewId) {
        return (EditText) getView(viewId);
    }

    /**
     * The set... methods return this so calls can be chained, and each throws
     * NullPointerException when the id is not in the row.
     */
    public PaymentViewHolder setText(int viewId, String value) {
        TextView view = findCachedView(viewId);
        view.setText(value);
        return this;
    }

    public PaymentViewHolder setBackgroundResource(int viewId, int resid) {
        View view = findCachedView(viewId);
        view.setBackgroundResource(resid);
        return this;
    }

    public PaymentViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = findCachedView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    public PaymentViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = findCachedView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

}
