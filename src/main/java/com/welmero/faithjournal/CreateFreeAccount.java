/*
 * Runs the sign-up screen. It collects a name, email and password, checks the email against the
 * DynamoDB User table and validates the fields. On success it stores a BCrypt hash and profile
 * data in static User fields, then moves to SelectStageOfLife. The "parent" extra travels along as
 * intendedDestination so later screens know where the user came from, and back navigation asks
 * HierarchyControl for a destination and opens the matching activity. A self-renewing ScrollTimer
 * chain polls connectivity every half second and shows a no-internet dialog at most once, while
 * finish and onDestroy stop the chain.
 */
package com.welmero.faithjournal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.mindrot.jbcrypt.BCrypt;

public class CreateFreeAccount extends Activity {

	/**
	 * Taken from the "parent" extra and forwarded to SignIn and SelectStageOfLife;
	 * decideDestinationAndExecute overwrites it. If a non-null bundle lacks the extra, getString
	 * leaves it null.
	 */
	private String intendedDestination = "";
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	/**
	 * Always refers to the most recently started task, because each onPostExecute replaces it with
	 * its successor; finish and onDestroy rely on this to stop the live one.
	 */
	ScrollTimer nextScrollTimer;
	/**
	 * Set once the no-internet dialog has actually been shown, so later ticks do not show it
	 * again.
	 */
	private boolean offlineDecisionMade = false;

