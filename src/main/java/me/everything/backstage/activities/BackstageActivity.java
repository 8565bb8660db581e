/*
 * Screen of a tester app that asks for a passcode and then lets a started user check for, download
 * and install updates of another app. onCreate wires the widgets and, for users who have already
 * started, schedules a recurring alarm and resumes an update that was in progress. onResume
 * chooses among three layouts (login, main container, connectivity error) using stored preferences
 * and current connectivity, and checks whether a downloaded APK is waiting to be installed.
 * Background work reports back through EventBus: the activity registers in onStart and unregisters
 * in onStop, and its onEventMainThread handlers update the views. The static mInstance is set in
 * onCreate and onResume and cleared in onPause and onStop, and most view updates are skipped while
 * it is null.
 */
package me.everything.backstage.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.everything.backstage.Events.ConnectivityStateChangedEvent;
import me.everything.backstage.Events.DisplayConnectionWarningDialogEvent;
import me.everything.backstage.Events.DownloadCompletedEvent;
import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.R;
import me.everything.backstage.UpdatePackage;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;
import me.everything.backstage.utils.Utils;

/**
 * Also acts as the long-click listener that opens the preferences screen; it is attached only when
 * internal debug prefs are in use.
 */
public class BackstageActivity extends Activity implements View.OnLongClickListener{

    private static final String TAG = Log.makeLogTag(BackstageActivity.class);
    private static final String CODE = "PASSCODE_PLACEHOLDER";
    private static final String EVME_COMMUNITY = "https://community.example/testers";
	/**
	 * Static handle to the resumed activity. It is non-null only from onCreate or onResume until
	 * onPause or onStop, and event handlers and setStatus test it before touching views.
	 */
	private static BackstageActivity mInstance = null;
    /**
     * Set when a download completes or when a still-fresh downloaded APK is found on resume. The
     * install button reads it, and only logs an error if it is null.
     */
    private Uri mDownloadedFileUri = null;
    /**
     * Kept so that onPause can dismiss the dialog and so that a second warning is not stacked on
     * one already showing.
     */
    private AlertDialog mConnectivityDialog;
    /**
     * Icon of the system Settings app, loaded once in onCreate and shown in the error layout's
     * settings shortcut.
     */
    private Drawable mSettingsIconDrawable;

    /**
     * Result codes of handleApkWaitingForInstall; onResume starts an update check for
     * NO_UPDATE_FOUND and FOUND_EXPIRED_UPDATE.
     */
    private final int NO_UPDATE_FOUND = 0;
    private final int FOUND_UPDATE = 1;
    private final int FOUND_EXPIRED_UPDATE = 2;
    private final int PREVIOUSLY_DOWNLOADED_UPDATE_NOT_FOUND = 3;

    @Override
    protected void onStart() {
        super.onStart();
        // Events are delivered only between this call and the unregister in onStop, so events
        // posted while the activity is stopped never reach it.
        EventBus.getDefault().register(this);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.enableLogOutput(Utils.shouldUseInternalDebugPrefs(this));
        Log.d(TAG, "backstage onCreate");

        setContentView(R.layout.backstage_activity);

        // Set before the setStatus call below, because setStatus(int) returns without doing
        // anything while mInstance is null.
        mInstance = this;

        // The box is only ever checked here, never cleared, so its unchecked state comes from the
        // layout.
        if(DownloadUtils.shouldDownloadOverWifiOnly(this)){
            ((CheckBox) findViewById(R.id.download_over_wifi_only_checkbox)).setChecked(true);
        }

        if (BonzoUtils.isBackstageStarted(this)) {
            Log.v(TAG, "Backstage started");

            // first check after an hour, then hourly
            BonzoUtils.setAlarm(this, BonzoUtils.ALARM_DEFAULT_TRIGGER_DELAY, BonzoUtils.ALARM_DEFAULT_INTERVAL);

            // Restarts the update service only when no finished download path is stored but a
            // download is still recorded as in progress.
            if (DownloadUtils.getDownloadedUpdatePath(this) == null && DownloadUtils.hasUpdateDownloadInProgress(this)) {
                BonzoUtils.startUpdateService(this);

                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                setStatus(R.string.checking_for_updates);
            }
        }

        if(mSettingsIconDrawable == null){
            getSettingsDrawable();
        }

		if (Utils.shouldUseInternalDebugPrefs(this)) {
            findViewById(R.id.app_view_container).setOnLongClickListener(this);
		}

        final EditText passCodeEditText = (EditText) findViewById(R.id.login_passcode);
        passCodeEditText.setTypeface(Typeface.DEFAULT);
        passCodeEditText.setTransformationMethod(new PasswordTransformationMethod());
        // Submits on the IME Search or Done action, or on a hardware Enter key-down. Returning
        // true consumes the event; any other action falls through to default handling.
        passCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    validatePasscode();
                    handled = true;
                }

