/*
 * Decides when to show remotely configured polls, shows them as dialogs and stores the user's
 * answers in Prefs. Each entry point that takes a Context first calls validateAndInitModel, which
 * lazily creates the static RemoteJsonModel and PollsSettings. shouldShowPoll then checks the
 * stored flags, the per-poll lapse and the package regex, and showPollDialog builds a dialog from
 * the Poll. The chosen button or list item goes to processChoosenOption, which updates the
 * settings and runs the option's action: opening a URL, opening the store listing or showing a
 * mail dialog. The last dialog of each kind is kept in a static field, so showing a new one first
 * dismisses the old one.
 */
package com.meltetro.commons.polls;

import app.dialog.NoOpDialogListener;
import app.dialog.DialogBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import remote.model.RemoteJsonModel;

import app.core.Logger;
import app.core.Prefs;
import app.core.AppEnv;
import app.core.UiUtils;

public class PollsManager {

    /**
     * Persistent per-poll state, stored in the shared Prefs under the poll id followed by a suffix
     * (.last.asked, .dont.ask or .rated).
     */
    public static class PollsSettings {

        public long getLastAsked(String pollId) {
            // A poll that was never asked falls back to Prefs.getTimestamp() rather than zero, so
            // its lapse is measured from that stored timestamp.
            return Prefs.getInstance().getLong(pollId + ".last.asked", 
                    Prefs.getInstance().getTimestamp());
        }
        
        public boolean isDontAsk(String pollId) {
            return Prefs.getInstance().getBoolean(pollId + ".dont.ask", false);
        }

        public boolean isPollSelected(String pollId) {
            return Prefs.getInstance().getBoolean(pollId + ".rated", false);
        }

        public void setDontAsk(String pollId, boolean dontAsk) {
            Prefs.getInstance().putBoolean(pollId + ".dont.ask", dontAsk);
        }
        
        public void setLastAsked(String pollId, long lastAsked) {
            Prefs.getInstance().putLong(pollId + ".last.asked", lastAsked);
        }
        
        public void setPollSelected(String pollId, boolean selected) {
            Prefs.getInstance().putBoolean(pollId + ".rated", selected);
        }
    }
                
    private static final String TAG = "PollsManager";

    private static AlertDialog emailDialog;
    private static Dialog currentRatingDialog;
    
    private static RemoteJsonModel jsonModelManager;
    private static PollsSettings settings;
    

    public static boolean doNotShowAnymore(Context context, String pollId) {
    	validateAndInitModel(context);
        // A poll is suppressed for good once the user chose don't-ask-again or picked an answer
        // that marked the poll selected.
        return settings.isDontAsk(pollId) ||
               settings.isPollSelected(pollId);
    }
    
    /**
     * Returns the latest last-asked time over all polls, or 0 when the model has no polls; polls
     * never asked contribute their timestamp fallback.
     */
    private static long getLastPollShownDate() {
        long out = 0;
        for (Poll poll : getModel().getPolls()) {
            long pollShown = settings.getLastAsked(poll.getId());
            if (pollShown > out) {
                out = pollShown;
            }
        }
        return out;
    }
    
    public static PollsModel getModel() {
        // jsonModelManager is null until validateAndInitModel has succeeded, so that must run
        // first.
        return (PollsModel)jsonModelManager.getModel();
    }
    
    private static void openBrowser(Context context, PollOption option) {
        Map<String, Translatable> params = option.getActionParameters();
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // The address parameter is required; its text follows the device language, falling back to
        // English.
        String url = params.get(PollOption.ACTION_URL_ADDRESS).getText(lang);
        UiUtils.openUrl(context, url);
    }
    
    private static void openInPlaystore(Context context, PollOption option) {
        Map<String, Translatable> params = option.getActionParameters();
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        Translatable packageText = params.get(PollOption.ACTION_PLAYSTORE_PACKAGE);
        // Without a package parameter, the app's own store listing is opened.
        String packageName = (packageText != null) ? packageText.getText(lang) : context.getPackageName();
        UiUtils.openStoreListing(context, packageName);
    }

