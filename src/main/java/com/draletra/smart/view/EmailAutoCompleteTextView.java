package com.draletra.smart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.draletra.smart.R;

/**
 * E-mail field that offers the mail domains of R.array.email_suffix ("@gmail.com", ...) once the
 * user has typed the name part. The list holds the suffixes; the typed part before "@" is kept when
 * one is chosen.
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        String[] suffixes = context.getResources().getStringArray(R.array.email_suffix);
        setAdapter(new ArrayAdapter<String>(context, R.layout.email_auto_complete_item, R.id.auto_complete_item_txt, suffixes));
        setThreshold(1);
    }

    /**
     * Filters the suffixes by what follows "@", or offers all of them while no "@" is typed.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String input = text.toString();
        int at = input.indexOf('@');
        super.performFiltering(at < 0 ? "@" : input.substring(at), keyCode);
    }

    @Override
    protected void replaceText(CharSequence suffix) {
        String input = getText().toString();
        int at = input.indexOf('@');
        super.replaceText((at < 0 ? input : input.substring(0, at)) + suffix);
    }
}
