/*
 * Shows an about dialog with no title bar, built from the about layout. The OK text, the close
 * icon and an email link all go to the one onClick. onCreate replaces the email link's id with 3
 * so that onClick can tell it apart. That link opens a chooser for a plain-text email with a fixed
 * recipient and subject, started from the owning activity, and every click then dismisses the
 * dialog.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogAbout extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public Dialog dialog;
    public TextView okButton;
    private ImageView exitIcon;
    private String messageText;
    /**
     * The message view only exists once onCreate has set the layout, so call this after the dialog
     * is created; the text is also kept in messageText.
     */
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.dialogMessage);
        message.setText(messageText);
    }



    public CustomDialogAbout(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_about);
        okButton = (TextView) findViewById(R.id.dialogOK);
        okButton.setOnClickListener(this);
        exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
        TextView emailButton = (TextView) findViewById(R.id.emailButton);
        // onClick matches on the id 3 that replaces the resource id here; the OK text and the
        // close icon keep their resource ids and fall through to a plain dismiss.
        emailButton.setId(3);
        emailButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == 3) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question about Faith Journal");
            // Started through the activity saved by the constructor; the dialog is dismissed below
            // whether or not the user picks an email app.
            dialogActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        dismiss();
    }

}
