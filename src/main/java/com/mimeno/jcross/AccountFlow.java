/*
 * Runs the app's account dialogs (login, registration, password reset) and the puzzle-publishing
 * upload against server endpoints. The public entry points (publish, startUpload, logout) each
 * build a FlowState that carries the activity, request holder, callbacks, puzzle data and typed
 * form inputs between dialogs. requestUpload sends users without a stored session to
 * showAuthDialog, whose submit sends a request through sendRequest. The response handler stores
 * the session or parses a puzzle-info reply, then calls requestUpload again or reopens the auth
 * dialog, so control loops through dialogs until the upload succeeds or the user cancels. The
 * session id and token live in app preferences, and isLoggedIn needs both to be non-empty.
 */
package com.mimeno.jcross;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mimeno.jcross.g.Scoring;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.LimitedLinearLayout;

import unnamed.UsernameFilter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

// Cloud account and puzzle upload flow (login, registration, password reset, publish).
public abstract class AccountFlow {
	// auth flow states
	private static final int MODE_UPLOAD = 0;
	private static final int MODE_LOGIN = 1;
	private static final int MODE_REGISTER = 2;
	private static final int MODE_RESET_REQUEST = 3;
	private static final int MODE_RESET_CODE = 4;
	
	/**
	 * These select how many ints parsePuzzleInfo reads after the puzzle id: V0 reads only the id,
	 * V1 adds the revision, V2 adds the checksum. sendRequest only passes V0.
	 */
	private static final int PUZZLE_INFO_RESPONSE_V0 = 0;
	private static final int PUZZLE_INFO_RESPONSE_V1 = 1;
	private static final int PUZZLE_INFO_RESPONSE_V2 = 2;
	
	/**
	 * Passwords shorter than this after trimming are rejected before any request is sent.
	 */
	private static final int MINIMUM_PASSWORD_LENGTH = 5;
	/**
	 * Prepended to the password before SHA-256 in hashPassword, so changing it changes every hash
	 * sent for login, registration and reset.
	 */
	private static final String PASSWORD_SALT = "YOUR_PASSWORD_SALT";
	/**
	 * Upper bound used by isValidName; the lower bound there is 3.
	 */
	private static final int USERNAME_MAX_LENGTH = 32;
	
	/**
	 * checkPublishable blocks publishing until the downloaded group reports at least this many
	 * solved puzzles.
	 */
	private static final int PUBLISH_MIN_SOLVED_COUNT = 70;
	/**
	 * Once the solved count has been met, a boolean pref under this key is set and the count is
	 * not checked again.
	 */
	private static final String PUBLISH_KEY = "PUBLISH_LIMIT_SOLVED";
	
	// request code of the account picker
	private static final int AUTH_TOKEN_REQ_ID = 10070;
	
	/**
	 * Gets true after a session is stored, and false after logout or after an upload reply
	 * containing "Login required".
	 */
	public static interface LoginCallback {
		public void onResult(boolean login);
	}
	
	/**
	 * Holds the request in flight and its progress dialog. A response whose request is no longer
	 * the one stored here is ignored, and dismissing the dialog cancels the stored request.
	 */
	public static class RequestHolder {
		ApiRequest request;
		Dialog dialog;
	}
	
	/**
	 * Per-flow state shared by every dialog and response handler of one flow; one instance is
	 * created by each public entry point.
	 */
	public static class FlowState {
		LoginCallback callback;
		BaseAdActivity activity;
		RequestHolder holder;
		
		PuzzleCatalog.UserPuzzle puzzle;
		Runnable onDone;
		CommentDialogs.Callback listener;
		/**
		 * Set by checkPublishable from the board's hashState and sent as the "hash" upload
		 * parameter.
		 */
		int puzzleHash;
		/**
		 * Filled by parsePuzzleInfo from the first int after the reply header. sendRequest then
		 * reads it as a status: 2 after a reset request opens code entry, and 1 after an upload
		 * marks the puzzle uploaded and shows a dialog.
		 */
		int puzzleId;
		int puzzleRevision;
		int puzzleChecksum;
		/**
		 * Becomes true once the tag picker is confirmed, even with nothing selected. Tags left
		 * unselected stay 0, and uploadPuzzle treats 0 as "no tag".
		 */
		boolean tagsLoaded;
		int tagOne, tagTwo;
		
		/**
		 * One of the MODE_ constants. It decides which fields the auth dialog shows and how
		 * sendRequest treats the reply.
		 */
		int mode;
		/**
		 * The last typed inputs are kept here so a dialog reopened after an error is refilled.
		 */
		String email;
		String password;
		String confirmation;
		String resetCode;
		/**
		 * True when the user jumps straight to code entry with the "have reset code" button; it
		 * hides the mailed-code description.
		 */
		boolean resetRequested;
		/**
		 * The account-picker result callback currently registered on the activity, if any.
		 */
		BaseAdActivity.LifecycleCallback resultListener;
		
		/**
		 * Forgets only the password; email, nickname and reset code are kept.
		 */
		void clearPassword() {
			password = null;
		}
		
		/**
		 * Does nothing if either field is null. Clearing the field after removal lets a new picker
		 * callback be registered without stacking on an old one.
		 */
		void removeResultListener() {
			if (resultListener != null && activity != null) {
				activity.removeLifecycleCallback(resultListener);
				resultListener = null;
			}
		}
	}
	
