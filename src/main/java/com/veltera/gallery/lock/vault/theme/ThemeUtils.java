/*
 * Applies the chosen colour theme to activities and offers a bottom-sheet picker for it. The
 * current index lives in the static sTheme. An activity applies themes[sTheme] as it is created
 * and, on Android 5 and up, tints the status bar with that theme's dark primary colour. Picking a
 * swatch in the sheet saves the index to SettingPreference, dismisses the sheet and, if the index
 * changed, finishes and restarts the activity so it can apply the new theme. The home lock flag is
 * cleared around that restart and set again when the sheet is dismissed.
 */
package com.veltera.gallery.lock.vault.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.vault.StorageUtils;
import com.veltera.gallery.lock.vault.views.ThemeView;

public class ThemeUtils {
    private final static int THEME_DEFAULT = 0;
    /**
     * Index into themes for the whole process; it is changed only by changeToTheme.
     */
    public static int sTheme = THEME_DEFAULT;
    /**
     * Order matters: the index saved in preferences and shown in the picker grid is a position in
     * this array.
     */
    public static int[] themes = {R.style.Default, R.style.Bubblegum, R.style.Granite,
            R.style.Mantis, R.style.Mint, R.style.Ocean,
            R.style.SeaBlue, R.style.Sunburst, R.style.Smoke,
            R.style.Twilight, R.style.Tomato, R.style.Violet
    };

    @SuppressLint("NewApi")
    public static void changeToTheme(Activity activity, int themeId) {
        // Choosing the theme already in use does nothing, so no restart happens.
        if (themeId != sTheme) {
            // Cleared before the activity is finished and relaunched, so the restart is not
            // treated as leaving the app.
            GalleryLockerApp.enableHomeLock = false;
            sTheme = themeId;
            activity.finish();
            // Called right after finish() so the old screen disappears without a transition
            // animation.
            activity.overridePendingTransition(0, 0);
            // Starts a fresh instance of the same activity class, which can then apply the new
            // sTheme as it is created.
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    @SuppressLint("NewApi")
    public static int onActivityCreateSetTheme(Activity activity) {
        Resources.Theme theme = activity.getTheme();
        // The modulo keeps the index inside the array; for example sTheme 13 maps to 13 % 12 = 1
        // (Bubblegum). force=true lets the style's values override attributes already set by the
        // manifest theme.
        theme.applyStyle(themes[sTheme % themes.length], true);
        if (StorageUtils.SystemUtil.isAndroid5()) {
            // This window flag is needed for setStatusBarColor to take effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(fetchPrimaryDarkColor(activity));
        }
        return sTheme;
    }

    public static int fetchPrimaryDarkColor(Activity ctx) {
        TypedValue typedValue = new TypedValue();

        // typedValue.data is 0 on a fresh TypedValue, so no extra style is used and the attribute
        // is resolved from the activity's current theme; it falls back to 0 (transparent) if the
        // attribute is unset.
        TypedArray a = ctx.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimaryDark});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    public static int fetchPrimaryColor(Activity ctx) {
        TypedValue typedValue = new TypedValue();

        TypedArray a = ctx.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    public static int fetchThemeColor(Activity ctx, int pos) {
        TypedValue typedValue = new TypedValue();
        TypedArray a;
        int color;
        // Wrapping the activity in the theme at pos resolves that theme's colour without changing
        // the activity's own theme, which lets the picker show all swatches at once.
        Context w = new ContextThemeWrapper(ctx, themes[pos]);
        try {
            a = w.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
            color = a.getColor(0, 0);
            a.recycle();
        } catch (Exception e) {
            // Any failure while resolving the attribute shows the swatch in black instead of
            // breaking the grid.
            color = Color.BLACK;
        }

        return color;
    }

    public static void show(Activity activity) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // When the sheet is dismissed by a tap outside or by the back key, the dismiss listener
        // below still runs and sets the home lock flag again.
        dialog.setCancelable(true);
        dialog.setContentView(getView(activity, dialog));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                GalleryLockerApp.enableHomeLock = true;
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private static View getView(Activity activity, BottomSheetDialog dialog) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        RecyclerView recyclerView = v.findViewById(R.id.recycler);
        // Four columns, so the twelve themes fill three rows.
        GridLayoutManager manager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new ThemeAdapter(activity, dialog));
        return v;
    }

    static class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int[] themes;
        Activity activity;
        BottomSheetDialog dialog;
        /**
         * Static, so the index is shared by every adapter instance; each new adapter resets it
         * from sTheme in its constructor.
         */
        static int themeId = THEME_DEFAULT;

        ThemeAdapter(Activity activity, BottomSheetDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
            this.themeId = sTheme;
            this.themes = ThemeUtils.themes;
        }

        @Override
        public int getItemCount() {
            return themes.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof ThemeHolder) {
                // The swatch colour comes from the theme at this position, independent of the
                // theme the activity is currently using.
                int color = fetchThemeColor(activity, position);
                ((ThemeHolder) viewHolder).view.setColor(color);
                ((ThemeHolder) viewHolder).view.setSelected(themeId == position);
                ((ThemeHolder) viewHolder).view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("themeId", "" + themeId);
                        // The position is saved before the restart, so the choice persists even if
                        // it equals the current theme.
                        SettingPreference.getInstance().saveThemeIndex(position);
                        if (dialog != null && dialog.isShowing()) {
                            // The sheet is dismissed before the activity is finished and
                            // restarted.
                            dialog.dismiss();
                        }
                        changeToTheme(activity, position);
                        // Updated last, so the log line above shows the index that was selected
                        // before this tap.
                        themeId = position;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = activity.getLayoutInflater().inflate(R.layout.item_theme, viewGroup, false);
            return new ThemeHolder(v);
        }


        private static class ThemeHolder extends RecyclerView.ViewHolder {

            public ThemeHolder(View itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.theme_view);
            }

            private ThemeView view;
        }
    }


}
