/*
 * Starts data syncs under time and preference limits, shows a sync hint a limited number of times,
 * and runs an account dialog. startSync checks, in order, a 15-second guard on lastSyncMillis, the
 * auto_sync preference for background calls, and an optional 2-hour gap, and only then passes the
 * scoring data to the sync manager. The inner SyncDialog inflates the account view, wires logout,
 * account, auto-sync and sync-now controls, fetches and edits the email through post requests, and
 * listens to AvatarController. showSyncDialog keeps at most one dialog in syncDialog; the dismiss
 * listener unregisters it and clears the field.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public abstract class SyncActivityBase extends BaseAdActivity {
	void startSync(boolean bk, boolean checkElapsedTime, boolean uiFb, boolean fetchAll) {
		// Inside the 15000 ms window, only a foreground call that skips the elapsed check gets
		// feedback, the "OK!" toast; any other call returns silently.
		if (!UApp.isExpired(UApp.instance.lastSyncMillis, 15000L))
		{
			if (!checkElapsedTime && !bk)
				UApp.showToast(this, "OK!", false);
			return;
		}

		// check if completely disabled
		if (bk && !UApp.instance.getBooleanPref("auto_sync", true))
			return;

		if (checkElapsedTime)
		{
			long lastSyncTime = UApp.instance.getLongPref("last_sync_time", 0);
			if (!UApp.isExpired(lastSyncTime, 7200000L)) // wait for 2 Hrs
				return;
		}

		// After the sync is requested, an open dialog is refreshed so its progress panel shows the
		// new state.
		UApp.instance.syncManager.sync(uiFb, fetchAll, com.mimeno.jcross.scoring.BaseScoring.instance.getSyncData());
		if (syncDialog != null)
			syncDialog.updateSyncStatus();
	}

	@Override
	public void onFullscreenChanged(boolean fullscreen)
	{
		if (syncDialog != null)
			syncDialog.refreshView();
	}

	protected abstract void onSwitchAccount();
	protected abstract void onCreateAccount();
	protected abstract void onRecoverAccount();

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * The hint is shown only when all three views exist, it has been shown fewer than 3 times,
	 * 604800000 ms have passed since it was last stamped, and at least 50 qualifying puzzles
	 * exist.
	 */
	void showSyncHint(final View hintCont, View hintAnchor, View pageScroll)
	{
		if (pageScroll == null || hintCont == null || hintAnchor == null)
			return;

		if (UApp.instance.getIntPref("SYNC_HINT_SHOWN_TIMES2", 0) >= 3)
			return;

		if (!UApp.isExpired(UApp.instance.getLongPref("SYNC_HINT_SHOWN_LASTTIME2", 0), 604800000L))
			return;

		// Counts special-mode entries in groups that are not removable and stops at 50, because
		// the count only has to reach that threshold.
		int dz = 0;

		// stop counting once 50 entries are found
		outer:
		for (GameData.PuzzleGroup pg : UApp.instance.gameData.groups)
		{
			if (pg.isRemovable())
				continue;

			for (GameData.PuzzleEntry pe: pg.puzzleList)
			{
				if (pe.isSpecialMode() && ++dz >= 50)
					break outer;
			}
		}

		if (dz < 50)
			return;

		// With auto sync already on, the hint is not shown, but its timestamp is stamped so the
		// check waits another interval; the shown count does not go up.
		if (UApp.isAutoSyncEnabled())
		{
			UApp.instance.putLongPref("SYNC_HINT_SHOWN_LASTTIME2", System.currentTimeMillis());
			return;
		}

		// This is right-aligned, so the middle piece is placed at the anchor center's distance
		// from the scroll view's right edge.
		SeparatorDrawable.attachBackground(this, hintCont, hintAnchor, pageScroll, /*right*/ true, 100);
		hintCont.setVisibility(View.VISIBLE);

		View closeButton = hintCont.findViewById(ResourceIds2.syncHintClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing through the button counts as one showing, so regToo is true.
				hideSyncHint(hintCont, true);
			}
		});
	}

	/**
	 * With regToo true, both the shown count and the timestamp are written between beginPrefBatch
	 * and commitPrefBatch.
	 */
	void hideSyncHint(View hintCont, boolean regToo)
	{
		if (hintCont == null)
			return;

		hintCont.setVisibility(View.GONE);
		if (regToo)
		{
			UApp.instance.beginPrefBatch();

			UApp.instance.putIntPref("SYNC_HINT_SHOWN_TIMES2", 1 + UApp.instance.getIntPref("SYNC_HINT_SHOWN_TIMES2", 0));
			UApp.instance.putLongPref("SYNC_HINT_SHOWN_LASTTIME2", System.currentTimeMillis());

			UApp.instance.commitPrefBatch();
		}
	}

	/**
	 * The account dialog; it registers as an AvatarController listener in initDialogView, and
	 * showSyncDialog's dismiss listener removes it.
	 */
	class SyncDialog extends MessageDialog implements AvatarController.LoadListener
	{
		View dialogView;
		BaseAdActivity ctx;
		TextView emailLabel;
		AvaView avatarView;
		ImageView editIcon;
		EditText emailEdit;
		TextView emailText;
		View emailRow;
		/**
		 * Set while updateAccountInfo changes the checkbox in code, so that change does not write
		 * the preference or start a sync.
		 */
		private boolean updatingEmail;
		CheckBox autoSyncCheck;
		/**
		 * fetchingEmail is true while a getemail request is in flight; emailKnown becomes true
		 * once a reply parses; knownEmail holds the last server value or accepted change.
		 */
		private boolean fetchingEmail;
		private boolean emailKnown;
		private String knownEmail;
		private AccountFlow.LoginCallback userInfo;
		View syncNowRow;
		View logoutRow;

		private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					submitEmail();
					return true;
				}

				return false;
			}
		};

		/**
		 * After confirmation, resets the avatar to id 0. On success the avatar view is hidden; an
		 * error that is not a cancel code shows a message, but only while the activity is started.
		 */
		private View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				MessageDialog dialog = new MessageDialog(ctx);
				dialog.setTitle(UApp.localizeText(getString(ResourceIds3.resetAvatarConfirm)));
				dialog.addButtonRes(ResourceIds3.cancel, null);
				dialog.addButtonRes(ResourceIds3.ok, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AvatarHelper.changeAvatar(0, new ApiRequest.ResponseHandler()
						{
							@Override
							public void onResult(ApiRequest request, int errorCode, byte[] result, String text)
							{
								if (errorCode == 0)
								{
									avatarView.setVisibility(View.GONE);
									UApp.showToastRes(ctx, ResourceIds3.ok, false);
								}
								else if (!ApiRequest.isCancelCode(errorCode) && isStarted())
								{
									String message = ApiRequest.getErrorMessage(ctx, errorCode, text);
									MessageDialog.showMessage(ctx, message, ResourceIds.icError);
								}
							}
						});
					}
				});
				dialog.show(true);

				return true;
			}
		};

		SyncDialog(BaseAdActivity activity)
		{
			super(activity);
			ctx = activity;
		}

		private void submitEmail()
		{
			// Trimmed and lowercased with Locale.US, so an input that differs from knownEmail only
			// in spaces or letter case compares equal to a lowercase knownEmail.
			final String newEmail = emailEdit.getText().toString().trim().toLowerCase(Locale.US);
			if (!AccountFlow.isValidEmail(newEmail))
			{
				MessageDialog.createFromResource(ctx, ResourceIds3.invalidEmail);
				return;
			}

			// hide kb
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when the edit field is attached to a window.
				if (imm != null && emailEdit.getWindowToken() != null)
					imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
			}

			// set back UI
			editIcon.setVisibility(View.GONE);
			emailEdit.setVisibility(View.GONE);
			emailText.setVisibility(View.VISIBLE);

			// check if same email value
			if (Util.equalsOrBothEmpty(newEmail, knownEmail))
				return;

			if (!AccountFlow.isLoggedIn())
				return;

			emailText.setText("...");
			ArrayList<ApiRequest.RequestParam> params = new ArrayList<ApiRequest.RequestParam>();
			AccountFlow.addSessionParams(params, true);
			params.add(new ApiRequest.RequestParam("op", "chemail"));
			params.add(new ApiRequest.RequestParam("param", newEmail));
			ApiRequest.startPostRequest(UApp.plainPostA, params, null, null, false, new ApiRequest.ResponseHandler()
			{
				@Override
				public void onResult(ApiRequest request, int errorCode, byte[] result, String text)
				{
					// The reply is dropped once the dialog is closed. On failure the error text
					// replaces the email while knownEmail stays as it was.
					if (!emailKnown || !dialog.isShowing())
						return;

					if (errorCode == 0)
					{
						knownEmail = newEmail;
						emailText.setText(knownEmail);
					}
					else
					{
						emailText.setText(ApiRequest.getErrorMessage(ctx, errorCode, text));
					}
				}
			});
		}

		/**
		 * Returns false when logged out, so showSyncDialog drops the dialog. Otherwise it builds
		 * the view, registers the avatar listener, wires every control, fills the account info,
		 * then adds the content and sets the sync status.
		 */
		private boolean initDialogView(AccountFlow.LoginCallback pInfo)
		{
			userInfo = pInfo;

			if (!AccountFlow.isLoggedIn())
				return false;

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			dialogView = inflater.inflate(ResIds.syncDialog, null);
			emailLabel = (TextView)dialogView.findViewById(ResourceIds2.accountName);
			avatarView = (AvaView)dialogView.findViewById(ResourceIds2.avatar);
			emailText = (TextView)dialogView.findViewById(ResourceIds2.email);
			emailEdit = (EditText)dialogView.findViewById(ResourceIds2.emailEdit);
			emailEdit.setVisibility(View.GONE);

			emailRow = dialogView.findViewById(ResourceIds2.emailRow);
			editIcon = (ImageView)dialogView.findViewById(ResourceIds2.emailEditBtn);
			editIcon.setVisibility(View.GONE);

			logoutRow = dialogView.findViewById(ResourceIds2.logout);
			autoSyncCheck = (CheckBox)dialogView.findViewById(ResourceIds2.autoSync);
			syncNowRow = dialogView.findViewById(ResourceIds2.syncNow);
			AvatarController.instance.addListener(this);

			logoutRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MessageDialog dialog = new MessageDialog(SyncActivityBase.this);
					dialog.setTitle(UApp.localizeText(getString(ResourceIds3.logoutConfirm)));
					dialog.addButtonRes(ResourceIds3.cancel, null);
					dialog.addButtonRes(ResourceIds3.ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Qualified with SyncDialog.this because the local confirmation dialog
							// shadows the field; the sync dialog is dismissed before logout
							// starts.
							SyncDialog.this.dialog.dismiss();
							AccountFlow.logout(getSyncActivity(), userInfo);
						}
					});
					dialog.show(true);
				}
			});

			emailText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					fetchEmail();
				}
			});

			dialogView.findViewById(ResourceIds2.createAccount).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					onCreateAccount();
				}
			});

			dialogView.findViewById(ResourceIds2.switchAccount).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					onSwitchAccount();
				}
			});

			dialogView.findViewById(ResourceIds2.recoverAccount).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					onRecoverAccount();
				}
			});

			autoSyncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (updatingEmail)
						return;

					// Saves the choice, lets loadEmail switch the sync icon, and on enabling
					// starts a sync with bk true, which now passes the preference check just
					// written.
					UApp.instance.putBooleanPref("auto_sync", isChecked);
					loadEmail();
					if (isChecked)
						startSync(true, false, true, true);
				}
			});

			syncNowRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A manual sync skips the 2-hour gap; within 15 seconds of the last sync it
					// only shows "OK!".
					startSync(/*bk*/ false, /*checkElapsedTime*/ false, /*uiFb*/ true, /*fetchAll*/ true);
				}
			});

			updateAccountInfo();

			addContentView(dialogView, 0, true);

			updateSyncStatus();
			return true;
		}

		@Override
		public void onStateChanged(AvatarController ctrl, boolean finished, boolean error, ArrayList users)
		{
			// Avatar updates that arrive before the view is inflated are ignored.
			if (avatarView != null)
				avatarView.refreshAvatar(ctx, ctrl, finished, error, users);
		}

		void refreshView()
		{
			updateSyncStatus();
			updateAccountInfo();
		}

		SyncActivityBase getSyncActivity() { return SyncActivityBase.this; }

		/**
		 * Expects a 4-byte big-endian marker equal to 534144606 followed by a string in
		 * Util.readString format. It returns null on a wrong marker or on an IOException, such as
		 * data shorter than 4 bytes.
		 */
		String parseEmail(byte [] data)
		{
			try
			{
				ByteArrayInputStream bas = new ByteArrayInputStream(data);
				DataInputStream kis = new DataInputStream(bas);
				int mark = kis.readInt();
				if (mark != 534144606)
				{
					return null;
				}

				return Util.readString(kis);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				UApp.instance.reportError(ioex, false);
				return null;
			}
		}

		void fetchEmail()
		{
			// The fetch runs at most once per dialog after success. While it is pending, the email
			// text loses its icon and stops reacting to taps.
			if (emailKnown || fetchingEmail || !AccountFlow.isLoggedIn())
				return;

			emailText.setText("...");
			emailText.setCompoundDrawables(null, null, null, null);
			emailText.setClickable(false);
			fetchingEmail = true;

			ArrayList<ApiRequest.RequestParam> params = new ArrayList<ApiRequest.RequestParam>();
			AccountFlow.addSessionParams(params, true);
			params.add(new ApiRequest.RequestParam("op", "getemail"));
			ApiRequest.startPostRequest(UApp.plainPostA, params, null, null, false, new ApiRequest.ResponseHandler()
			{
				@Override
				public void onResult(ApiRequest request, int errorCode, byte[] result, String text)
				{
					// Stale replies are ignored when the fetch was not pending, the dialog is
					// closed or the user has logged out.
					if (!fetchingEmail || !dialog.isShowing() || !AccountFlow.isLoggedIn())
						return;

					fetchingEmail = false;
					if (errorCode == 0)
					{
						knownEmail = parseEmail(result);
						if (knownEmail == null)
						{
							// A reply that fails to parse is turned into an error code so it takes
							// the shared error branch below.
							errorCode = 1300;
						}
						else
						{
							emailKnown = true;
							emailText.setText(knownEmail);
							editIcon.setVisibility(View.VISIBLE);
							// The first tap opens the editor filled with knownEmail and changes
							// the icon to done. Its listener is replaced, so the next tap submits;
							// submitEmail then hides the icon.
							editIcon.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									emailText.setVisibility(View.GONE);
									emailEdit.setVisibility(View.VISIBLE);
									emailEdit.setText("");
									emailEdit.append(knownEmail);
									emailEdit.requestFocus();
									emailEdit.setOnEditorActionListener(editorActionListener);
									editIcon.setImageResource(ResourceIds.icDone);
									editIcon.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											submitEmail();
										}
									});
								}
							});
						}
					}

					if (errorCode != 0)
					{
						emailText.setText(ApiRequest.getErrorMessage(ctx, errorCode, text));
						// Making the text clickable again lets a tap retry the fetch, since
						// emailKnown is still false.
						emailText.setClickable(true);
					}
				}
			});
		}

		void updateAccountInfo()
		{
			// If the session has ended, the dialog closes and the upload flow starts with the
			// stored callback.
			boolean loggedIn = AccountFlow.isLoggedIn();
			if (!loggedIn)
			{
				SyncDialog.this.dialog.dismiss();
				AccountFlow.startUpload(SyncDialog.this.ctx, UApp.instance.getProfileStore(), userInfo);
				return;
			}

			String emailValue = AccountFlow.getSessionName();
			if (emailValue == null) emailValue = "";

			emailLabel.setText(emailValue);

			avatarView.showAvatar(ctx, AvatarHelper.getSavedAvatar(), AvatarController.instance, 8);
			// The long-press reset is only offered when an avatar is shown.
			if (avatarView.hasAvatar())
				avatarView.setOnLongClickListener(avatarLongClickListener);

			autoSyncCheck.setEnabled(loggedIn);
			syncNowRow.setEnabled(loggedIn);
			updatingEmail = true;
			autoSyncCheck.setChecked(loggedIn && UApp.instance.getBooleanPref("auto_sync", true));
			updatingEmail = false;
		}

		void updateSyncStatus()
		{
			boolean syncing = UApp.instance.syncManager.isSyncing();

			View syncPanel = dialogView.findViewById(ResourceIds2.syncProgressPanel);
			// While syncing, the idle panel becomes INVISIBLE rather than GONE, so it keeps its
			// space in the layout.
			syncPanel.setVisibility(syncing ? View.VISIBLE : View.GONE);
			dialogView.findViewById(ResourceIds2.syncIdlePanel).setVisibility(syncing ? View.INVISIBLE : View.VISIBLE);

			View pi = dialogView.findViewById(ResourceIds2.syncProgress);
			// The spinner is started only if no animation is running and cleared only if one is,
			// so repeated calls do not restart it.
			if (syncing && pi.getAnimation() == null)
				pi.startAnimation(GameListActivity.createSpinAnimation(ctx, false));
			else if (!syncing && pi.getAnimation() != null)
				pi.clearAnimation();

			TextView lastSyncLabel = (TextView)dialogView.findViewById(ResourceIds2.lastSyncTime);
			long lastSyncTime = UApp.instance.getLongPref("last_sync_time_success", 0);
			lastSyncLabel.setVisibility(lastSyncTime != 0 ? View.VISIBLE : View.GONE);

			if (lastSyncTime != 0)
			{
				// show time label
				boolean today = UApp.daysBetween(System.currentTimeMillis(), lastSyncTime, 0, true) == 0;
				lastSyncLabel.setText(getString(ResourceIds3.lastSync) +
						UApp.localizedColon(true) + UApp.formatTimestamp(SyncActivityBase.this, lastSyncTime, !today, today));
			}
		}
	}

	protected TextView emailView;
	/**
	 * The dialog currently shown, or null; showSyncDialog uses it to prevent a second dialog.
	 */
	SyncDialog syncDialog;
	protected String email;

	protected void loadEmail()
	{
		email = AccountFlow.getSessionName();
		// The session name is always refreshed; the view is updated only when emailView exists.
		if (emailView == null)
			return;

		updateEmailView();
	}

	protected void updateEmailView()
	{
		// Signed in with auto sync on gives icSync; signed in with auto sync off gives icSyncOff;
		// not signed in gives icSync.
		int syncIcon = email != null ? UApp.isAutoSyncEnabled() ? ResourceIds.icSync : ResourceIds.icSyncOff : ResourceIds.icSync;
		if (email != null)
		{
			emailView.setText(email);
		}
		else
		{
			emailView.setText(getString(ResourceIds3.notSignedIn));
		}

		setTextDrawable(emailView, syncIcon, false);
	}

	void showSyncDialog(AccountFlow.LoginCallback pInfo)
	{
		// Returns without action if a dialog is already open or the user is logged out; a failed
		// init clears the field again.
		if (syncDialog != null)
			return;

		if (!AccountFlow.isLoggedIn())
			return;

		syncDialog = new SyncDialog (this);
		if (syncDialog.initDialogView(pInfo))
		{
			syncDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Unregisters the listener added in initDialogView before clearing the field,
					// so a later showSyncDialog can open a new dialog.
					if (syncDialog != null)
						AvatarController.instance.removeListener(syncDialog);
					syncDialog = null;
				}
			});
			syncDialog.show(true);
		}
		else syncDialog = null;
	}
}
