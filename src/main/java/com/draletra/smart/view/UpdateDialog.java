package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.net.RequestManager;

/**
 * Offers a new version the server reported (not a forced one): its version, size and release
 * notes. Update starts the download through RequestManager; Later only closes.
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
    private long mTotalSize;
    private String mComments;
    private String mRequest;
    private String mFileName;
    private String mFilePath;
    private String mMD5;
    private String mVerno;

    public UpdateDialog(Context context, long totalSize, String comments, String request,
            String fileName, String filePath, String md5, String verno) {
        super(context, R.style.CustomDialog);
        mTotalSize = totalSize;
        mComments = comments;
        mRequest = request;
        mFileName = fileName;
        mFilePath = filePath;
        mMD5 = md5;
        mVerno = verno;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        String content = getContext().getString(R.string.update_content, mVerno,
                Formatter.formatFileSize(getContext(), mTotalSize));
        if (mComments != null && mComments.trim().length() > 0) {
            content += "\n" + mComments;
        }
        ((TextView) findViewById(R.id.txt_dialog_title)).setText(R.string.version_update);
        ((TextView) findViewById(R.id.txt_dialog_msg)).setText(content);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btn_ok) {
            RequestManager.getInstance().requestDownloadFile(mTotalSize, mRequest, mFileName,
                    mFilePath, mMD5, mVerno);
        }
    }
}
