/*
 * Static helpers shared across the app. onInit runs once per process, guarded by initialized. It
 * reads saved timestamps and a show counter from preferences, sets at most one of the rate,
 * AppLock or Facebook flags, restarts the wait for the chosen prompt, and applies the saved
 * display language. showDialog later reads those flags, plus a stored uninstall-attempt marker, to
 * show one bottom sheet; closing it clears every flag. The rest are independent snackbar, toast,
 * store, share, network and permission utilities.
 */
package com.veltera.gallery.lock.vault.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

import java.util.List;
import java.util.Locale;

public final class AppConsts {

    /**
     * These flags are set by onInit and read by showDialog and getView; both dialog listeners
     * reset all of them to false.
     */
    public static boolean showRate = false;
    public static boolean showAppLock = false;
    public static boolean showFb = false;
    /**
     * Loaded from the "someone" preference in showDialog, so it reflects the stored marker at the
     * moment the dialog is built.
     */
    private static boolean triedToUnInstalled = false;

    /**
     * Set only at the end of onInit; once true, later onInit calls skip all timing and locale
     * work.
     */
    public static boolean initialized = false;

    /**
     * Increments the "showrate_v17" counter that onInit uses to pick the waiting period, then
     * clears the rate flag; commit writes synchronously. For example, a stored 1 becomes 2, which
     * moves the next wait from 1 hour to 5 hours.
     */
    public static void showRate(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        int countshowRate = prefs.getInt("showrate_v17", 0);
        countshowRate++;
        prefs.edit().putInt("showrate_v17", countshowRate).commit();
        showRate = false;
    }

