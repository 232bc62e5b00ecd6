/*
 * Shows an ActionList as a dialog with no title bar, one full-width button per item, and reports
 * the user's choice to an ActionListListener. The two-argument constructor builds the layout
 * through the one-argument constructor, stores the model, then adds one button per item in item
 * order. The cancel-index button and cancelling the dialog both hand the whole model to
 * onModelChosen. Any other button reports its position to onIndexSelected, and every click
 * dismisses the dialog.
 */
package com.galvera.Galvera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.ActionList;

public final class ActionListDialog
extends Dialog {
    /**
     * Read when a button is clicked or the dialog is cancelled, not at construction, so it can be
     * assigned after the buttons exist; while it is null, a choice is dropped but the dialog still
     * closes.
     */
    public ActionListListener listener = null;
    ActionList model = null;
    private LinearLayout buttonContainer = null;
    private TextView titleView = null;

    public ActionListDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView adds content, which is why
        // it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.galvera_action_list);
        this.buttonContainer = (LinearLayout)this.findViewById(R.id.actionlistButtonContainer);
        // Clears any children the layout declares, so the container holds only buttons from
        // addButton and each child position equals its item index.
        this.buttonContainer.removeAllViews();
        this.titleView = (TextView)this.findViewById(R.id.actionListTitle);
        // Cancelling, for example with the back key, is reported like the cancel button: the
        // listener receives the model, not an index.
        this.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (ActionListDialog.this.listener != null) {
                    ActionListDialog.this.listener.onModelChosen(ActionListDialog.this.model);
                }
            }
        });
    }

    public ActionListDialog(Context context, ActionList actionList) {
        this(context);
        this.model = actionList;
        this.setActionTitle(actionList.title);
        // A cancelIndex or destructiveIndex that matches no item, such as -1, leaves every button
        // styled as a plain option.
        for (int i = 0; i < actionList.items.size(); ++i) {
            boolean isCancel = i == actionList.cancelIndex;
            boolean isDestructive = i == actionList.destructiveIndex;
            this.addButton(i, actionList.items.get(i), isCancel, isDestructive);
        }
    }

    /**
     * The index is also the child position in the container, so it must not exceed the number of
     * buttons already added; the constructor meets this by adding 0, 1, 2 and so on in order.
     */
    public final void addButton(final int index, String label, final boolean isCancel, boolean isDestructive) {
        LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
        Button button = (Button)layoutInflater.inflate(R.layout.galvera_action_list_button, null);
        button.setText(label);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Destructive styling wins over cancel styling. An index that is both still behaves as
        // cancel, because the click handler checks only isCancel.
        if (isDestructive) {
            button.setBackgroundResource(R.drawable.galvera_action_list_destructive);
        } else if (isCancel) {
            button.setBackgroundResource(R.drawable.galvera_action_list_cancel);
        } else {
            button.setBackgroundResource(R.drawable.galvera_action_list_option);
        }
        ((LinearLayout.LayoutParams)button.getLayoutParams()).setMargins(2, 2, 2, 2);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View view) {
                if (ActionListDialog.this.listener != null) {
                    if (isCancel) {
                        listener.onModelChosen(ActionListDialog.this.model);
                    } else {
                        listener.onIndexSelected(index);
                    }
                }
                // Every click dismisses the dialog, with or without a listener. Dismissing does
                // not fire the cancel listener, so the cancel button reports the model once, not
                // twice.
                ActionListDialog.this.dismiss();
            }
        });
        this.buttonContainer.addView(button, index);
    }

    public final void setActionTitle(String title) {
        this.titleView.setText(title);
    }

    public static interface ActionListListener {
        public void onIndexSelected(int index);

        public void onModelChosen(ActionList actionList);
    }

}
