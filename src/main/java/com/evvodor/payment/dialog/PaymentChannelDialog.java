/*
 * Shows the given payment channels as a list of names in a transparent dialog. A row tap dismisses
 * the dialog and reports the row's position to the hosting activity, which onAttach requires to
 * implement OnChannelSelectedListener. The close button dismisses the dialog and reports a cancel
 * to the OnDialogChoiceListener passed to newInstance.
 */
package com.evvodor.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvodor.payment.PaymentChannel;
import com.evvodor.payment.PaymentViewHolder;
import com.evvodor.payment.R;

import java.util.List;

/**
 * Dialog that lists the available payment channels.
 * <p/>
 * The hosting activity needs to implement {@link PaymentChannelDialog.OnChannelSelectedListener}.
 */
public class PaymentChannelDialog extends DialogFragment {

    private List<PaymentChannel> channels;
    private OnChannelSelectedListener listener;
    private OnDialogChoiceListener choiceListener;

    /**
     * The channel list is held as given and read by the adapter when the dialog is built.
     */
    public static PaymentChannelDialog newInstance(List<PaymentChannel> channels, OnDialogChoiceListener choiceListener) {

        final PaymentChannelDialog fragment = new PaymentChannelDialog();
        fragment.channels = channels;
        fragment.choiceListener = choiceListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_TransparentWin);
        dialog.setContentView(R.layout.fragment_payment_list);
        // Closing dismisses first and then reports onChoice with isCancel true. choiceListener
        // may be null.
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != choiceListener) {
                    choiceListener.onChoice(dialog, true);
                }
            }
        });
        RecyclerView recyclerView = dialog.findViewById(R.id.list);
        recyclerView.setAdapter(new ChannelAdapter(channels));
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelSelectedListener) {
            listener = (OnChannelSelectedListener) context;
        } else {
            // Attaching to a host that does not implement OnChannelSelectedListener fails at once
            // with this exception, which names the host.
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; row clicks read it, so they rely on the dialog still being attached.
        listener = null;
    }

    class ChannelAdapter extends RecyclerView.Adapter<PaymentViewHolder> {

        private List<PaymentChannel> channels;

        public ChannelAdapter(List<PaymentChannel> channels) {
            this.channels = channels;
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row gets its own PaymentViewHolder built on the fragment's context, so its
            // child views are cached per row.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_payment, null, false);
            return new PaymentViewHolder(getContext(), view);
        }

        @Override
        public void onBindViewHolder(final PaymentViewHolder holder, final int position) {
            // The bound position is captured in the click listener and indexes the list given to
            // newInstance, so onChannelSelected(2) means the third channel.
            PaymentChannel channel = channels.get(position);
            holder.setText(R.id.title, channel.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before telling the host; a row tap never calls choiceListener.
                    dismiss();
                    listener.onChannelSelected(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }

    /**
     * which is the zero-based index into the channel list.
     */
    public interface OnChannelSelectedListener {
        void onChannelSelected(int which);
    }

    public interface OnDialogChoiceListener {
        void onChoice(DialogInterface dialog, boolean isCancel);
    }
}