	/**
	 * Builds the raw parameter list. "idn1" is always added, even when null, while op and idn2 are
	 * skipped when null. For example, login gives op=login, idn1=email, idn2=hashed password, uid
	 * and lang.
	 */
	private static ArrayList buildRequestParams(String op, String value1, String value2, boolean addUid, boolean addLocale) {
		final ArrayList params = new ArrayList();
		if (op != null) {
			params.add(new ApiRequest.RequestParam("op", op));
		}
		params.add(new ApiRequest.RequestParam("idn1", value1));
		if (value2 != null) {
			params.add(new ApiRequest.RequestParam("idn2", value2));
		}
		if (addUid) {
			params.add(new ApiRequest.RequestParam("uid", UApp.getUuidHex32()));
		}
		if (addLocale) {
			params.add(new ApiRequest.RequestParam("lang", UApp.instance.getLanguageForUi()));
		}
		return params;
	}
	
	/**
	 * Sets flag bits 16 on the puzzle and writes its header back so the flag is stored, then runs
	 * the caller's onDone.
	 */
	private static void markPuzzleUploaded(FlowState flow) {
		flow.puzzle.setFlagBits(16, true);
		PuzzleCatalog.updateFileHeader(flow.activity, flow.puzzle);
		
		if (flow.onDone != null) {
			flow.onDone.run();
		}
	}
	
	/**
	 * Does nothing when no session is stored. The local session is cleared before the server
	 * answers, and the request has no dialog, so the local logout stands whatever the reply.
	 */
	private static void performLogout(final FlowState flow, final boolean showLoginDialog) {
		if (!isLoggedIn()) {
			return;
		}
	
		// The session prefs must be read here, before clearSession removes them.
		ArrayList params = AccountFlow.buildRequestParams(
			"logout",
			UApp.instance.getStringPref("user_session_id", null),
			UApp.instance.getStringPref("user_session_token", null),
			false,
			false);
		
		AccountFlow.clearSession();
		
		flow.clearPassword();
		
		AccountFlow.sendRequest(flow, UApp.accountEndpoint, params, null, null, false, 0, false, false);
		// Syncs again so the sync manager sees that no account is signed in.
		UApp.instance.syncManager.requestSync();
		
		if (flow.callback != null) {
			flow.callback.onResult(false);
		}
		
		// True only when logging out from the upload dialog, which then reopens the login form.
		if (showLoginDialog) {
			showAuthDialog(flow, MODE_LOGIN);
		}
	}
	
	/**
	 * Checks only the length (at least 5) and that '@' and '.' each occur somewhere. Their order
	 * is not checked, so "a.b@c" passes.
	 */
	static boolean isValidEmail(String email) {
		if (email != null && email.length() >= 5) {
			final int atIndex = email.indexOf('@');
			if (atIndex != -1) {
				final int dotIndex = email.indexOf('.');
				if (dotIndex != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs 3 to 32 chars, each an ASCII letter, an ASCII digit or one of the listed punctuation
	 * marks or a space. For example, "Ann Lee" passes, while "Zoë" fails because ë is outside the
	 * ASCII ranges.
	 */
	public static boolean isValidName(String name) {
		if (name != null && name.length() >= 3 && name.length() <= USERNAME_MAX_LENGTH) {
			for (int i = 0; i < name.length(); i++) {
				final char c = name.charAt(i);
				if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
						&& " _-+&?!():,.'\"".indexOf(c) <= -1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isValidPassword(String password) {
		return (password != null && password.length() >= MINIMUM_PASSWORD_LENGTH);
	}
	
	// asks for tags and for the upload confirmation, logging in first if needed
	private static void requestUpload(final FlowState flow) {
		if (!isLoggedIn()) {
			showAuthDialog(flow, MODE_LOGIN); // cloud upload operations welcome only logged in users
			return;
		}
		
		final PuzzleCatalog.UserPuzzle puzzle = flow.puzzle;
		// A flow started through startUpload has no puzzle, so once logged in it ends here.
		if (puzzle == null) {
			return;
		}
		
		// First pass: show the tag picker. On confirm, this method runs again and takes the else
		// branch because tagsLoaded is now set. Cancelling the picker ends the flow.
		if (!flow.tagsLoaded) {
			MA.showTagPicker(flow.activity, false, null, true, flow, new MA.ListCallback() {
				@Override
				public void onResult(Object extra, boolean confirmed, ArrayList selectedIndices) {
					if (!confirmed) {
						return;
					}
					
					flow.tagsLoaded = true;
					if (selectedIndices != null && !selectedIndices.isEmpty()) {
						final PuzzleCatalog.MapDefinition[] types = PuzzleCatalog.puzzleTypes;
						
						// Selected indices point into puzzleTypes, and the stored value is that
						// entry's group, not the index. Only the first two selections are used.
						flow.tagOne = types[((Integer)selectedIndices.get(0)).intValue()].group;
						if (selectedIndices.size() >= 2) {
							flow.tagTwo = types[((Integer)selectedIndices.get(1)).intValue()].group;
						}						
					}
					
					requestUpload(flow);
				}
			});
		} else {
			// Setting upload mode makes sendRequest parse the reply as puzzle info.
			flow.mode = MODE_UPLOAD;
			
			final LimitedLinearLayout contentView;
			final DialogUtil dialog = new DialogUtil(flow.activity);
			final Button submitButton;
			final LayoutInflater inflater = (LayoutInflater)flow.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			contentView = (LimitedLinearLayout)inflater.inflate(R.layout.upload_popup, null);
			BaseAdActivity.enableSoundFxReqByPref(contentView);
			
			((TextView)contentView.findViewById(R.id.upload_message)).setText(
				flow.activity.getString(R.string.upload_popup_title) + "\n\n" +
				flow.activity.getString(R.string.upload_popup_copyright) + "\u2764\ufe0f\ud83c\udfe0\ud83c\udf32\ud83c\udf4e\ud83c\udf08\u262f\ufe0f\n");
			
			final TextView usernameLabel = ((TextView)contentView.findViewById(R.id.upload_username));
			final CheckBox policy1 = (CheckBox)contentView.findViewById(R.id.upload_agree1);
			final CheckBox policy2 = (CheckBox)contentView.findViewById(R.id.upload_agree2);
			submitButton = (Button)contentView.findViewById(R.id.submit_button);
			
			final String username = UApp.instance.getStringPref("user_session_name", "");
			usernameLabel.setText(flow.activity.getString(R.string.nickname) + ": " + username);
			
			// Submit stays disabled until both policy boxes are checked; the click handler checks
			// them again before uploading.
			submitButton.setEnabled(false);
			
			DialogUtil.limitDialogHeight(flow.activity, contentView);
			
			dialog.addContentView(contentView, 1, false);
			
			final CompoundButton.OnCheckedChangeListener policyListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					submitButton.setEnabled(policy1.isChecked() && policy2.isChecked());
				}
			};
			policy1.setOnCheckedChangeListener(policyListener);
			policy2.setOnCheckedChangeListener(policyListener);
			
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (policy1.isChecked() && policy2.isChecked()) {
						dialog.dismiss();					
						uploadPuzzle(flow);
					}
				}
			});
			
			contentView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// Asks for confirmation first. OK closes the upload dialog and logs out with the login
			// form reopened.
			contentView.findViewById(R.id.upload_logout_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final DialogUtil logoutDialog = new DialogUtil(flow.activity);
					logoutDialog.setTitle(UApp.localizeText(flow.activity.getString(R.string.upload_popup_logout)));
					
					logoutDialog.addButtonRes(R.string.cancel_button, null);
					logoutDialog.addButtonRes(R.string.ok_button, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							performLogout(flow, true);
						}
					});
					
					logoutDialog.show(true);
				}
			});
			
