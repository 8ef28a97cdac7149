/*
 * Error dialog for a journal entry that could not be loaded, shown over either a DetailView or a
 * GenericUser screen. Each constructor keeps the screen it is given. Any click on OK or the close
 * icon dismisses the dialog and then calls that screen's handleLoadFailure.
 */
package com.welmero.faithjournal;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogFailedToRetrieveJournalEntry extends Dialog implements android.view.View.OnClickListener {

    public Dialog dialog;
    public TextView okButton;
    private ImageView exitIcon;
    public GenericUser genericUserActivity = null;
    public DetailView detailViewActivity = null;
    private String messageText;
    /**
     * Only usable after onCreate, which loads the layout that holds the message view.
     */
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.dialogMessage);
        message.setText(messageText);
    }

    public CustomDialogFailedToRetrieveJournalEntry(DetailView activity) {
        super(activity);
        this.detailViewActivity = activity;
    }

    public CustomDialogFailedToRetrieveJournalEntry(GenericUser activity) {
        super(activity);
        this.genericUserActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_sign_in);
        okButton = (TextView) findViewById(R.id.dialogOK);
        okButton.setOnClickListener(this);
        exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before the callback; each constructor sets only one of the two references, so
        // only the owning screen's handleLoadFailure runs.
        dismiss();
        if (genericUserActivity != null) genericUserActivity.handleLoadFailure();
        if (detailViewActivity != null) detailViewActivity.handleLoadFailure();
    }

}
