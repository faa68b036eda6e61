package com.zoho.desk.asap.kb.utils;

import android.view.View;
import android.widget.Spinner;

/**
 * The language icon opens the language chooser beside it.
 */
public class LangIconClickListener implements View.OnClickListener {

    private final Spinner spinner;

    public LangIconClickListener(KBLanguageHelper languageHelper, Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(View v) {
        // Opens the spinner's choices as a tap on it would.
        spinner.performClick();
    }
}