			dialog.show(true);
		}
	}
	
	/**
	 * Returns silently if the saved file cannot be read. Author and title map to the two name
	 * fields. For example, author "" with title "Cat" sends "Cat" and ""; author "Ann" with title
	 * "Ann" sends "Ann" and ""; author "Ann" with title "Cat" sends "Ann" and "Cat".
	 */
	private static void uploadPuzzle(FlowState flow) {
		final byte[] data = PuzzleCatalog.readFileBytes(flow.puzzle.getSaveSuffix());
		if (data == null) {
			return;
		}
		
		final String authorName = flow.puzzle.getAuthor();
		final String titleName = flow.puzzle.getTitle();
		
		final String authorNative, titleNative;
		
		authorNative = authorName != null ? authorName : "";
		titleNative = titleName != null ? titleName : "";
		final String authorEng;
		final String titleEng;
		
		if (TextUtils.isEmpty(authorNative)) {
			authorEng = titleNative;
			titleEng = "";
		} else if (titleNative.equals(authorNative)) {
			authorEng = authorNative;
			titleEng = "";
		} else {
			authorEng = authorNative;
			titleEng = titleNative;
		}
		
		final ArrayList params = new ArrayList();
		
		// Adds the session id and token as idn1 and idn2, skipping empty values; no uid is added.
		addSessionParams(params, false);
		
		params.add(new ApiRequest.RequestParam("type", String.valueOf(flow.puzzle.isOpaque() ? 1 : 0)));
		params.add(new ApiRequest.RequestParam("bits", String.valueOf(flow.puzzle.getPaletteIndex())));
		params.add(new ApiRequest.RequestParam("hash", String.valueOf(flow.puzzleHash))); // hash code of a puzzle solution
		
		params.add(new ApiRequest.RequestParam("name_eng", authorEng));
		params.add(new ApiRequest.RequestParam("name_local", titleEng));
		
		params.add(new ApiRequest.RequestParam("fname", flow.puzzle.getSaveSuffix()));		
		params.add(new ApiRequest.RequestParam("lang", flow.puzzle.getLocale()));
		params.add(new ApiRequest.RequestParam("ver", "5"));
		
		// tag2 is sent only together with tag1
		if (flow.tagOne != 0) {
			params.add(new ApiRequest.RequestParam("tag1", String.valueOf(flow.tagOne)));
			if (flow.tagTwo != 0) {
				params.add(new ApiRequest.RequestParam("tag2", String.valueOf(flow.tagTwo)));
			}
		}
		
		final String boundary;
		// The boundary derived from the data is passed to both the body builder and the request,
		// so the body and its header agree. The file bytes go in the "image" part as image/png.
		final byte[] formData = ApiRequest.buildMultipartBody(boundary = ApiRequest.boundaryFor(data), params, "image", data, "image/png", "1");
		// Mode is set again just before sending, because the login or tag steps may have changed
		// it.
		flow.mode = MODE_UPLOAD;
		sendRequest(flow, UApp.uploadEndpoint, null, formData, boundary, true, R.string.upload_indicator, false, false);
	}
	
	public static boolean isLoggedIn() {
		return (!Util.isEmptyString(UApp.instance.getStringPref("user_session_id", null)) &&
			!Util.isEmptyString(UApp.instance.getStringPref("user_session_token", null)));
	}
	
	// sends a server request, optionally behind a progress dialog
	private static void sendRequest(
		final FlowState flow,
		ApiRequest.Endpoint endpoint,
		ArrayList params,
		byte[] bodyData,
		String multipartBoundary,
		final boolean withDialog,
		int dialogMessage,
		final boolean storeSession,
		final boolean forcePassInvalidation) {
		
		// The progress dialog is created here but shown only at the end, after the request is
		// stored in the holder, so its dismiss listener can cancel it. A message of 0 selects the
		// default text.
		flow.holder.dialog = withDialog ? DialogUtil.createLoadingDialogRes(flow.activity, dialogMessage == 0 ? R.string.request_in_progress : dialogMessage, true) : null;
		flow.holder.request = ApiRequest.startPostRequest(endpoint, params, bodyData, multipartBoundary, false, new ApiRequest.ResponseHandler() {
			@Override
			public void onResult(
				ApiRequest request,
				int errorCode,
				byte[] response,
				String connErrorText) {
				// Drops replies of requests that were replaced or cancelled, since cancelling
				// clears holder.request.
				if (request != flow.holder.request) {
					return;
				}
				
				flow.holder.request = null;
				if (flow.holder.dialog != null) {
					flow.holder.dialog.dismiss();
					flow.holder.dialog = null;
				}
				
				// errorCode 0 means the transport succeeded. Parsing can still turn it into 1300
				// or 1301, which then falls into the error branch below.
				if (errorCode == 0) {
					if (storeSession) {
						errorCode = storeSession(response);
					} else {
						// Only reset-request and upload replies are parsed as puzzle info; other
						// replies without a stored session are not parsed.
						if (flow.mode == MODE_RESET_REQUEST || flow.mode == MODE_UPLOAD) {
							errorCode = parsePuzzleInfo(flow, response, PUZZLE_INFO_RESPONSE_V0);
						}
					}
				}
				
				if (errorCode == 0) {
					if (flow.mode == MODE_REGISTER) {
						UApp.instance.logEvent("sign_up");
					} else if (flow.mode == MODE_LOGIN) {
						UApp.instance.logEvent("uc_sign_in");
						UApp.instance.logEvent("login");
					}
					
					// Login, registration and reset-code requests store a session. Success reports
					// true and continues to the upload; registration first shows a hint and
					// continues after OK.
					if (storeSession) {
						if (flow.callback != null) {
							flow.callback.onResult(true);
						}
						
						if (flow.mode == MODE_REGISTER) {
							DialogUtil dialog = new DialogUtil(flow.activity);
							dialog.setTitleRes(R.string.upload_register_hint);
							dialog.addButtonRes(R.string.ok_button, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									requestUpload(flow);
								}
							});
							dialog.show(true);
						} else {
							requestUpload(flow);
						}
					} else {
						if (flow.mode == MODE_RESET_REQUEST) {
							if (flow.puzzleId == 2) {
								flow.resetRequested = false;
								showAuthDialog(flow, MODE_RESET_CODE);
							}
						} else if (flow.mode == MODE_UPLOAD) {
							if (flow.puzzleId == 1) {
								markPuzzleUploaded(flow);
								
								final String text = flow.activity.getString(R.string.upload_load_update_error);
								DialogUtil.createDialog(flow.activity,
									text,
									null, false, false, false, 0, R.drawable.dialog_icon,
									null, false, 0, false, false);
							}
						}
					}
				} else {
					// Errors are shown only for dialog-backed requests that were not cancelled,
					// and only while the activity is resumed; otherwise they are dropped silently.
					if (withDialog && !ApiRequest.isCancelCode(errorCode)) {
						if (flow.activity.isResumed()) {
							final String errorMessage = ApiRequest.getErrorMessage(flow.activity, errorCode, connErrorText);
							final DialogUtil dialog = new DialogUtil(flow.activity);
							// Every request from the auth dialog passes true here, so any of its
							// errors reopens the auth dialog in the same mode once the error is
							// dismissed, with the typed inputs refilled.
							boolean doLoginPopup = forcePassInvalidation;
							
							Spannable spannable = null;
							// Upload errors are told apart by substrings of the message text. For
							// "Login required" the reopened dialog gets MODE_UPLOAD, which
							// showAuthDialog turns into the login form.
							if (flow.mode == MODE_UPLOAD) {
								if (errorMessage.contains("Login required")) {
									clearSession();
									flow.clearPassword();
									
									if (flow.callback != null) {
										flow.callback.onResult(false);
									}
									doLoginPopup = true;
								} else if (errorMessage.contains("Puzzle already uploaded")) {
									markPuzzleUploaded(flow);
								} else if (errorMessage.contains("Duplicate:")) {
									dialog.setTitleMovementMethod(new CommentDialogs.LinkMovement());
									spannable = new SpannableString(errorMessage);
									CommentDialogs.linkifyText(spannable, flow.listener != null ?
										new CommentDialogs.Callback() {
											@Override
											public void onClosed() {
												
											}
											@Override
											public void onSelected(final String url) {
												dialog.dismiss();
												if (flow.listener != null) {
													flow.listener.onSelected(url);
												}
											}
										} : null, flow.activity);
								}
							}
							
							// Any other message gets default link detection with the standard link
							// movement.
							if (spannable == null) {
								spannable = ApiRequest.linkify(errorMessage);
								dialog.setTitleMovementMethod(LinkMovementMethod.getInstance());
							}
							
							dialog.setTitle(spannable);
							
							dialog.addButtonRes(R.string.ok_button, null);
							
							if (doLoginPopup) {
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										showAuthDialog(flow, flow.mode);
									}
								});
							}
							dialog.show(true);
						}
					}
				}
			}
		});
		// The handler clears holder.request before dismissing this dialog itself, so only a
		// dismissal by the user cancels the pending request.
		if (flow.holder.dialog != null) {
			flow.holder.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (flow.holder.request != null) {
						flow.holder.request.cancel();
						flow.holder.request = null;
					}
					flow.holder.dialog = null;
				}
			});
			flow.holder.dialog.show();
		}
	}
	
	/**
	 * Reads big-endian ints. The first must equal the fixed signature, or 1300 is returned; the
	 * low 16 bits of the second must be 0, or 1301 is returned. A V0 reply therefore needs 12
	 * bytes, and a shorter one raises EOFException, which is reported and returns 1300.
	 */
	public static int parsePuzzleInfo(FlowState flow, byte[] data, int version) {
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			final int signature = dis.readInt();
			
			if (signature != 445621819) {
				return 1300;
			}
			
			// Only the low 16 bits are compared; the upper bits are ignored.
			final int version2 = dis.readInt() & 0xFFFF;
			if (version2 > 0) {
				return 1301;
			}
			
			flow.puzzleId = dis.readInt();
			if (version >= PUZZLE_INFO_RESPONSE_V1) {
				flow.puzzleRevision = dis.readInt();
				
				if (version >= PUZZLE_INFO_RESPONSE_V2) {
					flow.puzzleChecksum = dis.readInt();
				}
			}
			
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			UApp.instance.reportError(e, false);
			return 1300;
		}
	}
	
	/**
	 * Same header check as parsePuzzleInfo but with its own signature, followed by the user id,
	 * token and name as modified-UTF-8 strings with a 2-byte length prefix, and the avatar int. A
	 * short reply is reported and returns 1300 before any pref is written.
	 */
	private static int storeSession(byte[] data) {
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			final int signature = dis.readInt();
			
			if (signature != 445454786) {
				return 1300;
			}
			
			final int version = dis.readInt() & 0xFFFF;
			if (version > 0) {
				return 1301;
			}
			
			final int userId = dis.readInt();
			final String sessionToken = dis.readUTF();
			final String userName = dis.readUTF();
			final int userAvatar = dis.readInt();
			
			// The batch commits all five prefs together, so a read failure above never leaves a
			// half-stored session.
			UApp.instance.beginPrefBatch();
			UApp.instance.putStringPref("user_session_id", String.valueOf(userId));
			UApp.instance.putStringPref("user_session_token", sessionToken);
			UApp.instance.putStringPref("user_session_name", userName);
			UApp.instance.putIntPref("user_avatar", userAvatar);
			UApp.instance.putBooleanPref("ONCE_LOGGEDIN", true);
			UApp.instance.commitPrefBatch();
			
			// The cached saved bytes and scoring data are cleared so data from a previous account
			// is not reused, then a sync is requested.
			UApp.instance.savedBytes = null;
			Scoring.instance.cachedData = null;
			
			UApp.instance.syncManager.requestSync();
			
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			UApp.instance.reportError(e, false);
			return 1300;
		}
	}
	
	/**
	 * Removes the four session prefs but keeps ONCE_LOGGEDIN, and clears the same caches as
	 * storeSession.
	 */
	public static void clearSession() {
		UApp.instance.removePref("user_session_id");
		UApp.instance.removePref("user_session_token");
		UApp.instance.removePref("user_session_name");
		UApp.instance.removePref("user_avatar");
		UApp.instance.savedBytes = null;
		Scoring.instance.cachedData = null;
	}
	
	public static String getSessionName() {
		return isLoggedIn() ? UApp.instance.getStringPref("user_session_name", null) : null;
	}
	
	/**
	 * Builds a new dialog on each call. The password is dropped only when the mode changes, so a
	 * retry after an error in the same mode keeps it. Any mode other than register, reset request
	 * or reset code ends up as the login form.
	 */
	private static void showAuthDialog(final FlowState flow, final int mode) {
		if (flow.mode != mode) {
			flow.clearPassword();
		}
		
		flow.mode = mode;
		
		final DialogUtil dialog = new DialogUtil(flow.activity);
		final View contentView;
		final LayoutInflater inflater = (LayoutInflater)flow.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contentView = inflater.inflate(R.layout.login_popup, null);
		BaseAdActivity.enableSoundFxReqByPref(contentView);
		
		final EditText email = (EditText)contentView.findViewById(R.id.login_email);
		final EditText password = (EditText)contentView.findViewById(R.id.login_password);
		final EditText confirmation = (EditText)contentView.findViewById(R.id.confirm_password);
		final EditText resetCode = (EditText)contentView.findViewById(R.id.reset_code);
		
		// The confirmation field is used here as the optional nickname entry for registration.
		confirmation.setHint(flow.activity.getString(R.string.prompt_nickname) + " (" + flow.activity.getString(R.string.optional) + ")");
		
		if (!TextUtils.isEmpty(flow.email)) {
			email.append(flow.email);
		}
		
		// The password is refilled only in modes that send one; a reset request does not.
		if (flow.mode == MODE_REGISTER || flow.mode == MODE_LOGIN || flow.mode == MODE_RESET_CODE) {
			if (!TextUtils.isEmpty(flow.password)) {
				password.append(flow.password);
			}
			
			if (flow.mode == MODE_REGISTER) {
				if (!TextUtils.isEmpty(flow.confirmation)) {
					confirmation.append(flow.confirmation);
				}
			}
			
			if (flow.mode == MODE_RESET_CODE) {
				if (!TextUtils.isEmpty(flow.resetCode)) {
					resetCode.append(flow.resetCode);
				}
			}
		}
		
		((CheckBox)contentView.findViewById(R.id.password_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows plain text without suggestions, unchecked masks it; the cursor is
				// then placed at the end of the text.
				final int inputClass = InputType.TYPE_CLASS_TEXT;
				final int inputAttrs;
				if (isChecked) {
					inputAttrs = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				} else {
					inputAttrs = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				password.setInputType(inputClass | inputAttrs);
				password.setSelection(password.getText().length());
			}
		});
		final Button submitButton = (Button)contentView.findViewById(R.id.submit_button);
		
		// The result callback is registered before the picker starts. It handles only
		// AUTH_TOKEN_REQ_ID and removes itself on any result, and it fills the email field only
		// for names containing '@'.
		contentView.findViewById(R.id.auto_fetch_google_mail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				flow.removeResultListener();
				flow.resultListener = new BaseAdActivity.LifecycleCallback() {
					@Override
					public boolean onActivityResult2(int requestCode, int resultCode, Intent data) {
						if (requestCode == AUTH_TOKEN_REQ_ID) {
							if (resultCode == Activity.RESULT_OK) {
								final String mail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
								if (mail != null && mail.indexOf('@') != -1) {
									email.setText("");
									email.append(mail);
								}
							}
							
							flow.removeResultListener();
							return true;
						}
						return false;
					}
				};
				flow.activity.addLifecycleCallback(flow.resultListener);
				
				final String[] types = new String[] {"com.google", "com.google.android.legacyimap"};
				final Intent intent;
				// API 23 and above use the shorter overload; older versions use the older one with
				// alwaysPromptForAccount set to false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent = AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
				} else {
					intent = AccountManager.newChooseAccountIntent(null, null, types, false, null, null, null, null);
				}
				flow.activity.startActivityForResult(intent, AUTH_TOKEN_REQ_ID);
			}
		});
		
		// GO on the password field submits through the editor listener in login and reset-code
		// modes; NEXT moves on to the next field otherwise. It runs again after each in-dialog
		// mode switch.
		final Runnable imeRunnable = new Runnable() {
			@Override
			public void run() {
				password.setImeOptions(flow.mode == MODE_LOGIN || flow.mode == MODE_RESET_CODE ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
			}
		};
		
		// Switches the open dialog to the registration form. The nickname field gets
		// UsernameFilter, and submit stays disabled until app_agree1 is checked.
		final Runnable registerRunnable = new Runnable() {
			@Override
			public void run() {
				contentView.findViewById(R.id.label_login_note).setVisibility(View.GONE);
				contentView.findViewById(R.id.login_description).setVisibility(View.VISIBLE);
				
				confirmation.setFilters(new InputFilter[]{new UsernameFilter()});
				submitButton.setEnabled(false);
				
				((CheckBox)contentView.findViewById(R.id.app_agree1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						submitButton.setEnabled(isChecked);
					}
				});
				
				imeRunnable.run();
			}
		};
		
		// Switches to the reset-request form. The "have reset code" button moves to code entry
		// locally, without any request, and marks resetRequested.
		final Runnable resetRunnable = new Runnable() {
			@Override
			public void run() {
				submitButton.setText(UApp.getAppTitle(flow.activity));
				contentView.findViewById(R.id.register_google_mail_button).setVisibility(View.GONE);
				
				final View resetCodeButton = contentView.findViewById(R.id.have_reset_code);
				resetCodeButton.setVisibility(View.VISIBLE);
				resetCodeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						flow.mode = MODE_RESET_CODE;
						flow.resetRequested = true;
						resetCodeButton.setVisibility(View.GONE);
						password.setHint(R.string.prompt_reset_password);
						contentView.findViewById(R.id.label_login_note).setVisibility(View.GONE);
						contentView.findViewById(R.id.login_reset_code_description).setVisibility(View.GONE);
						contentView.findViewById(R.id.login_reset_code).setVisibility(View.VISIBLE);
						contentView.findViewById(R.id.register_google_mail_button).setVisibility(View.VISIBLE);
						submitButton.setText(R.string.ok_button);
						imeRunnable.run();
					}
				});
				imeRunnable.run();
			}
		};
		
		// Picks the initial form from the mode; the login form also wires the register and
		// forgot-password links.
		if (flow.mode == MODE_REGISTER) {
			registerRunnable.run();
		} else if (flow.mode == MODE_RESET_REQUEST) {
			resetRunnable.run();
		} else {
			if (flow.mode == MODE_RESET_CODE) {
				password.setHint(R.string.prompt_reset_password);
				
				contentView.findViewById(R.id.label_login_note).setVisibility(View.GONE);
				
				// Without resetRequested, this dialog follows a reset request the server accepted,
				// so the mailed-code description is filled in.
				if (flow.resetRequested) {
					contentView.findViewById(R.id.login_reset_code_description).setVisibility(View.GONE);
				} else {
					final String description = flow.activity.getString(R.string.prompt_mail) + " " + flow.activity.getString(R.string.code);
					final TextView messageDescription = (TextView)contentView.findViewById(R.id.login_reset_code_description);
					messageDescription.setText(description);
				}
				
				contentView.findViewById(R.id.login_reset_code).setVisibility(View.VISIBLE);
			} else {
				flow.mode = MODE_LOGIN;
				contentView.findViewById(R.id.label_register).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						flow.mode = MODE_REGISTER;
						
						registerRunnable.run();
						
						// After switching to registration, back and outside taps no longer close
						// the dialog.
						dialog.dialog.setCancelable(false);
						dialog.dialog.setCanceledOnTouchOutside(false);
					}
				});
				
				contentView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						flow.mode = MODE_RESET_REQUEST;
						resetRunnable.run();
					}
				});
			}
		}
		
		dialog.addContentView(contentView, 0, true);
		
		// Trims the inputs, lowercases the email with Locale.US, and stores everything in flow
		// before validating, so it is refilled if the dialog reopens. A failed check shows a
		// message and leaves the dialog open.
		final View.OnClickListener actionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String mail = email.getText().toString().trim().toLowerCase(Locale.US);
				final String passwordText = password.getText().toString().trim();
				final String confirmationText = confirmation.getText().toString().trim();
				final String resetCodeText = resetCode.getText().toString().trim();
				
				flow.email = mail;
				flow.password = passwordText;
				flow.confirmation = confirmationText;
				flow.resetCode = resetCodeText;
				
				if (!isValidEmail(mail)) {
					DialogUtil.createFromResource(flow.activity, R.string.register_invalid_mail);
					return;
				}
				
				if (flow.mode == MODE_REGISTER || flow.mode == MODE_LOGIN || flow.mode == MODE_RESET_CODE) {
					if (!isValidPassword(passwordText)) {
						DialogUtil.createFromResource(flow.activity, R.string.register_invalid_password);
						return;
					}
					
					if (flow.mode == MODE_REGISTER && !isValidName(confirmationText)) {
						DialogUtil.createFromResource(flow.activity, R.string.register_invalid_info);
						return;
					}
					
					if (flow.mode == MODE_RESET_CODE) {
						// The code must be exactly 6 or 32 chars long; for example, "12345" is
						// rejected.
						if (resetCodeText == null || !(resetCodeText.length() == 6 || resetCodeText.length() == 32)) {
							DialogUtil.createFromResource(flow.activity, R.string.register_invalid_code);
							return;
						}
					}
				}
				
				// Dismissing here runs the dismiss listener, which removes any account-picker
				// callback.
				dialog.dismiss();
				if (flow.mode == MODE_LOGIN) {
					// Only the hashed password is sent; the plain text stays in flow.password for
					// refilling the form.
					final ArrayList params = buildRequestParams("login", mail, hashPassword(passwordText), true, true);
					sendRequest(flow, UApp.accountEndpoint, params, null, null, true, 0, true, true);
				} else if (flow.mode == MODE_REGISTER) {
					final ArrayList params = buildRequestParams("register", mail, hashPassword(passwordText), true, true);
					params.add(new ApiRequest.RequestParam("nickname", confirmationText));
					sendRequest(flow, UApp.accountEndpoint, params, null, null, true, 0, true, true);
				} else if (flow.mode == MODE_RESET_REQUEST) {
					// Sends no password and stores no session, so the reply is parsed as puzzle
					// info.
					final ArrayList params = buildRequestParams("reset_request", mail, null, true, true);
					params.add(new ApiRequest.RequestParam("v", "2"));
					sendRequest(flow, UApp.accountEndpoint, params, null, null, true, 0, false, true);
				} else if (flow.mode == MODE_RESET_CODE) {
					final ArrayList params = buildRequestParams("reset_code", mail, hashPassword(passwordText), true, true);
					params.add(new ApiRequest.RequestParam("code", resetCodeText));
					sendRequest(flow, UApp.accountEndpoint, params, null, null, true, 0, true, true);
				}
			}
		};
		
		submitButton.setOnClickListener(actionListener);
		contentView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// A GO action acts like pressing submit; actionListener ignores its View argument, so null
		// is fine.
		final TextView.OnEditorActionListener submitListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					actionListener.onClick(null);
					return true;
				}
				return false;
			}
		};
		
		imeRunnable.run();
		
		password.setOnEditorActionListener(submitListener);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				flow.removeResultListener();
			}
		});
		dialog.show(flow.mode == MODE_REGISTER ? false : true);
	}
	
	/**
	 * Null or empty input is returned unchanged. Otherwise it returns the SHA-256 of salt plus
	 * password, with the bytes in the platform default charset, Base64-encoded without line
	 * breaks: 32 digest bytes give 44 chars. If SHA-256 is unavailable, the plain password is
	 * returned.
	 */
	private static String hashPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return password;
		}
		
		String result;
		try {
			result = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest((PASSWORD_SALT + password).getBytes()), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			result = password;
		}
		return result;
	}
	
	/**
	 * Starts a standalone flow with its own holder; no login dialog follows.
	 */
	public static void logout(BaseAdActivity activity, LoginCallback callback) {
		final FlowState flow = new AccountFlow.FlowState();
		flow.activity = activity;
		flow.holder = new AccountFlow.RequestHolder();
		flow.callback = callback;
		performLogout(flow, false);
	}
	
	/**
	 * Unlike buildRequestParams, this skips an empty session id or token instead of adding it.
	 */
	public static void addSessionParams(ArrayList destination, boolean addUid) {
		final String sessionId = UApp.instance.getStringPref("user_session_id", null);
		if (!Util.isEmptyString(sessionId)) {
			destination.add(new ApiRequest.RequestParam("idn1", sessionId));
		}
		final String sessionToken = UApp.instance.getStringPref("user_session_token", null);
		if (!Util.isEmptyString(sessionToken)) {
			destination.add(new ApiRequest.RequestParam("idn2", sessionToken));
		}
		if (addUid) {
			destination.add(new ApiRequest.RequestParam("uid", UApp.getUuidHex32()));
		}
	}
	
	/**
	 * Editable puzzles are ignored. The caller's holder is used, so the caller can see the request
	 * in flight.
	 */
	public static void publish(BaseAdActivity activity, PuzzleCatalog.UserPuzzle puzzle, RequestHolder holder, Runnable onDone, LoginCallback callback, CommentDialogs.Callback listener) {
		if (puzzle.isEditable()) {
			return;
		}
		
		final FlowState flow = new FlowState();
		flow.activity = activity;
		flow.holder = holder;
		flow.puzzle = puzzle;
		flow.onDone = onDone;
		flow.callback = callback;
		flow.listener = listener;
		
		if (!checkPublishable(activity, puzzle, flow)) {
			return;
		}
		
		requestUpload(flow);
	}
	
	/**
	 * Collects every failing check into one markup text and shows it in a single dialog. Returns
	 * false if any check fails, or stores the board hash and returns true.
	 */
	private static boolean checkPublishable(BaseAdActivity activity, PuzzleCatalog.PuzzleEntry puzzle, FlowState flow) {
		// publishing requires a minimum number of solved puzzles, once reached it is remembered
		if (!UApp.instance.getBooleanPref(PUBLISH_KEY, false)) {
			final PuzzleCatalog.PuzzleGroup solvedGroup = PuzzleCatalog.DownloadedGroup.instance;
			if (solvedGroup == null || solvedGroup.countSolved() < PUBLISH_MIN_SOLVED_COUNT) {
				final String text = activity.getString(R.string.upload_restricted_by_solved_count)
					.replace("%d", String.valueOf(PUBLISH_MIN_SOLVED_COUNT))
					.replace("%s", activity.getString(R.string.label_solved));
				
				DialogUtil.createDialog(activity,
					text,
					null, false, false, false, 0, R.drawable.dialog_icon,
					null, false, 0, false, false);
				return false;
			} else {
				UApp.instance.putBooleanPref(PUBLISH_KEY, true);
			}
		}
		
		// A board that fails to load shows the exception message and stops the publish.
		final BoardModel.Board board = new BoardModel.Board();
		try {
			board.loadFromSource(puzzle, true);
		} catch (Exception e) {
			DialogUtil.createWithText(activity, activity.getString(R.string.upload_resume_failed) + ": " + e.getMessage());
			return false;
		}
		
		boolean ok = true;
		String text = "[b]" + activity.getString(R.string.upload_popup_warning) + "[/b]\n";
		text += "[align:left]\n";
		
		if (!puzzle.hasValidTitle()) {
			ok = false;
			// Each warning after the first is separated by a blank line; the first follows the
			// header's trailing newline directly.
			if (!text.endsWith("\n")) {
				text += "\n\n";
			}
			text += "[bullet_pad]" + activity.getString(R.string.upload_message_warning_title) + "[/bullet_pad]";
		}
		
		if (board.isEmpty()) {
			ok = false;
			if (!text.endsWith("\n")) {
				text += "\n\n";
			}
			text += "[bullet_pad]" + activity.getString(R.string.upload_message_warning_cells) + "[/bullet_pad]";
		} else {
			final Rect bounds = board.boundingRect();
			// Fails when the larger of left+right and top+bottom exceeds 3; for example, left 2
			// and right 2 give 4, which fails.
			if (bounds != null && Math.max(bounds.left + bounds.right, bounds.top + bounds.bottom) > 3) {
				ok = false;
				if (!text.endsWith("\n")) {
					text += "\n\n";
				}
				text += "[bullet_pad]" + activity.getString(R.string.upload_message_warning_xsize) + "[/bullet_pad]";
			}
			
			if (board.colored) {
				// Colored boards need more than 2 palette entries, all distinct according to
				// allDistinctCie.
				if (board.palette.length <= 2) {
					ok = false;
					if (!text.endsWith("\n")) {
						text += "\n\n";
					}
					text += "[bullet_pad]" + activity.getString(R.string.upload_message_warning_palette_size) + "[/bullet_pad]";
				}
				
				if (!BoardModel.allDistinctCie(board.palette)) {
					ok = false;
					if (!text.endsWith("\n")) {
						text += "\n\n";
					}
					text += "[bullet_pad]" + activity.getString(R.string.upload_message_warning_palette_distinct) + "[/bullet_pad]";
				}
			}
			
			final int puzzleType = puzzle.getKind();
			
			// Kinds that are not an alternate type always fail. Kinds 3 and 2 get their own
			// messages, and all others get a generic one.
			if (!PuzzleCatalog.PuzzleEntry.isAlternateType(puzzleType)) {
				ok = false;
				if (!text.endsWith("\n")) {
					text += "\n\n";
				}
				
				final String sizeTag = puzzle.getLegendTag();
				if (sizeTag != null) {
					text += sizeTag;
				}
				
				if (puzzleType == 3) {
					final String crossName = activity.getString(R.string.multi_language_cross);
					text += activity.getString(R.string.upload_message_warning_jigsaw) + crossName + "\n\n[sdesc]"
						+ activity.getString(R.string.upload_message_warning_or) + "\n\n" + activity.getString(R.string.label_upload_cloud)
						+ "[/sdesc]";
				} else {
					if (puzzleType == 2) {
						text += activity.getString(R.string.upload_message_warning_sudoku);
					} else {
						text += activity.getString(R.string.upload_message_warning_invalid);
					}
				}
			} else {
				final BoardModel.Board.ClassifyResult result = new BoardModel.Board.ClassifyResult();
				// classify is called with 4. Its first flag adds a formatted warning and its
				// second adds the brush warning.
				BoardModel.Board.classify(board, 4, false, true, result);
				
				if (result.first) {
					ok = false;
					if (!text.endsWith("\n")) {
						text += "\n\n";
					}
					text += GA.formatClassifyWarning(activity, result, true);
				}
				
				if (result.second) {
					ok = false;
					if (!text.endsWith("\n")) {
						text += "\n\n";
					}
					text += "[bullet_pad]" + activity.getString(R.string.msg_fat_brush_warning) + "[/bullet_pad]";
				}
			}
		}
		
		if (!ok) {
			text += "\n";
			final Spannable spannable = new SpannableStringBuilder(text);
			Spanut.applyMarkup(activity, spannable);
			DialogUtil.createDialog(activity,
				spannable,
				null, false, false, false, 0, 0,
				null, false, 0, false, false);
			return false;
		}
		
		// The hash is taken only after every check passes; uploadPuzzle sends it.
		flow.puzzleHash = board.hashState();
		return true;
	}
	
	/**
	 * Sets no puzzle, so this only brings up the login form when logged out, and does nothing
	 * further when logged in.
	 */
	public static void startUpload(BaseAdActivity activity, RequestHolder holder, LoginCallback callback) {
		final FlowState flow = new FlowState();
		flow.activity = activity;
		flow.holder = holder;
		flow.callback = callback;
		requestUpload(flow);
	}
}