    /**
     * The sheet's content is chosen by priority: uninstall notice first, then rate, AppLock and
     * Facebook; with nothing pending it returns without showing anything.
     */
    public static void showDialog(Activity activity) {
        String title = "";
        String message = "";
        SharedPreferences prefs = activity.getSharedPreferences(LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        triedToUnInstalled = prefs.getBoolean("someone", false);
        // The stored marker is cleared as soon as it is read, so the uninstall notice appears once
        // for each time the marker is set.
        if (triedToUnInstalled) {
            prefs.edit().putBoolean("someone", false).commit();
        }
        if (triedToUnInstalled) {
            title =activity.getString(R.string.action_note);
            message = activity.getString(R.string.tried_to_uninstall);
        } else if (showRate) {
            title = activity.getString(R.string.help_rate_title) + " Gallery Lock";
            message = activity.getString(R.string.help_rate_message);
        } else if (showAppLock) {
            title = activity.getString(R.string.help_app) + " AppLock Master";
            message = "AppLock Master " + activity.getString(R.string.help_app_message);
        } else if (showFb) {
            title = activity.getString(R.string.help_fb) + " Facebook";
            message = activity.getString(R.string.help_fb_message);
        } else {
            return;
        }
        // Built as a full-width sheet pinned to the bottom of the window, which the user can
        // cancel.
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(getView(activity, dialog, title, message));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // This cancel listener is registered only on API 17 and above; the dismiss listener below
        // performs the same reset on every version.
        if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    triedToUnInstalled = false;
                    showRate = false;
                    showAppLock = false;
                    showFb = false;
                }
            });
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                triedToUnInstalled = false;
                showRate = false;
                showAppLock = false;
                showFb = false;
            }
        });

        dialog.show();
    }

    /**
     * Only the uninstall and rate cases replace the button text; for AppLock and Facebook the
     * button keeps whatever text the layout defines.
     */
    private static View getView(final Activity activity, final BottomSheetDialog dialog, String title, String message) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_bottomsheet, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.bs_title);
        tvTitle.setText(title);
        TextView tv = (TextView) v.findViewById(R.id.bs_message);
        tv.setText(message);
        Button btn = (Button) v.findViewById(R.id.bs_btn);
        if (triedToUnInstalled) {
            btn.setText(R.string.alert_ok);
        } else if (showRate) {
            btn.setText(R.string.help_rate_btn);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rate path counts the prompt and then opens the store listing. Every other
                // sheet, the uninstall notice too, just closes.
                if (showRate && !triedToUnInstalled) {
                    // The counter is saved before the store is opened, so the prompt is counted
                    // even if the store intent fails.
                    showRate(activity);
                    rateUs(activity);
                    showRate = false;
                } else {
                    triedToUnInstalled = false;
                }
                // Dismissing fires the dismiss listener, which clears all four flags whichever
                // path was taken.
                dialog.dismiss();
            }
        });
        return v;
    }


    /**
     * Must run before showDialog, because it is the only code here that sets the prompt flags to
     * true. It also changes the default locale and the context's resource configuration.
     */
    public static void onInit(Context context) {
        if (!initialized) {
            SharedPreferences prefs = context.getSharedPreferences(LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

            long cTime = System.currentTimeMillis();
            // A missing timestamp falls back to cTime, which gives an elapsed time of 0, and is
            // stored so that its waiting period counts from this first start.
            long lastLogin = prefs.getLong("last_rate", cTime);
            if (!prefs.contains("last_rate")) {
                prefs.edit().putLong("last_rate", cTime).commit();
            }
            int countshowRate = prefs.getInt("showrate_v17", 0);
            // The waiting period grows with the counter: below 2 it is 1 hour (3,600,000 ms), from
            // 2 to 9 it is 5 hours, and from 10 on it is 2 days (172,800,000 ms). Each product fits
            // in an int before being compared as a long.
            if (countshowRate < 2 && (cTime - lastLogin > 1 * 60 * 60 * 1000)) {// 1 HOUR
                showRate = true;
            } else if (countshowRate >= 2 && countshowRate < 10 && (cTime - lastLogin > 5 * 60 * 60 * 1000)) {// 5 HOURS
                showRate = true;
            } else if (countshowRate >= 10 && (cTime - lastLogin > 2 * 24 * 60 * 60 * 1000)) {// 2 DAYS
                showRate = true;
            }
            // AppLock is offered only when its package is not installed, and it has its own
            // "last_applock" timestamp with a 10-hour wait (36,000,000 ms). For example, a stamp
            // 11 hours old gives 39,600,000 > 36,000,000, so the flag is set. Facebook is checked
            // whenever AppLock was not chosen, including when AppLock is installed.
            if (!showRate) {
                if (!isAppLockInstalled(context)) {
                    long lastTime = prefs.getLong("last_applock", cTime);
                    if (!prefs.contains("last_applock")) {
                        prefs.edit().putLong("last_applock", cTime).commit();
                    }
                    if (cTime - lastTime > 10 * 60 * 60 * 1000) {
                        showAppLock = true;
                    }
                }
                if (!showAppLock) {
                    long lastTime = prefs.getLong("last_fb", cTime);
                    if (!prefs.contains("last_fb")) {
                        prefs.edit().putLong("last_fb", cTime).commit();
                    }
                    if (cTime - lastTime > 10 * 60 * 60 * 1000) {
                        showFb = true;
                    }
                }
            }

            // Only the chosen prompt's timestamp is reset, so its wait restarts now. A prompt that
            // was not chosen keeps its old time and can still be due on a later start.
            if (showRate) {
                prefs.edit().putLong("last_rate", cTime).commit();
            } else if (showAppLock) {
                prefs.edit().putLong("last_applock", cTime).commit();
            } else if (showFb) {
                prefs.edit().putLong("last_fb", cTime).commit();

            }
            // The system language is saved on every first init, so the fallback branch below reads
            // back this current value.
            String defaultSystemlanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            prefs.edit().putString("default_language", defaultSystemlanguage).commit();
            String languageToLoad = prefs.getString("language_string", "");
            // A stored language choice is applied when present; otherwise the code falls back to
            // the system language saved just above.
            if (!languageToLoad.equalsIgnoreCase("")) {
                // change the language
                try {
                    Locale locale;
                    // The two Chinese codes are resource-style region names, and new Locale would
                    // take the whole string as the language. They are therefore mapped to the
                    // JDK's Chinese locale constants.
                    if (languageToLoad.equalsIgnoreCase("zh-rCN") ||
                            languageToLoad.equalsIgnoreCase("zh-rTW")) {

                        if (languageToLoad.equalsIgnoreCase("zh-rCN")) {
                            locale = Locale.SIMPLIFIED_CHINESE;
                        } else {
                            locale = Locale.TRADITIONAL_CHINESE;
                        }

                    } else {
                        locale = new Locale(languageToLoad);
                    }

                    // Both the JVM default locale and this context's resources are switched. Any
                    // exception is only printed, which leaves the previous locale in place.
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            } else {
                try {
                    // Reads back the system language stored a few lines earlier, then applies it
                    // the same way as a stored choice.
                    languageToLoad = prefs.getString("default_language", "en");
                    Locale locale = new Locale(languageToLoad);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
            initialized = true;
        }
    }

    /**
     * The package lookup throws when the package is absent, and any exception at all is treated as
     * "not installed".
     */
    private static boolean isAppLockInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo("com.veltera.applock", PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * A null input returns false; otherwise Android's email pattern must match the whole sequence.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    /**
     * Needs a non-null activity. If R.id.main_content exists, it shows an indefinite snackbar
     * whose OK action dismisses it; if not, it falls back to a long toast.
     */
    public static void showSnackOkBarMessage(final Activity activity, int messageId) {
        View v = activity.findViewById(R.id.main_content);
        if (v == null) {
            showToastMessage(activity, messageId);
        } else {
            final Snackbar sn = Snackbar.make(v, activity.getString(messageId), Snackbar.LENGTH_INDEFINITE);
            sn.setAction(R.string.alert_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sn.dismiss();
                }
            }).show();
        }
    }

    /**
     * Same view lookup and toast fallback as above, but with a long snackbar and no action; a null
     * activity does nothing.
     */
    public static void showSnackBarMessage(Activity activity, int messageId) {
        if (activity != null) {
            View v = activity.findViewById(R.id.main_content);
            if (v == null) {
                showToastMessage(activity, messageId);
            } else {
                Snackbar.make(v, activity.getString(messageId), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public static void showToastMessage(Activity activity, int messageId) {
        if (activity != null) {
            Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether this app's own package holds the permission, as reported by PackageManager;
     * any exception yields false.
     */
    public static boolean checkIsPermissionGranted(Context context, String permission) {
        boolean isAllowed = false;
        try {
            PackageManager pm = context.getPackageManager();
            int hasPerm = pm.checkPermission(permission, context.getPackageName());
            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                isAllowed = false;
            } else {
                isAllowed = true;
            }
        } catch (Exception exc) {
            isAllowed = false;
        }
        return isAllowed;
    }

    /**
     * Tries the market scheme first. If no activity handles it, startActivity throws and the web
     * store URL is opened instead; an exception from that fallback is not caught.
     */
    public static void rateUs(Activity _activity) {
        if (_activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _activity.getPackageName()));
                _activity.startActivity(intent);
            } catch (Exception ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + _activity.getPackageName()));
                _activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens the publisher's listing with the same market-then-web fallback as rateUs.
     */
    public static void moreApp(Activity _activity) {
        if (_activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
                _activity.startActivity(intent);
            } catch (Exception ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExamplePublisher"));
                _activity.startActivity(intent);
            }
        }
    }

    /**
     * Same fallback as rateUs, but for the package named by pName rather than this app.
     */
    public static void rateTheme(String pName, Activity _activity) {
        if (_activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName));
                _activity.startActivity(intent);
            } catch (Exception ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pName));
                _activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens a share chooser with request code 200 for the caller's onActivityResult; any exception
     * is swallowed.
     */
    public static void shareApps(Activity _activity) {
        if (_activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Try This Gallery Lock App");
                intent.putExtra(Intent.EXTRA_TEXT, "Hey Check out this awesome App " + _activity.getString(R.string.app_name) + " \nNow available on Google play store,"
                        + "Now Available on Google Play,You can also download it from \"https://play.google.com/store/apps/details?id="
                        + _activity.getPackageName());

                _activity.startActivityForResult(Intent.createChooser(intent, "Share via"), 200);
            } catch (Exception e) {
            }
        }

    }

    /**
     * True only when an active network exists and is both available and connected;
     * getActiveNetworkInfo is queried separately for each check.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
    }

    public static void onLike(Activity _aActivity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = "fb://page/" + "YOUR_FACEBOOK_PAGE_ID";
        intent.setData(Uri.parse(facebookUrl));
        PackageManager packageManager = _aActivity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            // no Facebook app installed, open the page in the browser
            intent.setData(Uri.parse("https://www.facebook.com/" + "YOUR_FACEBOOK_PAGE_ID"));
        }
        _aActivity.startActivity(intent);
    }
}