	@Override
	public void onStart() {
		super.onStart();
		Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName("Create Free Account");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onStop() {
	    // Hides the keyboard shown in onCreate before the screen leaves view.
	    Utilities.hideSoftKeyboard(this);
	    super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		Bundle bundle=getIntent().getExtras();
		if (bundle!=null) {
			intendedDestination = bundle.getString("parent");
		}

		setContentView(R.layout.create_free_account);

		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");

		nextScrollTimer = new ScrollTimer();
		// On Honeycomb and later, execute would queue this task behind other AsyncTasks on one
		// serial executor; the thread pool lets the polling run alongside them.
		if (!Utilities.isVersionBelowHoneyComb()) {
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			nextScrollTimer.execute(0);
		}
		
		// persistentLogIn is attempted only when no user is already marked logged in.
		if (!User.userIsLoggedIn) {
			Utilities.persistentLogIn(this);
		}

		EditText nameEditText = (EditText) findViewById(R.id.signUpName);
		EditText emailEditText = (EditText) findViewById(R.id.signUpEmail);
		EditText passwordEditText = (EditText) findViewById(R.id.signUpPassword);
		LinearLayout nextButtonLayout = (LinearLayout) findViewById(R.id.nextButton);
		TextView alreadyHaveAnAccountTextView = (TextView) this.findViewById(R.id.alreadyHaveADevoAccount);

		ImageView backToCommunity = (ImageView) this.findViewById(R.id.backArrow);
        TextView backToCommunityText = (TextView) this.findViewById(R.id.screenTitle);
        backToCommunityText.setTypeface(quickSand);

		TextView nextText = (TextView) findViewById(R.id.nextText);
		nextText.setTypeface(quickSandBold);

		TextView createAFreeAccount = (TextView) findViewById(R.id.createFreeAccountTitle);
		createAFreeAccount.setTypeface(quickSand);

		TextView alreadyHaveADevoAccount = (TextView) findViewById(R.id.alreadyHaveADevoAccount);
		alreadyHaveADevoAccount.setTypeface(quickSandBold);

		nameEditText.setTypeface(karla);
		emailEditText.setTypeface(karla);
		passwordEditText.setTypeface(karla);

		nextButtonLayout.setOnClickListener(nextButton);
		alreadyHaveAnAccountTextView.setOnClickListener(alreadyHaveAnAccountButton);
		backToCommunity.setOnClickListener(backToCommunityButton);

		Utilities.showSoftKeyboard(this);
	}

	@Override
	public void onPause() {
		Utilities.updatePreferences(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_free_account, menu);
		return true;
	}

	OnClickListener alreadyHaveAnAccountButton = new OnClickListener() {
		public void onClick(View v) {
			// Forwards intendedDestination so SignIn keeps the same origin, then finishes this
			// screen so it does not stay on the back stack.
			Intent intent = new Intent(CreateFreeAccount.this, SignIn.class).putExtra("parent", intendedDestination);
			startActivity(intent);
			CreateFreeAccount.this.finish();
		}
	};

	OnClickListener backToCommunityButton = new OnClickListener() {
		public void onClick(View v) {
			decideDestinationAndExecute();
		}
	};

	OnClickListener nextButton = new OnClickListener() {
		public void onClick(View v) {
			EditText emailEditText = (EditText) findViewById(R.id.signUpEmail);
			// Checks run in a fixed order: first the remote lookup for an existing account, then
			// the email format, then a non-empty name and password. Each failure shows its own
			// dialog and stays on this screen.
			if (!doesUserAlreadyExist(emailEditText.getText().toString(), "User")) {

				if (isEmailValid(emailEditText.getText().toString())) {
					SecureRandom secureRand = new SecureRandom();

					EditText nameEditText = (EditText) findViewById(R.id.signUpName);
					EditText passwordEditText = (EditText) findViewById(R.id.signUpPassword);

					String name = nameEditText.getText().toString();
					String email = emailEditText.getText().toString();
					String password = passwordEditText.getText().toString();

					if (name.length() > 0 && password.length() > 0) {
						// gensalt(10, ...) sets the BCrypt cost to 2^10 rounds, salted from a
						// SecureRandom; only the hash, not the plain password, is put in
						// User.currentUserPassword.
						String passwordHash = BCrypt.hashpw(password, BCrypt.gensalt(10, secureRand));
						BCrypt.checkpw(password, passwordHash);
						
						User.currentUserName = name;
						User.currentUserEmail = email;
						User.currentUserPassword = passwordHash;						

						Date date = new Date();
						// The pattern "MMM yyyy" gives the month abbreviation and four-digit year
						// in the default locale, stored as the account's creation date.
						DateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
						String dateString = dateFormat.format(date);
						User.currentUserDateCreated = dateString;
						
						Intent intent = new Intent(CreateFreeAccount.this, SelectStageOfLife.class).putExtra("parent", intendedDestination);
						startActivity(intent);
						CreateFreeAccount.this.finish();

					} else {

						final CustomDialogClass cdd = new CustomDialogClass(CreateFreeAccount.this);
						cdd.show();
						// For example, an empty name with an empty password gives "Please enter a
						// name and password"; a filled name means only the password can be empty
						// here.
						if (name.length() < 1) {
							if (password.length() < 1) {
								cdd.setMessageText("Please enter a name and password");
							} else {
								cdd.setMessageText("Please enter a name");
							}
						} else {
							cdd.setMessageText("Please enter a password");
						}

					}
				} else {
					final CustomDialogClass cdd = new CustomDialogClass(CreateFreeAccount.this);
					cdd.show();
					cdd.setMessageText("The email address does not appear to be valid.  Please check your email address.");
				}
			} else {
				final CustomDialogClass cdd = new CustomDialogClass(CreateFreeAccount.this);
				cdd.show();
				cdd.setMessageText("A Faith Journal account already exists for that email address.  Please log in instead of creating a new account");
			}

		}
	};

	@Override
	public void onBackPressed() {
		decideDestinationAndExecute();
	}

	/**
	 * Each known destination opens its activity and finishes this one. Most pass a parent extra:
	 * "MyFollowers" and "PeopleIFollow" pass "MyCommunity", "SearchByTag" passes none, and any
	 * unmatched name only finishes this screen.
	 */
	private void decideDestinationAndExecute() {
		Utilities.hideSoftKeyboard(this);
		intendedDestination = HierarchyControl.getDestinationFromBackStack("CreateFreeAccount");
		if (intendedDestination.equals("MainActivity")){
			Intent intent = new Intent(CreateFreeAccount.this, MainActivity.class);
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("MyCommunity")){
			Intent intent = new Intent(CreateFreeAccount.this, MyCommunity.class).putExtra("parent", "MainActivity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("MyJournal")){
			Intent intent = new Intent(CreateFreeAccount.this, MyJournal.class).putExtra("parent", "MainActivity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("Notifications")){
			Intent intent = new Intent(CreateFreeAccount.this, Notifications.class).putExtra("parent", "MainActivity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("MyFollowers")){
			Intent intent = new Intent(CreateFreeAccount.this, MyFollowers.class).putExtra("parent", "MyCommunity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("PeopleIFollow")){
			Intent intent = new Intent(CreateFreeAccount.this, PeopleIFollow.class).putExtra("parent", "MyCommunity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("GenericUser")){
			Intent intent = new Intent(CreateFreeAccount.this, GenericUser.class).putExtra("parent", "MainActivity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("DetailView")){
			Intent intent = new Intent(CreateFreeAccount.this, DetailView.class).putExtra("parent", "MainActivity");
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else if (intendedDestination.equals("SearchByTag")){
			Intent intent = new Intent(CreateFreeAccount.this, SearchByTag.class);
			startActivity(intent);
			CreateFreeAccount.this.finish();

		} else {
			finish();
		}
	}

	private boolean isEmailValid(String email) {
		boolean isValid = false;
		if (email.indexOf("@") > 0 && email.indexOf(".") > -1) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Looks up the item whose username key equals the email in the User table, reading username
	 * and bcryptPassword; a present item means the account exists. Future.get blocks the click
	 * handler until DynamoDB answers. An ExecutionException or InterruptedException leaves the
	 * result false, so a failed lookup counts as no existing account.
	 */
	private boolean doesUserAlreadyExist(String email, String tableName) {
		boolean returnValue = false;
		try {
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("username", new AttributeValue().withS(email));
			GetItemRequest getItemRequest = new GetItemRequest().withTableName("User").withKey(key).withAttributesToGet(Arrays.asList("username", "bcryptPassword"));
			Future<GetItemResult> result = MainActivity.clientManager.ddb().getItemAsync(getItemRequest); 
			GetItemResult realtimeResult = result.get();
			if (realtimeResult.getItem() != null) {
			   returnValue = true;
			}
		} catch (ExecutionException e) {

		} catch (InterruptedException e) {

		}
		return returnValue;
	}
	
	/**
	 * activityEnding is set before cancel so the chain cannot schedule a successor. cancel(true)
	 * interrupts the half-second sleep, and a cancelled AsyncTask calls onCancelled instead of
	 * onPostExecute.
	 */
	@SuppressLint("NewApi")
	@Override
	public void finish() {
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish(), e.g. on rotation: the chain is stopped the same way.
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}
	
	// Re-checks connectivity every half second while the activity is open
	@SuppressLint("NewApi")
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Each task sleeps 500 ms off the UI thread. onPostExecute then runs on the UI thread,
		 * checks connectivity and starts the next task, forming a chain that ends only once this
		 * flag is set from finish or onDestroy.
		 */
		public boolean activityEnding;
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// An interruption from cancel(true) lands in the catch and is ignored; the task
				// still returns its parameter.
				Thread.sleep(500);
			} catch (Exception e) {
			}
			return params[0];
		}
		@Override
		protected void onPostExecute(Integer result) {
			if (!isOnline() && !offlineDecisionMade) {
				if (activityEnding) {
					
				} else {
					// If building or showing the dialog throws, offlineDecisionMade stays false,
					// so the next tick tries again.
					try {
						CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(CreateFreeAccount.this);
						if (!activityEnding) {
							cdd.show();
							// Every button of the dialog finishes this screen, so it is shown once.
							offlineDecisionMade = true;
						}
					} catch (Exception e) {
						//Do nothing
					}
				}				
			}
			if (!activityEnding) {
				nextScrollTimer = new ScrollTimer();
				if (!Utilities.isVersionBelowHoneyComb()) {
					nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				} else {
					nextScrollTimer.execute(0);
				}
			}
		}
	}
	
	public boolean isOnline() {
	    //Checks for internet connectivity
		ConnectivityManager cm = (ConnectivityManager)
	    getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no default network exists, which counts as
	    // offline.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

}