    private static void processChoosenOption(Activity context, String pollId, PollOption option) {
        // Ask-later clears both flags and restarts the lapse from now. Dont-ask-again stamps the
        // time and sets the flag. The URL, store and mail actions run and then mark the poll
        // selected. Any other action string changes nothing.
        if (option.getAction().equals(PollOption.ACTION_ASK_LATER)) {
            settings.setDontAsk(pollId, false);
            settings.setPollSelected(pollId, false);
            settings.setLastAsked(pollId, System.currentTimeMillis());
        } else if (option.getAction().equals(PollOption.ACTION_DONT_ASK_AGAIN)) {
            settings.setLastAsked(pollId, System.currentTimeMillis());
            settings.setDontAsk(pollId, true);
        } else if (option.getAction().equals(PollOption.ACTION_URL)) {
            openBrowser(context, option);
            settings.setPollSelected(pollId, true);
        } else if (option.getAction().equals(PollOption.ACTION_PLAYSTORE)) {
            openInPlaystore(context, option);
            settings.setPollSelected(pollId, true);
        } else if (option.getAction().equals(PollOption.ACTION_MAIL)) {
            showEmailDialog(context, option);
            settings.setPollSelected(pollId, true);
        }
    }
    
    public static boolean shouldShowAnyPoll(Context context) {
    	validateAndInitModel(context);
        PollsModel poolsModel = getModel();
        for (Poll poll : poolsModel.getPolls()) {
            if (shouldShowPoll(context, poll.getId())) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean shouldShowPoll(Context context, String pollId) {
        validateAndInitModel(context);
        if (doNotShowAnymore(context, pollId)) {
            return false;
        }
        PollsModel pollsModel = getModel();
        Poll poll = pollsModel.getPoll(pollId);
        long lastAsked = settings.getLastAsked(pollId);
        // Example: a lapse of "7" gives 604,800,000 ms; if the poll was last asked three days ago,
        // the elapsed time is smaller and the poll is skipped.
        long lapseMillis = TimeUnit.DAYS.toMillis(poll.getLapseInt());
        if ((System.currentTimeMillis() - lastAsked) < lapseMillis) {
            return false;
        } else {
            String regex = poll.getAppsRegex();
            // A null regex allows every app. Otherwise String.matches must match the whole package
            // name, so a pattern that covers only a prefix needs a trailing .* to match longer
            // names.
            return regex == null ? true : context.getPackageName().matches(regex);
        }
    }
    
    private static void showEmailDialog(Activity context, PollOption option) {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        final Map<String, Translatable> params = option.getActionParameters();
        DialogBuilder dialogBuilder = new DialogBuilder(context);
        dialogBuilder.setTitle(params.get(PollOption.ACTION_MAIL_DIALOG_TITLE).getText(lang));
        dialogBuilder.setMessage(params.get(PollOption.ACTION_MAIL_DIALOG_MESSAGE).getText(lang));
        dialogBuilder.setPositiveText(params.get(PollOption.ACTION_MAIL_DIALOG_OK).getText(lang));
        dialogBuilder.setNegativeText(params.get(PollOption.ACTION_MAIL_DIALOG_NO).getText(lang));
        
        // Any mail dialog still on screen is dismissed before the new one is built and stored.
        DialogBuilder.dismissSafely(emailDialog);
        final AlertDialog dialog = dialogBuilder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> choices) {
                // The recipient and the body come from the option's parameters. The subject is a
                // format string whose arguments are the chosen option's label and the app name.
                UiUtils.sendFeedbackEmail(context, 
                    params.get(PollOption.ACTION_MAIL_SEND_TO).getText(lang), 
                    String.format(params.get(PollOption.ACTION_MAIL_SEND_TITLE).getText(lang), 
                        option.getText(lang), AppEnv.getInstance().getAppName()), 
                    params.get(PollOption.ACTION_MAIL_SEND_MESSAGE).getText(lang));
            }
        });
        emailDialog = dialog;
        DialogBuilder.showSafely(dialog);
    }
    
    public static void showPollDialog(Activity context, String pollId) {
    	validateAndInitModel(context);
        // Any poll dialog still on screen is dismissed before a new one is built.
        DialogBuilder.dismissSafely(currentRatingDialog);
        DialogBuilder builder = new DialogBuilder(context);
        // User language
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        
        // Collect poll info
        PollsModel pollsModel = getModel();
        final Poll poll = pollsModel.getPoll(pollId);
        
        // Collect poll, title, description and optional choices
        Translatable titleTr = poll.getTitle();
        Translatable descriptionTr = poll.getDescription();
        List<String> options = poll.getOptionsTitles(lang);
        final PollOption ok = poll.getOkOption();
        final PollOption no = poll.getNoOption();
        final PollOption neutral = poll.getNeutralOption();
        
        builder.setCancelable(poll.isCancelable());
        builder.setTitle(titleTr.getText(lang));
        if (descriptionTr != null) {
            builder.setMessage(descriptionTr.getText(lang));
        }
        // The message, the choice list and each button are added only when the poll defines them,
        // so a poll can show any mix of choices and up to three buttons.
        if (options.size() > 0) {
            builder.setChoiceItems(options);
        }
        if (ok != null) {
            builder.setPositiveText(ok.getText(lang));
        }
        if (no != null) {
            builder.setNegativeText(no.getText(lang));
        }
        if (neutral != null) {
            builder.setNeutralText(neutral.getText(lang));
        }
        
        // Create dialog
        Dialog dialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> choices) {
                processChoosenOption(context, pollId, ok);
            }
            
            @Override
            public void onNeutral(List<String> choices) {
                processChoosenOption(context, pollId, neutral);
            }
            
            @Override
            public void onNO(List<String> choices) {
                processChoosenOption(context, pollId, no);
            }
            
            @Override
            public void onChoiceSelected(int position, List<String> choices) {
                // position indexes poll.getOptions(), which lines up with the titles passed to
                // setChoiceItems.
                PollOption option = poll.getOptions().get(position);
                processChoosenOption(context, pollId, option);
                // A list pick always leaves the poll marked selected, whatever the option's action
                // did, so the poll is not shown again.
                settings.setPollSelected(pollId, true);
                try {
                    // After a list pick the dialog is closed explicitly; any exception while
                    // dismissing is ignored.
                    currentRatingDialog.dismiss();
                } catch (Exception e) {}
            }
        });
        currentRatingDialog = dialog;
        
        // Show poll window.
        DialogBuilder.showSafely(dialog);
    }
    
    /**
     * Synchronized so that concurrent first calls create the model only once. settings is assigned
     * before the model; if RemoteJsonModel throws, the error is logged, jsonModelManager stays
     * null and the next call tries again.
     */
    private static synchronized void validateAndInitModel(Context context) {
    	if (jsonModelManager != null) {
    		return;
    	}
    	settings = new PollsSettings();
    	try {
    		jsonModelManager = new RemoteJsonModel("polls", "polls-5.json");
    	} catch (Exception e) {
    		Logger.logException(TAG, "ERROR", e);
    	}        
    }
    
    /**
     * Checks if poll should be displayed and shows/not shows it.
     */
    public static void validateAndShowPoll(Activity activity, String pollId) {
    	validateAndInitModel(activity);
        if (shouldShowPoll(activity, pollId)) {
            showPollDialog(activity, pollId);
        }
    }

    /**
     * Checks if polls should be displayed and shows/not shows it.
     * @return wheter a poll has been shown or not.
     */
    public static boolean validateAndShowPolls(Activity activity) {
    	validateAndInitModel(activity);
        long lastDate = getLastPollShownDate();
        // Example: if the latest poll was asked 90 minutes ago, the 5,400,000 ms elapsed is below
        // the 7,200,000 ms gap, so nothing is shown.
        long minTimeBetwenPolls = TimeUnit.HOURS.toMillis(2);
        if ((System.currentTimeMillis() - lastDate) < minTimeBetwenPolls) {
            return false;
        }
        // Only the first eligible poll, in model order, is shown per call.
        for (Poll poll : getModel().getPolls()) {
            if (shouldShowPoll(activity, poll.getId())) {
                showPollDialog(activity, poll.getId());
                return true;
            }
        }
        return false;
    }
    
}