                return handled;
            }
        });

        final View btnContinue = mInstance.findViewById(R.id.login_btn);
        // Disables the login button and dims it to 60% alpha while the field is empty. The watcher
        // runs only on changes, so the button's state before the first edit comes from the layout.
        passCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()==0){
                    btnContinue.setEnabled(false);
                    btnContinue.setAlpha(0.6f);
                }
                else{
                    btnContinue.setEnabled(true);
                    btnContinue.setAlpha(1.0f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final View contentLayout = findViewById(R.id.app_view_container);
        // Any touch on the content hides the keyboard. Returning false leaves the touch
        // unconsumed, so the long-click listener and child views still receive it.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Utils.hideSoftKeyboard(BackstageActivity.this);
                return false;
            }
        });

    }

    /**
     * Compares the typed text with CODE using an exact, case-sensitive equals. On a match it shows
     * the main layout and stores the logged-in flag that onResume and the connectivity handler
     * read. Otherwise it clears the field and shows the error dialog.
     */
    private void validatePasscode() {
        Log.d(TAG, "Validating passcode");
        EditText passCodeEditText = (EditText) findViewById(R.id.login_passcode);
        String strPassword = passCodeEditText.getText().toString();

        if (strPassword.equals(CODE)) {
            Utils.hideSoftKeyboard(this);
            showBackstageLayout();
            BonzoUtils.prefs(this).edit().putBoolean(BonzoUtils.BACKSTAGE_LOGGED_IN, true).apply();
        } else {
            passCodeEditText.setText("");
            showWrongPassCodeDialog(passCodeEditText);
        }
    }

    /**
     * The dialog offers two choices: dismiss it, or open the community page. Both hide the soft
     * keyboard.
     */
    private void showWrongPassCodeDialog(final EditText passCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_login_error_title).
                setMessage(R.string.dialog_login_error_message).
                setNegativeButton(R.string.dialog_login_error_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "login error dialog - cancel clicked");
                        dialog.dismiss();
                        Utils.hideSoftKeyboard(BackstageActivity.this);
                    }
                }).
                setPositiveButton(R.string.dialog_login_error_community, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "login error dialog - go to community clicked");
                        Utils.hideSoftKeyboard(BackstageActivity.this);
                        goToCommunity();
                    }
                });
        builder.show();
    }

	/**
	 * Chooses the screen state. A started user sees either the current download, a waiting install
	 * or a new update check; a logged-in user sees the Get Started button; anyone else sees the
	 * login form. Connectivity then picks the final layout.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "backstage onResume");
		mInstance = this;
		setInstalledVersionName();

        boolean isBackstageStarted = BonzoUtils.isBackstageStarted(this);
        boolean isLoggedIn = BonzoUtils.isLoggedIn(this);
		if (isBackstageStarted) {
            Log.v(TAG, "Backstage started");

            findViewById(R.id.appreciation_text_view).setVisibility(View.GONE);
            findViewById(R.id.btn_get_started).setVisibility(View.GONE);
            findViewById(R.id.btn_report_a_bug).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_go_to_community).setVisibility(View.VISIBLE);

            // While a download of a known version is running, this shows its status and returns
            // early, skipping both the APK check and the connectivity-based layout choice below.
            if (DownloadUtils.hasUpdateDownloadInProgress(this)) {
                String versionId = BonzoUtils.prefs(this).getString(DownloadUtils.VERSION_CURRENTLY_DOWNLOADING, null);
                if(versionId != null) {
                    Log.v(TAG, "current version being downloaded: ", versionId);
                    setStatus(getResources().getString(R.string.downloading, versionId));
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    return;
                }
            }

            int res = handleApkWaitingForInstall();
            // Starts a check when no APK is waiting, when the waiting one has expired, or when the
            // target app is not installed. When the result is FOUND_UPDATE and the app is
            // installed, the install button stays visible with no new check.
            if (res == NO_UPDATE_FOUND || res == FOUND_EXPIRED_UPDATE || !BonzoUtils.isEvmeInstalled(this)) {
                BonzoUtils.startUpdateService(this);

                setStatus(R.string.checking_for_updates);
                findViewById(R.id.btn_download_update).setVisibility(View.GONE);
                findViewById(R.id.btn_install_update).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }
		} else if (isLoggedIn){
            findViewById(R.id.btn_get_started).setVisibility(View.VISIBLE);
        } else {
            showLogInLayout();
        }

        // Runs after the branches above and overrides their layout choice, so while offline the
        // error layout is shown even to a logged-in user.
        if(Utils.isConnected(this)) {
            if(isLoggedIn || isBackstageStarted) {
                showBackstageLayout();
            } else {
                showLogInLayout();
            }
        } else {
            showErrorLayout(R.string.cant_connect, true);
        }

	}

    /**
     * Looks at the stored download path. If the file is gone, it removes the notification and
     * clears the path, returning NO_UPDATE_FOUND. An existing file is judged by its age, and a
     * fresh one reveals the install button. If no path is stored but the install button is still
     * showing from earlier, it hides the button and starts a new check.
     */
    private int handleApkWaitingForInstall() {
        String downloadedUpdatePath = DownloadUtils.getDownloadedUpdatePath(this);
        int result = NO_UPDATE_FOUND;
        if (downloadedUpdatePath != null) {
            File previouslyDownloadedApk = new File(downloadedUpdatePath);
            if(!previouslyDownloadedApk.exists()){
                Log.e(TAG, "previous downloaded apk was not found (", downloadedUpdatePath, ")");
                BonzoUtils.removeNotification(this);
                BonzoUtils.prefs(this).edit().remove(DownloadUtils.DOWNLOAD_PATH).apply();
            } else {
                long currentTime = System.currentTimeMillis();
                // A missing completion time reads as -1, which skips the age test, so that
                // download counts as fresh. Example: completed at 10:00 and checked at 11:30, the
                // age is 5,400,000 ms, which is more than 3,600,000, so the result is
                // FOUND_EXPIRED_UPDATE.
                long updateTime  = BonzoUtils.prefs(this).getLong(BonzoUtils.BACKSTAGE_DOWNLOAD_COMPLETE_TIME, -1L);
                // downloads older than an hour are considered expired
                if(updateTime != -1 && currentTime - updateTime > 3600000L) {
                    Log.e(TAG, "found previously downloaded update.\nUpdate downloaded ", TimeUnit.MILLISECONDS.toMinutes(currentTime - updateTime), " minutes ago - I won't install this update because it's too old.");
                    result = FOUND_EXPIRED_UPDATE;
                } else {
                    Log.i(TAG, "found previously downloaded update. Update downloaded ",  TimeUnit.MILLISECONDS.toMinutes(currentTime - updateTime), " minutes ago");
                    result = FOUND_UPDATE;
                    findViewById(R.id.btn_install_update).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.title_text_view).setVisibility(View.GONE);
                    // Saves the URI for the install button. handleDownloadCompleted repeats the
                    // visibility changes and records the URI on mInstance, which onResume has just
                    // set to this.
                    mDownloadedFileUri = Uri.fromFile(new File(downloadedUpdatePath));
                    handleDownloadCompleted(mDownloadedFileUri);
                }
            }
        } else {
            // No stored path. A visible install button here no longer has a file behind it.
            View installUpdateBtn = findViewById(R.id.btn_install_update);
            boolean isInstallBtnVisible = installUpdateBtn.getVisibility() == View.VISIBLE;
            if (isInstallBtnVisible) {
                installUpdateBtn.setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                setStatus(R.string.checking_for_updates);

                BonzoUtils.startUpdateService(this);

                Log.d(TAG, "previously downloaded update was not found, checking for updates...");
                result = PREVIOUSLY_DOWNLOADED_UPDATE_NOT_FOUND;
            } else {
                Log.d(TAG, "no previous update ready to install");
            }
        }
        return result;
    }

	@Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, event handlers and setStatus leave the views alone.
        mInstance = null;

        if (mConnectivityDialog != null) {
            // Dismissed so the dialog does not outlive the visible activity. Nulling it lets the
            // next warning event build a new one.
            mConnectivityDialog.dismiss();
            mConnectivityDialog = null;
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no further events arrive while the activity is
        // stopped.
        EventBus.getDefault().unregister(this);
        mInstance = null;
        super.onStop();
    }

    /**
     * Sends each click to its handler by view id; ids with no case are ignored.
     */
    @SuppressWarnings("deprecation")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_container:
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                break;
            case R.id.btn_install_update:
                if (mDownloadedFileUri != null) {
                    BonzoUtils.installAPK(this, mDownloadedFileUri);
                } else {
                    Log.e(TAG, "Tried to install update, but found no download file uri");
                }
                break;
            case R.id.btn_download_update:
                handleDownloadUpdateBtnClick();
                break;
            case R.id.btn_get_started:
                handleGetStartedBtnClick();
                break;
            case R.id.download_over_wifi_only_checkbox:
                downloadOverWifiOnly();
                break;
            case R.id.login_btn:
                validatePasscode();
                break;
            case R.id.about_btn:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btn_report_a_bug:
                handleReportBugBtnClick();
                break;
            case R.id.btn_go_to_community:
                goToCommunity();
                break;
            // The join link and the community button lead to the same page.
            case R.id.join_here:
                goToCommunity();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the community page through an ACTION_VIEW intent, which is handled by whatever app the
     * system picks for the URI.
     */
    private void goToCommunity() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(EVME_COMMUNITY));
        startActivity(browserIntent);
    }

    /**
     * Stores the started flag that onCreate, onResume and showBackstageLayout read, schedules the
     * same recurring alarm as onCreate, starts the first update check, and swaps the welcome views
     * for the bug-report and community buttons.
     */
    private void handleGetStartedBtnClick() {
        BonzoUtils.prefs(this).edit().putBoolean(BonzoUtils.BACKSTAGE_STARTED, true).apply();

        BonzoUtils.setAlarm(this, BonzoUtils.ALARM_DEFAULT_TRIGGER_DELAY, BonzoUtils.ALARM_DEFAULT_INTERVAL);
        BonzoUtils.startUpdateService(this);
        setStatus(R.string.checking_for_updates);
        findViewById(R.id.appreciation_text_view).setVisibility(View.GONE);
        findViewById(R.id.btn_get_started).setVisibility(View.GONE);
        findViewById(R.id.btn_report_a_bug).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_go_to_community).setVisibility(View.VISIBLE);
    }

    /**
     * Needs both the version id and the URL stored in preferences; if either is missing, the click
     * does nothing and the button stays visible.
     */
    private void handleDownloadUpdateBtnClick() {
        String versionId = BonzoUtils.prefs(this).getString(DownloadUtils.DOWNLOAD_VERSION, null);
        String url = BonzoUtils.prefs(this).getString(DownloadUtils.DOWNLOAD_URL_KEY, null);
        if(versionId != null && url != null) {
            findViewById(R.id.btn_download_update).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            setStatus(getResources().getString(R.string.downloading, versionId));
            DownloadUtils.startDownload(this, new UpdatePackage(url, versionId));
        }
    }

    private void handleReportBugBtnClick() {
        BonzoUtils.launchReportBugScreen(this);
    }

    /**
     * All setStatus overloads end in setStatus(String, Drawable), which shows the text with an
     * optional icon above it.
     */
    public void setStatus(String text) {
        setStatus(text, null);
    }

    public void setStatus(int textResourceId) {
        setStatus(textResourceId, -1);
    }

    /**
     * A drawable id of zero or less means no icon; the one-argument int overload passes -1. It
     * does nothing while mInstance is null.
     */
    public void setStatus(final int textResourceId, final int drawableResourceId) {
        if(mInstance != null) {
            Drawable d = null;
            if(drawableResourceId > 0) {
                d = mInstance.getResources().getDrawable(drawableResourceId);
            }
            setStatus(mInstance.getResources().getString(textResourceId), d);
        }
    }

    public void setStatus(final String text, final Drawable drawable) {
        // Posted through runOnUiThread so that any thread can call it. The drawable is set as the
        // top compound drawable, placing the icon above the text.
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                TextView title = (TextView) mInstance.findViewById(R.id.title_text_view);
                title.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                title.setText(text);
                title.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the row's space in the layout when no version name is
     * available.
     */
    private void setInstalledVersionName() {
        String versionName = BonzoUtils.getCurrentVersionName(this);
        if ( versionName != null) {
            ((TextView) findViewById(R.id.version_name_text_view)).setText(getResources().getString(R.string.version_installed, versionName));
        } else {
            findViewById(R.id.version_name_text_view).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from the checkbox click after the box has toggled, so isChecked already holds the new
     * choice that is stored.
     */
    private void downloadOverWifiOnly() {
        CheckBox downloadOverWifiCheckBox = (CheckBox) findViewById(R.id.download_over_wifi_only_checkbox);
        boolean newState = downloadOverWifiCheckBox.isChecked();
        BonzoUtils.prefs(this).edit().putBoolean(BonzoUtils.DOWNLOAD_OVER_WIFI_ONLY, newState).apply();
        Log.d(TAG, "download over wifi only ? ", newState);
    }

    /**
     * EventBus calls this on the main thread, so views can be changed directly.
     */
    public void onEventMainThread(DownloadCompletedEvent downloadCompletedEvent) {
        handleDownloadCompleted(downloadCompletedEvent.getUri());
    }

    /**
     * Writes to mInstance, not necessarily this, and does nothing while the activity is paused.
     */
    private void handleDownloadCompleted(Uri uri) {
        if (mInstance != null) {
            mInstance.mDownloadedFileUri = uri;
            mInstance.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            mInstance.findViewById(R.id.title_text_view).setVisibility(View.GONE);
            mInstance.findViewById(R.id.btn_install_update).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the download button so the user can start the download by hand, and hides the status
     * and progress views. It then shows a non-cancelable dialog that opens the Wi-Fi picker or is
     * simply dismissed.
     */
    public void onEventMainThread(DisplayConnectionWarningDialogEvent connectionWarningEvent) {
        if(mInstance == null) {
            Log.w(TAG, "tried to display 'Downloading over 3G' dialog, but activity is hidden");
            return;
        }

        findViewById(R.id.btn_download_update).setVisibility(View.VISIBLE);
        findViewById(R.id.title_text_view).setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);

        // The buttons above are updated even when a dialog is already up; only the dialog itself
        // is not duplicated.
        if (mConnectivityDialog != null && mConnectivityDialog.isShowing()) {
            Log.w(TAG, "tried to display 'Downloading over 3G' dialog, but dialog is already showing");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BackstageActivity.this);
        builder.setMessage(R.string.download_warning)
                .setTitle(R.string.download_warning_title)
                .setCancelable(false)
                .setPositiveButton(R.string.setup_wifi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mConnectivityDialog = builder.create();
        mConnectivityDialog.show();
    }

    /**
     * Returns false, so the long click is not marked as consumed.
     */
    @Override
	public boolean onLongClick(View v) {
		startActivity(new Intent(this, BackstagePreferences.class));
		return false;
	}

	/**
	 * If the Settings package cannot be found, the drawable stays null and the error layout gets
	 * no icon from it.
	 */
	private void getSettingsDrawable() {
		try {
			mSettingsIconDrawable = getPackageManager().getApplicationIcon("com.android.settings");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no settings icon");
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void showErrorLayout(int errorMsgResource, boolean showSettings) {
		if(mInstance != null) {
			mInstance.findViewById(R.id.container).setVisibility(View.GONE);
            mInstance.findViewById(R.id.login_layout).setVisibility(View.GONE);
			ViewGroup errorContainer = (ViewGroup) mInstance.findViewById(R.id.error_container);
			ImageView settingsIcon   = (ImageView) errorContainer.findViewById(R.id.settings_icon);
			TextView errorMsgTextView = (TextView) errorContainer.findViewById(R.id.error_msg);
			errorMsgTextView.setText(errorMsgResource);
			if (showSettings) {
				Utils.setBackground(settingsIcon, mInstance.mSettingsIconDrawable);
				mInstance.findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
			} else {
				mInstance.findViewById(R.id.settings_container).setVisibility(View.GONE);
			}
			errorContainer.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Also shows the version name and, for users who have not started yet, the Get Started button.
     */
    private void showBackstageLayout() {
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        findViewById(R.id.error_container).setVisibility(View.GONE);
        findViewById(R.id.login_layout).setVisibility(View.GONE);
        findViewById(R.id.version_name_text_view).setVisibility(View.VISIBLE);
        if(!BonzoUtils.isBackstageStarted(this))
            findViewById(R.id.btn_get_started).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the version name along with the main and error layouts, so only the login form is
     * shown.
     */
    private void showLogInLayout() {
        findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.error_container).setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.GONE);
        findViewById(R.id.version_name_text_view).setVisibility(View.GONE);
    }

    /**
     * Uses the same rule as the end of onResume: when connected, a logged-in or started user sees
     * the main layout and anyone else sees login; when disconnected, the error layout is shown.
     */
    public void onEventMainThread(ConnectivityStateChangedEvent event) {
        Log.d(TAG, "received ConnectivityStateChangedEvent");

        if(mInstance != null){
            if(event.isConnected()) {
                if(BonzoUtils.isLoggedIn(mInstance) || BonzoUtils.isBackstageStarted(mInstance)) {
                    mInstance.showBackstageLayout();
                } else {
                    mInstance.showLogInLayout();
                }
            } else {
                mInstance.showErrorLayout(R.string.cant_connect, true);
            }
        }
    }

    /**
     * Maps result codes from the update check onto the screen. Codes without a case leave the
     * views unchanged.
     */
    public void onEventMainThread(UpdateCheckEvent event) {
        Log.d(TAG, "received UpdateCheckEvent. result code: ", event.getResultCode());

        if(mInstance != null) {
            switch (event.getResultCode()){
                case UpdateCheckEvent.RC_NO_UPDATE_NEEDED:
                    mInstance.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    mInstance.setStatus(R.string.you_are_up_to_date, R.drawable.success_icon);
                    mInstance.findViewById(R.id.btn_get_started).setVisibility(View.GONE);
                    mInstance.findViewById(R.id.appreciation_text_view).setVisibility(View.GONE);
                    mInstance.findViewById(R.id.btn_report_a_bug).setVisibility(View.VISIBLE);
                    mInstance.findViewById(R.id.version_about_container).setVisibility(View.VISIBLE);
                    mInstance.findViewById(R.id.btn_go_to_community).setVisibility(View.VISIBLE);
                    // postInvalidate asks for the button to be redrawn on a later frame.
                    mInstance.findViewById(R.id.btn_go_to_community).postInvalidate();
                    break;
                case UpdateCheckEvent.RC_ERROR_SERVER_UNAVAILABLE:
                    mInstance.showErrorLayout(R.string.error_server_unavailable, false);
                    break;
                case UpdateCheckEvent.RC_ERROR:
                    mInstance.showErrorLayout(R.string.error_general, false);
                    break;
                case UpdateCheckEvent.RC_UPDATE_CHECK_START:
                    mInstance.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    break;
                case UpdateCheckEvent.RC_DOWNLOADING_UPDATE:
                    mInstance.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    // The one-argument setStatus goes through mInstance, which was checked above,
                    // and shows the version currently being downloaded.
                    setStatus(getResources().getString(R.string.downloading, event.getVersion()));
                    break;
            }


        }

    }

}
