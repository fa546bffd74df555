package com.meltetro.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.core.UiUtils;

/**
 * A button that hands something to a partner app: it sends the configured action to that package,
 * or opens the app's store listing when it is not installed.
 */
public class PartnerAppComponent extends AppCompatButton {
    public interface IntentFiller {
        void fill(Intent intent);
    }

    public PartnerAppComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier click listener. The filler runs at each click, and only when the
     * package is installed.
     */
    public void configure(String packageName, String action, IntentFiller filler) {
        setOnClickListener(view -> {
            if (!UiUtils.isPackageInstalled(getContext(), packageName)) {
                UiUtils.openStoreListing(getContext(), packageName);
                return;
            }
            // setPackage makes only that app receive the action.
            Intent intent = new Intent(action).setPackage(packageName);
            filler.fill(intent);
            getContext().startActivity(intent);
        });
    }
}
