/*
 * Runs the point-of-sale employee keypad screen: digit buttons build a four-digit pin, and once it
 * is complete the clock-in, clock-out and login buttons look up an active Employees row with that
 * pin in the local ActiveAndroid database. Login hands the employee to MainBackofficeActivity and
 * logs an event, while clock-in and clock-out send the employee's cloud id through the Retrofit
 * service from Base and show a success, info or error dialog based on the reply. The pin string,
 * the step indicator buttons and the keypad's enabled states change together: calcAddNumber
 * advances them and clearpin resets them, so both rely on onCreateView having already inflated the
 * view and assigned the static buttons. In waiter mode the action buttons are hidden and a
 * complete pin logs in at once, and a scanned code can also log in through getEmployeeByScanner.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.dialog.ErrorDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.SuccessDialog;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.utils.PosEventLogger;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginEmployeeFragment extends Fragment
{
    /**
     * Static, so it is shared by every instance of this fragment; each onCreateView replaces it
     * with a new Base bound to the current activity.
     */
    private static Base base;
    private LoadingDialog pDialog;
    JSONParser jParser = new JSONParser();

    ImageView ivSync;

    /**
     * Digits entered so far, from empty up to four characters; it is compared as a string against
     * the pin column, so leading zeros count.
     */
    String pin = "";
    /**
     * These view references are static and shared across fragment instances; onDestroyView nulls
     * them only when they still point into this instance's view.
     */
    static Button clockin;
    static Button clockout;
    static Button login;
    static Button calc1;
    static Button calc2;
    static Button calc3;
    static Button calc4;
    static Button calc5;
    static Button calc6;
    static Button calc7;
    static Button calc8;
    static Button calc9;
    static Button calc0;
    static TextView calcclear;



    View rootView = null;
    /**
     * Temporary Dialogs
     */
    protected InfoDialog infoDialog;
    protected ErrorDialog errorDialog;
    protected SuccessDialog successDialog;

    /**
     * Shows a confirmation dialog before synchronizing, so a stray tap on the sync icon does not
     * start a sync.
     */
    View.OnClickListener handlerSync = new View.OnClickListener()
    {
        public void onClick( View v )
        {
            // Only the positive button has a callback; the neutral Back button just closes the
            // dialog without syncing.
            new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString( R.string.Back )).positiveText(getResources().getString( R.string.Yes ))
                    .content(getResources().getString( R.string.ConfirmAction ))
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick( MaterialDialog dialog, DialogAction which )
                        {
                            ((MainBackofficeActivity) getActivity()).synchronizeApp(false);
                        }
                    }).build().show();





        }
    };


    /**
     * Handles every keypad, clear and action button; the clicked view is compared by identity with
     * the static button fields to decide what to do.
     */
    View.OnClickListener handlerLoginPost = new View.OnClickListener()
    {
        public void onClick( View v )
        {

            // In waiter mode with the shift module active and no open shift, every key press is
            // rejected before any feedback or pin change, so nothing can be entered.
            if ( (base.iscPref_waiter() && base.isActiveShiftModule()) && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null)
            {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_LONG).show();
                return;
            }

            // Gives a 50 ms vibration and a beep as feedback on each accepted press, including the
            // clear key.
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();
            // Clear is checked separately from the digit chain; after clearing, the pin is empty,
            // so the length check below still passes but no digit branch matches.
            if ( v == calcclear )
            {
                clearpin();
            }
            // With the keypad disabled at four digits, the pin never goes past four here, so this
            // branch always runs.
            if ( pin.length() <= 4 )
            {


                if ( v == calc1 )
                {
                    calcAddNumber("1");
                } else if ( v == calc2 )
                {
                    calcAddNumber("2");
                } else if ( v == calc3 )
                {
                    calcAddNumber("3");
                } else if ( v == calc4 )
                {
                    calcAddNumber("4");
                } else if ( v == calc5 )
                {
                    calcAddNumber("5");
                } else if ( v == calc6 )
                {
                    calcAddNumber("6");
                } else if ( v == calc7 )
                {
                    calcAddNumber("7");
                } else if ( v == calc8 )
                {
                    calcAddNumber("8");
                } else if ( v == calc9 )
                {
                    calcAddNumber("9");
                } else if ( v == calc0 )
                {
                    calcAddNumber("0");
                }


                if ( v == clockin )
                {

                    // The pin must match an employee whose active flag is true; with no match,
                    // executeSingle returns null and the incorrect-pin toast is shown instead.
                    Employees ep = new Select().from(Employees.class).where("pin=?", String.valueOf(pin)).where("active=?", true).executeSingle();
                    if ( ep != null )
                    {

                        // The loading dialog stays up until clockIn's callback dismisses it, on
                        // success or on failure.
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        clockIn(ep);

                    } else
                    {
                        Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                    }
                    // The pin is cleared right away in both cases, while the clock-in request is
                    // still running; the callback works only on the captured employee.
                    clearpin();
                } else if ( v == clockout )
                {

                    Employees ep = new Select().from(Employees.class).where("pin=?", String.valueOf(pin)).where("active=?", true).executeSingle();

                    if ( ep != null )
                    {
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        clockOut(ep);
                    } else
                    {
                        Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                    }

                    clearpin();
                } else if ( v == login )
                {
                    login();
                }
            }
        }
    };

    /**
     * Logs in the employee whose active record matches the current pin, then clears the pin,
     * except on the closed-shift path, which returns before reaching clearpin.
     */
    private void login()
    {
        //pull employee

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When this preference is off, the time-clock warning below is never shown.
        Boolean pref_timeclock_alert = pm.getBoolean("pref_timeclock_alert", false);

        Employees ep = new Select().from(Employees.class).where("pin=?", String.valueOf(pin)).where("active=?", true).executeSingle();

        if ( ep != null )
        {
            // This is only a warning: login continues after the dialog is shown, even if the
            // employee has not clocked in.
            if(pref_timeclock_alert && ep.isNeedTimeClock()){
                this.infoDialog.setType(1);
                this.infoDialog.setMessage(getResources().getString(R.string.EnterWithoutTimeClock));
                this.infoDialog.show();
            }

            // Employees in group 0 who lack shift permission are blocked while the shift module is
            // active and no shift is open. Other groups, or staff with shift permission, can log
            // in without an open shift.
            if(ep.getGroup() == 0 && ! ep.isShiftsPermission() &&  base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_LONG).show();
                return;
            }


            ((MainBackofficeActivity) getActivity()).updateEmployee(ep);
            // The login event records the employee's full name and cloud id, and the other logger
            // arguments are null.
            JsonObject log_data = new JsonObject();
            log_data.addProperty("employee_name", ep.getFullname());
            log_data.addProperty("employee_cloud_id", ep.getCloudId());
            PosEventLogger.log("employee_login", null, null, null, null, log_data);
        } else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
        }


        clearpin();
    }

    /**
     * Builds the keypad, binds every button to the shared handlers and sets up the dialogs; it
     * must run before any click, clearpin or calcAddNumber call, since those use the fields
     * assigned here.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ((MainBackofficeActivity) getActivity()).getSupportActionBar().hide();

        rootView = inflater.inflate( R.layout.activity_main, container, false );

        // The loading and result dialogs are created for the current activity, so each new view
        // gets dialogs tied to the activity that hosts it.
        pDialog = new LoadingDialog( getActivity() );

        base = new Base( getActivity() , "LoginEmployeeFragment");
        infoDialog = new InfoDialog(getActivity());
        errorDialog = new ErrorDialog(getActivity());
        successDialog = new SuccessDialog(getActivity());

        ivSync = (ImageView) rootView.findViewById( R.id.sync );

        calc1 = (Button) rootView.findViewById( R.id.Button02 );
        calc2 = (Button) rootView.findViewById( R.id.button2 );
        calc3 = (Button) rootView.findViewById( R.id.button7 );
        calc4 = (Button) rootView.findViewById( R.id.Button01 );
        calc5 = (Button) rootView.findViewById( R.id.button9 );
        calc6 = (Button) rootView.findViewById( R.id.button10 );
        calc7 = (Button) rootView.findViewById( R.id.button4 );
        calc8 = (Button) rootView.findViewById( R.id.button11 );
        calc9 = (Button) rootView.findViewById( R.id.button12 );
        calc0 = (Button) rootView.findViewById( R.id.button16 );
        clockin = (Button) rootView.findViewById( R.id.button13 );
        clockout = (Button) rootView.findViewById( R.id.button14 );
        login = (Button) rootView.findViewById( R.id.button15 );
        // Waiter mode hides all three action buttons, and calcAddNumber logs in automatically once
        // four digits are entered.
        if(base.iscPref_waiter()){
            clockin.setVisibility(View.GONE);
            clockout.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
        }
        calcclear = (TextView) rootView.findViewById( R.id.textView19 );

        calcclear.setOnClickListener( handlerLoginPost );
        ivSync.setOnClickListener( handlerSync );

        // The action buttons start disabled and are only enabled by calcAddNumber when the pin
        // reaches four digits.
        clockin.setEnabled( false );
        clockout.setEnabled( false );
        login.setEnabled( false );
        calc1.setOnClickListener( handlerLoginPost );
        calc2.setOnClickListener( handlerLoginPost );
        calc3.setOnClickListener( handlerLoginPost );
        calc4.setOnClickListener( handlerLoginPost );
        calc5.setOnClickListener( handlerLoginPost );
        calc6.setOnClickListener( handlerLoginPost );
        calc7.setOnClickListener( handlerLoginPost );
        calc8.setOnClickListener( handlerLoginPost );
        calc9.setOnClickListener( handlerLoginPost );
        calc0.setOnClickListener( handlerLoginPost );
        login.setOnClickListener( handlerLoginPost );
        clockout.setOnClickListener( handlerLoginPost );
        clockin.setOnClickListener( handlerLoginPost );


        /**
         * Sales channel name and app version
         */
        TextView versionView = (TextView) rootView.findViewById( R.id.textView25 );
        try
        {
            // Shows the sales channel name followed by ", v. " and the app's versionName. If the
            // package lookup throws NameNotFoundException, only the channel name is shown.
            versionView.setText( base.getPreferenceByName( "pref_sales_channel_name" ) +", v. "+ getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0 ).versionName );
        } catch ( PackageManager.NameNotFoundException e )
        {
            versionView.setText( base.getPreferenceByName( "pref_sales_channel_name" ) );
        }

        // Resets the pin, step indicators and button states so the view always opens with an empty
        // pin.
        clearpin();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The identity check against this view's button13 stops an instance whose view is being
        // destroyed from clearing statics that a newer instance has already reassigned.
        if ( rootView != null && clockin == rootView.findViewById( R.id.button13 ) )
        {
            clockin = null;
            clockout = null;
            login = null;
            calc1 = null;
            calc2 = null;
            calc3 = null;
            calc4 = null;
            calc5 = null;
            calc6 = null;
            calc7 = null;
            calc8 = null;
            calc9 = null;
            calc0 = null;
            calcclear = null;
        }
    }

    /**
     * Appends one digit and lights the step indicator for the new length. For example, pressing 7
     * then 3 gives pin "73", and length 2 enables step2.
     */
    public void calcAddNumber( String digit )
    {
        if ( pin.length() <= 4 )
            pin = pin + digit;
        // Lengths other than 1 to 4 match no case, so nothing changes.
        switch ( pin.length() )
        {
            case 1:
                ((Button) rootView.findViewById( R.id.step1 )).setEnabled( true );
                break;
            case 2:
                ((Button) rootView.findViewById( R.id.step2 )).setEnabled( true );
                break;
            case 3:
                ((Button) rootView.findViewById( R.id.step3 )).setEnabled( true );
                break;
            // At four digits the pin is complete, so the actions become available and every digit
            // key is locked until clearpin runs.
            case 4:
                ((Button) rootView.findViewById( R.id.step4 )).setEnabled( true );
                clockin.setEnabled( true );
                clockout.setEnabled( true );
                login.setEnabled( true );

                calc1.setEnabled(false);
                calc2.setEnabled(false);
                calc3.setEnabled(false);
                calc4.setEnabled(false);
                calc5.setEnabled(false);
                calc6.setEnabled(false);
                calc7.setEnabled(false);
                calc8.setEnabled(false);
                calc9.setEnabled(false);
                calc0.setEnabled(false);
                // In waiter mode there are no visible action buttons, so the fourth digit triggers
                // login directly, and login clears the pin on its normal paths.
                if(base.iscPref_waiter()){
                    login();
                }


                break;

        }
    }

    /**
     * Puts the pin, the four step indicators and the buttons back into the starting state: digits
     * enabled, action buttons disabled.
     */
    public void clearpin()
    {
        pin = "";
        ((Button) rootView.findViewById( R.id.step1 )).setEnabled( false );
        ((Button) rootView.findViewById( R.id.step2 )).setEnabled( false );
        ((Button) rootView.findViewById( R.id.step3 )).setEnabled( false );
        ((Button) rootView.findViewById( R.id.step4 )).setEnabled( false );
        clockin.setEnabled( false );
        clockout.setEnabled( false );
        login.setEnabled( false );
        calc1.setEnabled(true);
        calc2.setEnabled(true);
        calc3.setEnabled(true);
        calc4.setEnabled(true);
        calc5.setEnabled(true);
        calc6.setEnabled(true);
        calc7.setEnabled(true);
        calc8.setEnabled(true);
        calc9.setEnabled(true);
        calc0.setEnabled(true);

    }


    /**
     * Sends a clock-in request for the employee asynchronously; Retrofit delivers the reply to the
     * callback on the main thread, where the result dialog is shown and the loading dialog is
     * dismissed.
     */
    private void clockIn( final Employees ep )
    {

        // The device's auth token and id go with the employee's cloud id, not with the pin.
        Call<JsonObject> call = base.getInterfaceService().clockin( base.auth_token, base.device_id, ep.getCloudId() );

        call.enqueue( new Callback<JsonObject>()
        {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try
                {
                    JsonObject data = response.body();
                    // err 0 shows the success dialog, err 10 shows the info dialog, and any other
                    // value shows the error dialog with the server's msg text.
                    if(data.get("err").getAsInt() == 0) {
                        successDialog.recreate();
                        successDialog.setType(1);
                        successDialog.setTitle(ep.getFullname());
                        successDialog.setMessage(data.get("msg").getAsString());
                        successDialog.show();
                        // After err 0 or 10 the employee no longer needs a time clock, which turns
                        // off the warning in login, and the change is saved to the local database.
                        ep.setNeedTimeClock(false);
                        ep.save();


                    }
                    else
                    if(data.get("err").getAsInt() == 10) {
                        infoDialog.recreate();
                        infoDialog.setType(1);
                        infoDialog.setTitle(ep.getFullname());
                        infoDialog.setMessage(data.get("msg").getAsString());
                        infoDialog.show();
                        ep.setNeedTimeClock(false);
                        ep.save();

                    }
                    else
                    {
                        errorDialog.recreate();
                        errorDialog.setType(1);
                        errorDialog.setTitle(ep.getFullname());
                        errorDialog.setMessage(data.get("msg").getAsString());
                        errorDialog.show();
                    }
                    // Reached only when the body and its err and msg fields are all present;
                    // otherwise the NullPointerException path below dismisses the loading dialog
                    // instead.
                    pDialog.dismiss();

                } catch (NullPointerException e)
                {
                    // A missing body, which is what Retrofit returns for a non-2xx reply, or a
                    // missing err or msg field, ends up here and is reported to Sentry.
                    Sentry.captureException(e);
                    pDialog.dismiss();
                    errorDialog.recreate();
                    errorDialog.setType(100);
                    errorDialog.setTitle(ep.getFullname());
                    errorDialog.setMessage( getResources().getString( R.string.ErrorIsLogged ) );
                    errorDialog.show();
                }

            }

            @Override
            public void onFailure( Call<JsonObject> call, Throwable t )
            {
                // A network or conversion failure is reported, the loading dialog is closed, and
                // the back office is marked offline when the fragment is still attached to an
                // activity.
                Sentry.captureException( t );
                call.cancel();
                pDialog.dismiss();
                if ( getActivity() != null )
                    ((MyApplication)getActivity().getApplication()).setBackoffice_online( false, getActivity(), t.getMessage() );

            }

        } );


    }

    /**
     * Mirrors clockIn with the clockout endpoint, but sets the time-clock flag the other way.
     */
    private void clockOut( final Employees ep )
    {

        Call<JsonObject> call = base.getInterfaceService().clockout( base.auth_token, base.device_id, ep.getCloudId() );

        call.enqueue( new Callback<JsonObject>()
        {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                try
                {



                    JsonObject data = response.body();
                    if(data.get("err").getAsInt() == 0) {
                        successDialog.recreate();
                        successDialog.setType(1);
                        successDialog.setTitle(ep.getFullname());
                        successDialog.setMessage(data.get("msg").getAsString());
                        successDialog.show();
                        // After clocking out, the employee needs a time clock again, so login can
                        // warn about it when the preference is on.
                        ep.setNeedTimeClock(true);
                        ep.save();
                    }
                    else
                    if(data.get("err").getAsInt() == 10) {
                        infoDialog.recreate();
                        infoDialog.setType(1);
                        infoDialog.setTitle(ep.getFullname());
                        infoDialog.setMessage(data.get("msg").getAsString());
                        infoDialog.show();
                        ep.setNeedTimeClock(true);
                        ep.save();
                    }
                    else
                    {
                        errorDialog.recreate();
                        errorDialog.setType(1);
                        errorDialog.setTitle(ep.getFullname());
                        errorDialog.setMessage(data.get("msg").getAsString());
                        errorDialog.show();
                    }
                    pDialog.dismiss();


                } catch (NullPointerException e)
                {
                    // Unlike clockIn, this path reports the failure to the user with the
                    // internet-unavailable message.
                    Sentry.captureException(e);
                    pDialog.dismiss();
                    errorDialog.recreate();
                    errorDialog.setType(100);
                    errorDialog.setTitle(ep.getFullname());
                    errorDialog.setMessage( getResources().getString( R.string.TheInternetIsNotAvailable ) );
                    errorDialog.show();
                }

            }

            @Override
            public void onFailure( Call<JsonObject> call, Throwable t )
            {
                Sentry.captureException( t );
                call.cancel();
                pDialog.dismiss();
                if ( getActivity() != null )
                    ((MyApplication)getActivity().getApplication()).setBackoffice_online( false, getActivity(), t.getMessage() );
            }

        } );

    }

    /**
     * Logs in the employee whose pin equals the scanned code. Unlike login, it does not change the
     * keypad pin or log a login event, and it confirms with a toast that shows the first name and
     * surname.
     */
    public void getEmployeeByScanner( String code )
    {
        // Unlike the keypad paths, this lookup uses the scanned code as the pin. Only active
        // employees match.
        Employees ep = new Select().from(Employees.class).where("pin=?", code).where("active=?", true).executeSingle();
        if ( ep != null )
        {
            // This applies the same group 0 closed-shift rule as login.
            if(ep.getGroup() == 0 && ! ep.isShiftsPermission() &&  base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_LONG).show();
                return;
            }
            ((MainBackofficeActivity) getActivity()).updateEmployee(ep);
            Toast.makeText(getActivity(), ep.getFirstname() + " " + ep.getSurname() + " p\u0159ihl\u00e1\u0161en/a.", Toast.LENGTH_SHORT).show();
        } else
        {
            // An unknown code is sent to Sentry as a message, and the code is shown in a long
            // toast.
            Sentry.captureMessage("Barcode not found 3" + code);
            Toast.makeText(getActivity(), getResources().getString(R.string.NotFound) + " - " + code, Toast.LENGTH_LONG).show();
        }
    }
}
