/*
 * An info dialog that shows one of three panels, chosen by panelSelection. The AR info panel and
 * the casting introduction panel are built in onCreateView. The abuse report is an AlertDialog
 * built in onCreateDialog, and onStart then replaces its positive button's click handling so the
 * dialog stays open until the email passes validation. A valid report goes to
 * activity.infoFragmentOk as a map. The panel buttons save boolean preferences through AuxClass
 * before closing. The host must be a MyBaseActivity.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.peldatra.MyBaseActivity;
import com.peldatra.R;

import java.util.HashMap;

import library.AuxClass;
import library.SettingsObject;
import library.UserFunctions;

public class MyInfoFragment extends DialogFragment {
    protected static final String TAG = "MyInfoFragment";

    int numStyle;
    int numTheme;
    private EditText mailEditText;
    private MyBaseActivity activity;
    /**
     * Panel ids stored under "panelSelection"; any other value gives a null view from onCreateView
     * and the default dialog.
     */
    public static final int ARINFO = 1, VIDEOABUSE = 2, CHROMECAST_INFO = 3;
    int panelSelection;
    /**
     * Packs style, theme and panel into the arguments, which onCreate reads back under the same
     * keys.
     */
    public static MyInfoFragment newInstance(int num, int theme,
                                             int panelSelection) {
        MyInfoFragment f = new MyInfoFragment();

        Bundle args = new Bundle();
        args.putInt("numStyle", num);
        args.putInt("numTheme", theme);
        args.putInt("panelSelection", panelSelection);

        f.setArguments(args);
        return f;
    }

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numStyle = getArguments().getInt("numStyle");
        numTheme = getArguments().getInt("numTheme");
        panelSelection = getArguments().getInt("panelSelection");

        // Pick a style based on the num.
        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        // Same style mapping as the comment dialog, but themes 4 and 5 here are Translucent and
        // Translucent_NoTitleBar.
        switch (numStyle) {
            case 1:
                style = DialogFragment.STYLE_NO_TITLE;
                break;
            case 2:
                style = DialogFragment.STYLE_NO_FRAME;
                break;
            case 3:
                style = DialogFragment.STYLE_NO_INPUT;
                break;
        }
        switch (numTheme) {
            case 1:
                theme = android.R.style.Theme_Holo;
                break;
            case 2:
                theme = android.R.style.Theme_Holo_Light_Dialog;
                break;
            case 3:
                theme = android.R.style.Theme_Holo_Light_Panel;
                break;
            case 4:
                theme = android.R.style.Theme_Translucent;
                break;
            case 5:
                theme = android.R.style.Theme_Translucent_NoTitleBar;
                break;
            default:
                // Without a known theme the style falls back to normal too
                style = DialogFragment.STYLE_NORMAL;
        }
        setStyle(style, theme);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws if the host is not a MyBaseActivity; activity is used for preferences,
        // system services and reporting.
        this.activity = (MyBaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive listener is left empty because onStart replaces the button's own click
        // listener; that skips AlertDialog's automatic dismiss, so an invalid email keeps the
        // dialog open.
        if (panelSelection == VIDEOABUSE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_abuse, null))
                    .setTitle(R.string.notify_abuse)
                    .setPositiveButton(R.string.acceptButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setNegativeButton(R.string.cancelButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            hideKeyboard();
                        }
                    });

            return builder.create();
        }
        // The other panels use a plain dialog whose content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // VIDEOABUSE falls to default and returns null, because its content is already set on the
        // AlertDialog.
        switch (panelSelection) {
            case ARINFO:
                return getARInfoPanel(inflater, container);
            case CHROMECAST_INFO:
                return getChromecastInfoPanel(inflater, container);
            default:
                return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is shown by onStart, so getButton returns the real positive button to rewire.
        if (panelSelection == VIDEOABUSE) {
            AlertDialog d = (AlertDialog) getDialog();
            if (d != null) {
                Button positiveButton = (Button) d
                        .getButton(Dialog.BUTTON_POSITIVE);
                final RadioGroup radioGroup = (RadioGroup) d
                        .findViewById(R.id.abuseGroup);
                mailEditText = (EditText) d.findViewById(R.id.abuseMail);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int radioButtonId = radioGroup
                                .getCheckedRadioButtonId();
                        View radioButton = radioGroup
                                .findViewById(radioButtonId);
                        // The checked child's index plus 1 gives the report type, so the first
                        // option gives 1. With nothing checked, the id is -1, no view is found,
                        // and idx becomes 0.
                        int idx = radioGroup.indexOfChild(radioButton) + 1;
                        String mail = mailEditText.getText().toString();
                        // Only a valid email sends the report and closes the dialog; otherwise
                        // nothing else happens here.
                        if (UserFunctions.validateEmail(mail, activity)) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("abuseReport", "true");
                            data.put("type", idx);
                            data.put("email", mail);
                            // The map carries "abuseReport" as the string "true", "type" as the
                            // integer index, and "email" as the entered text.
                            activity.infoFragmentOk(panelSelection, data);
                            hideKeyboard();
                            dismiss();
                        }
                    }
                });
            }
        }
    }

    /* INFO AR PANEL */
    public View getARInfoPanel(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.dialog_info, container, false);
        // The settings object supplies the panel id that is added to the preference key, so each
        // info panel id gets its own flag.
        final SettingsObject mSettings = SettingsObject.getInstance(activity);
        final Button b1 = (Button) v.findViewById(R.id.goToAction);
        if (b1 != null)
            b1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both buttons save the same flag before the dialog closes.
                    AuxClass.saveBooleanPreference("alreadyShownInfoPanel_"
                                    + mSettings.getInfoPanelId(), true,
                            activity);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market scheme opens the store's details page for a fixed package id.
                    intent.setData(Uri
                            .parse("market://details?id=com.peldatra.gamereactorar"));
                    startActivity(intent);
                    getDialog().dismiss();

                }

            });
        Button b2 = (Button) v.findViewById(R.id.cancel);
        if (b2 != null)
            b2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AuxClass.saveBooleanPreference("alreadyShownInfoPanel_"
                                    + mSettings.getInfoPanelId(), true,
                            activity);
                    getDialog().dismiss();
                }

            });
        // Keeps the soft keyboard hidden while the info panel is shown.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return v;
    }

    /* CHROMECAST INFORMATION PANEL */
    public View getChromecastInfoPanel(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.chromecast_introduction, container, false);
        final Button button = (Button) v.findViewById(R.id.close_panel_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves firstTimeCasting as false before closing the casting introduction.
                AuxClass.saveBooleanPreference("firstTimeCasting", false, activity);
                getDialog().dismiss();
            }
        });

        return v;
    }

    public void hideKeyboard() {
        // mailEditText is only set in onStart for the abuse panel, so for other panels this does
        // nothing.
        if (mailEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
        }
    }
}
