/*
 * Shows the player's profile: the current and next level, a progress bar and percentage, and an
 * info list, all taken from the ProfileData in the fragment arguments. While its view exists, the
 * fragment is registered as a listener on the session's GameController. The change-nick button
 * first asks for e-mail approval when the controller says the e-mail is not approved; otherwise it
 * opens an InputDialog that checks the nickname and asks the controller to change it. showProgress
 * and dismissProgress share a single progressDialog field, and the dialogCancelled flag decides
 * whether dismissProgress may close it.
 */
package com.alnorel.wordfindlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class ProfileFragment extends  Fragment {


    /**
     * Same string as NumbersFragment.PROFILE_INFO_KEY, so one arguments Bundle can carry the
     * ProfileData for both fragments.
     */
    public static String
            PROFILE_INFO_KEY = "PROFILE_INFO";
    public TextView currentLevel;
    public TextView nextLevel;
    public TextView progressText;
    ProgressBar progressBar;
    View rootView=null;
    private GameApplication app;
    private GameController profileController;
    private GameClient client;
    private Button changeNickButton;
    private String placeholderText = "???";
    private ProgressDialog progressDialog;
    public boolean dialogCancelled=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // The views must be looked up before showProfile runs, because showProfile writes straight
        // into them.
        rootView = inflater.inflate(com.alnorel.wordfindlib.R.layout.profile_fragment, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressText = (TextView) rootView.findViewById(R.id.progressText);
        currentLevel = (TextView) rootView.findViewById(R.id.currentLevel);
        nextLevel = (TextView) rootView.findViewById(R.id.nextLevel);
        ProfileData profileData = (ProfileData) getArguments().getSerializable(PROFILE_INFO_KEY);
        showProfile(profileData);

        // The application object must be a GameApplication, or this cast throws.
        app =((GameApplication)getActivity().getApplicationContext());
        profileController=app.getSession();
        client=profileController.getClient();
        // Each created view registers the fragment once, and onDestroyView removes it again, so
        // registrations stay balanced when the view is recreated.
        profileController.addListener(this);


        changeNickButton=(Button)rootView.findViewById(R.id.changeNickButton);
        changeNickButton.setOnClickListener(new View.OnClickListener() {
            private InputDialog inputDialog;
            @Override
            public void onClick(View arg0) {
                // While the e-mail is unapproved, the button leads only to the approval dialog;
                // the nickname dialog is reachable only after approval.
                if(!profileController.emailApproved){
                    new android.app.AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme) )
                            .setTitle(getActivity().getString(R.string.approveEmail))
                            .setMessage(getActivity().getString(R.string.doYouApproveEmail))
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Reacts only on key release and only if the event was not
                                    // cancelled. Once dialogCancelled is set, dismissProgress no
                                    // longer closes the progress dialog until a new one is shown.
                                    if (keyCode == KeyEvent.KEYCODE_BACK
                                            && event.getAction() == KeyEvent.ACTION_UP
                                            && !event.isCanceled()) {
                                        dialogCancelled=true;
                                        dialog.cancel();

                                        return true;
                                    }
                                    return false;
                                }
                            })
                            .setPositiveButton(getActivity().getString(R.string.approve), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The new dialog replaces the field. dialogCancelled is
                                    // cleared right after, so the next dismissProgress closes this
                                    // dialog.
                                    progressDialog = ProgressDialog.show(getActivity(), "", "", true);
                                    dialogCancelled = false;
                                    progressDialog.setCancelable(true);
                                    profileController.approveEmail(app.getPlayerProfile().getUserId());
                                }
                            })

                            .setCancelable(true)
                            .show();

                }else {
                 // The themed wrapper gives the input dialog the app's AppTheme style.
                 inputDialog=new InputDialog(new ContextThemeWrapper(getActivity(), R.style.AppTheme), R.string.changeNickTitle, R.string.changeNickMessage) {
                    @Override
                    public boolean validateInput(String nick) {
                        // The text is lowercased before matching, so capitals pass. It needs 3 to
                        // 20 letters, digits, underscores or hyphens: "Ab_1" passes, "ab" is too
                        // short, and "a b" fails on the space.
                        if(nick.toLowerCase().matches("^[a-z0-9_-]{3,20}$"))
                        {
                            // changeNick is requested before the progress dialog opens. Returning
                            // true then lets InputDialog dismiss itself.
                            profileController.changeNick(nick);
                            showProgress(getString(R.string.yourNicknameIsChanging));
                        }
                        else { AppUtils.showToast(getActivity().getApplicationContext(),getString(R.string.onlyNumbersAndLettersAllowed),Toast.LENGTH_LONG);return false;}
                        return true;
                    }
                };
                AlertDialog a = inputDialog.create();
                // The window exists only after create(), so the keyboard mode is set between
                // create() and show(); SOFT_INPUT_STATE_VISIBLE opens the keyboard with the
                // dialog.
                a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                a.show();
                }
            }
        });


        return rootView;
    }

    /**
     * Writes level, next level and progress into the views, then binds the info list. For example,
     * level 7 and progress 40 show "7", "8" and "%40".
     */
    public void showProfile(ProfileData profileData) {
        int level=profileData.getLevel();
        int progress = profileData.getProgress();
        ArrayList<ProfileEntry> info= profileData.getInfo();
        currentLevel.setText(level+"");
        nextLevel.setText((level+1)+"");
        progressBar.setProgress(progress);
        progressText.setText("%"+progress);
        // Without an attached activity, the text views are still updated but the list adapter is
        // skipped.
        if(getActivity()==null) return;
        ProfileAdapter adapter = new ProfileAdapter(getActivity().getApplicationContext(), com.alnorel.wordfindlib.R.layout.profile_item, info);
        ((ListView)rootView.findViewById( R.id.profile_detail_list)).setAdapter(adapter);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TestFragment:Content", placeholderText);
    }
    /**
     * After the user backs out of the approval dialog, the progress dialog is left for the user to
     * cancel, until showProgress or an approval shows a new one.
     */
    public void dismissProgress() {
        // Closes the dialog only if one exists, it is on screen, and the back key has not set
        // dialogCancelled since it was shown.
        if(progressDialog!=null&&progressDialog.isShowing()&&!dialogCancelled)
            progressDialog.dismiss();
    }
    public void showProgress(String message){
        // Any visible dialog is closed first, so at most one progress dialog shows at a time.
        if(progressDialog!=null&&progressDialog.isShowing())progressDialog.dismiss();

        progressDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyle));
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // The flag is cleared after show(), so dismissProgress can close this new dialog.
        dialogCancelled = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller keeps no screen that is gone.
        profileController.removeListener(this);
    }
}
