package com.veltera.gallery.lock.vault.ldialog;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;

/**
 * Progress dialog with two bars: the whole run (setMax/setProgress) and the current file
 * (setMax2/setProgress2), each with a small text under it. Callers update it on the main thread.
 */
public class LProgressDialog extends AppCompatDialog {
    private final TextView tvTitle;
    private final TextView tvMessage;
    private final ProgressBar progress;
    private final TextView tvProgress;
    private final ProgressBar progress2;
    private final TextView tvProgress2;

    public LProgressDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        tvTitle = (TextView) findViewById(R.id.progress_title);
        tvMessage = (TextView) findViewById(R.id.progress_message);
        progress = (ProgressBar) findViewById(R.id.progress_main);
        tvProgress = (TextView) findViewById(R.id.progress_main_text);
        progress2 = (ProgressBar) findViewById(R.id.progress_file);
        tvProgress2 = (TextView) findViewById(R.id.progress_file_text);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
    }

    public void setMax(int max) {
        progress.setMax(max);
        updatePercent();
    }

    public void setProgress(int value) {
        progress.setProgress(value);
        updatePercent();
    }

    public void setMax2(int max) {
        progress2.setMax(max);
    }

    public void setProgress2(int value) {
        progress2.setProgress(value);
    }

    /** The per-file bar; callers hide it when there are no bytes to count. */
    public ProgressBar getSecondaryProgress() {
        return progress2;
    }

    /** Shows the bytes done of the current file, e.g. "1.2 MB / 4.8 MB". */
    public void setTextSecondary(long total, long done) {
        Context c = getContext();
        tvProgress2.setText(Formatter.formatFileSize(c, done) + " / " + Formatter.formatFileSize(c, total));
        tvProgress2.setVisibility(progress2.getVisibility());
    }

    private void updatePercent() {
        int max = progress.getMax();
        tvProgress.setText((max > 0 ? progress.getProgress() * 100L / max : 0) + "%");
    }
}
