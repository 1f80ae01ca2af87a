package com.veltera.gallery.lock.vault.views.pattern;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * An AsyncTask that shows an indeterminate progress dialog while it runs. The dialog appears only
 * if the task takes longer than {@link #DELAY_SHOW}, so quick work does not flash it. Subclasses
 * that override onPostExecute or onCancelled must call super.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final long DELAY_SHOW = 500;

    private final Context mContext;
    private final ProgressDialog mDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mShowDialog = new Runnable() {
        @Override
        public void run() {
            if (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())
                mDialog.show();
        }
    };

    /**
     * @param cancelable whether the user may cancel the dialog, which cancels the task too
     */
    public LoadingDialog(Context context, boolean cancelable) {
        mContext = context;
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(false);
        if (cancelable) {
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mHandler.postDelayed(mShowDialog, DELAY_SHOW);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
    }

    private void dismissDialog() {
        mHandler.removeCallbacks(mShowDialog);
        if (mDialog.isShowing())
            mDialog.dismiss();
    }
}
