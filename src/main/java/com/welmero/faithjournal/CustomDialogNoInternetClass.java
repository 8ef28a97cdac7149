/*
 * Tells the user there is no Internet connection and offers two choices: add a journal entry
 * offline, or exit. onCreate relabels the join-community layout's two buttons as Add and Exit and
 * fills in the fixed message itself. Every click finishes the owning activity. Add first starts
 * AddNewJournalEntry, while Exit and the close icon only finish the owner and dismiss the dialog.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogNoInternetClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public Dialog dialog;
    public TextView addButton;
    public TextView exitButton;
    Typeface karla;
    private String messageText;
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        // Forces black text, so the message is black whether onCreate sets it or a later caller
        // does.
        TextView message = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        message.setTextColor(Color.BLACK);
        message.setText(messageText);
    }



    public CustomDialogNoInternetClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
    }

    public CustomDialogNoInternetClass(Activity activity, String intendedDestinationInput) {
        super(activity);
        this.dialogActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_join_community);
        karla = Typeface.createFromAsset(getContext().getAssets(),"fonts/karla_regular.ttf");
        TextView addButton = (TextView) findViewById(R.id.listViewLogIn);
        addButton.setText("Add");
        addButton.setId(1);
        addButton.setOnClickListener(this);
        TextView exitButton = (TextView) findViewById(R.id.listViewSignUp);
        exitButton.setText("Exit");
        exitButton.setId(2);
        exitButton.setOnClickListener(this);
        ImageView exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
        TextView forgotPasswordItSeemsYouTookText = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        forgotPasswordItSeemsYouTookText.setTypeface(karla);
        // Called last, after setContentView has loaded the view it writes to and the Karla font
        // has been applied.
        setMessageText("You are not connected to the Internet. You can add to your journal offline or exit the app until your Internet connection returns.");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1) {
            Intent rejoice = new Intent(dialogActivity, AddNewJournalEntry.class);
            dialogActivity.startActivity(rejoice);
        }
        // Runs for Add, Exit and the close icon alike; after Add, the entry screen has already
        // been started, so only the owner closes.
        dialogActivity.finish();
        dismiss();
    }

}
