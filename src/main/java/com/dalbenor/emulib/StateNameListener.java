package com.dalbenor.emulib;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * This listener saves a user-entered name for a state being saved to the
 * exchange, in a background thread. It also reports an error
 * if the name is not specified.
 */
final class StateNameListener
    implements DialogInterface.OnClickListener
{
    final StateExchange exchange;
    final EditText nameField;
    final Activity activity;

    StateNameListener(StateExchange exchange, EditText nameField, Activity activity)
    {
        this.exchange = exchange;
        this.nameField = nameField;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        String name = nameField.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");

        if (!name.equals(""))
        {
            exchange.runAction(name);
        }
        else
        {
            // Must specify a name
            AppHelper.showDialog(activity, exchange.getString(R.string.empty_name_title), exchange.getString(R.string.empty_name_message), "Ok");
        }
    }
}
