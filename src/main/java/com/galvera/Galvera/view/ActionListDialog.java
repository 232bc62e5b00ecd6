package com.galvera.Galvera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.ActionList;

public final class ActionListDialog
extends Dialog {
    public ActionListListener listener = null;
    ActionList model = null;
    private LinearLayout buttonContainer = null;
    private TextView titleView = null;

    public ActionListDialog(Context context) {
        super(context);
        this.requestWindowFeature(1);
        this.setContentView(R.layout.galvera_action_list);
        this.buttonContainer = (LinearLayout)this.findViewById(R.id.actionlistButtonContainer);
        this.buttonContainer.removeAllViews();
        this.titleView = (TextView)this.findViewById(R.id.actionListTitle);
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
        for (int i = 0; i < actionList.items.size(); ++i) {
            boolean bl = i == actionList.cancelIndex;
            boolean bl2 = i == actionList.destructiveIndex;
            this.addButton(i, actionList.items.get(i), bl, bl2);
        }
    }

    public final void addButton(final int n, String string, final boolean bl, boolean bl2) {
        LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
        Button button = (Button)layoutInflater.inflate(R.layout.galvera_action_list_button, null);
        button.setText(string);
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        if (bl2) {
            button.setBackgroundResource(R.drawable.galvera_action_list_destructive);
        } else if (bl) {
            button.setBackgroundResource(R.drawable.galvera_action_list_cancel);
        } else {
            button.setBackgroundResource(R.drawable.galvera_action_list_option);
        }
        ((LinearLayout.LayoutParams)button.getLayoutParams()).setMargins(2, 2, 2, 2);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View view) {
                if (ActionListDialog.this.listener != null) {
                    if (bl) {
                        listener.onModelChosen(ActionListDialog.this.model);
                    } else {
                        listener.onIndexSelected(n);
                    }
                }
                ActionListDialog.this.dismiss();
            }
        });
        this.buttonContainer.addView(button, n);
    }

    public final void setActionTitle(String string) {
        this.titleView.setText(string);
    }

    public static interface ActionListListener {
        public void onIndexSelected(int index);

        public void onModelChosen(ActionList actionList);
    }

}
