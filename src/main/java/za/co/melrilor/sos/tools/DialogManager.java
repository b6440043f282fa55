/*
 * Wraps an AlertDialog.Builder tied to one activity. newAlert starts a fresh builder with the
 * dialog_alert layout as its view, the button methods add buttons to that same builder, and create
 * builds the dialog. newAlert must be called first, because the other methods use the builder
 * field it sets.
 */
package za.co.melrilor.sos.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import za.co.melrilor.sos.R;

public class DialogManager {

    Activity activity;

    AlertDialog.Builder builder;

    public DialogManager(Activity a) {
        activity = a;
    }


    public AlertDialog.Builder newAlert() {
        builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        builder.setView(layoutInflater.inflate(R.layout.dialog_alert, null));

        return builder;
    }

    public AlertDialog.Builder setPositiveButton(String msg, DialogInterface.OnClickListener buttonClick) {
        return builder.setPositiveButton(msg, buttonClick);
    }

    public AlertDialog.Builder setNegativeButton(String msg, DialogInterface.OnClickListener buttonClick) {
        return builder.setNegativeButton(msg, buttonClick);
    }

    public Dialog create() {
        return builder.create();
    }


}
