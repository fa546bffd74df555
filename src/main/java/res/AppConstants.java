/*
 * Resource ids that the shared UI helpers and dialogs resolve to text: the error-log mail, the
 * chooser titles, the export dialog, the range and empty-field messages, and the progress message.
 */
package res;

import com.meltetro.astronobel.R;

/**
 * String resource ids used by the shared UI helpers and dialogs.
 */
public class AppConstants {
    public static final int errorLogEmail = R.string.error_log_email;
    public static final int errorLogSubjectFormat = R.string.error_log_subject_format;
    public static final int errorReportChooserFormat = R.string.error_report_chooser_format;
    public static final int shareChooserTitle = R.string.share_chooser_title;
    public static final int feedbackChooserTitle = R.string.feedback_chooser_title;
    /**
     * The export dialog's title and message, then its three buttons: positive opens the file,
     * negative opens its folder and neutral shares it.
     */
    public static final int DIALOG_TITLE = R.string.export_dialog_title;
    public static final int DIALOG_MESSAGE = R.string.export_dialog_message;
    public static final int POSITIVE_BUTTON = R.string.export_dialog_open;
    public static final int NEGATIVE_BUTTON = R.string.export_dialog_open_folder;
    public static final int NEUTRAL_BUTTON = R.string.export_dialog_share;
    /**
     * Messages that the number and input dialogs show for a value out of range or a required field
     * left empty.
     */
    public static final int RANGE_MESSAGE = R.string.range_message;
    public static final int EMPTY_FIELD_MESSAGE = R.string.empty_field_message;
    public static final int progressMessage = R.string.ad_progress_message;
}
