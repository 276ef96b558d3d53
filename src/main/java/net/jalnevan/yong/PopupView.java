/*
 * A keyboard view loaded from popup.html that takes its state and key listener from the input
 * service and never shows suggestions.
 */
package net.jalnevan.yong;

import android.content.Context;

import java.util.List;

public class PopupView extends YongKeyboardView {
    public PopupView(Context context) {
        super(context,"popup.html");
    }

    public void setService(YongIME ime) {
        setXIM(ime.xim);
        setOnKeyboardActionListener(ime);
    }

    public void setSuggestions(final List<String> list ,boolean calculate) {
        showCandidates(false, false);
    }
}
