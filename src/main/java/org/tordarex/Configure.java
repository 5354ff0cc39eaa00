/*
 * Gathers prayer-time settings from the user (coordinates, time zone, calculation method and sect)
 * and hands them to AzanScheduler to schedule the next azan. Coordinates come from a typed place
 * name geocoded on a worker thread, from the device's last known location, or from direct entry.
 * Worker threads never touch dialogs themselves; they post MID_* messages to mUICallback, which
 * dismisses the progress dialog and then shows an error, shows the address chooser or finishes the
 * activity. Because of this, mProgDialog must already be shown before a worker starts, and
 * mAddressList is filled by the geocoding thread before MID_ADDR is sent.
 */
package org.tordarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.util.Alerts;

public class Configure extends Activity
{
    private static final String TAG = "ConfigureActivity";
    private static final int MENU_OK=1;
    private static final int MENU_CANCEL=2;
    /**
     * Values for Message.what sent to mUICallback; MID_TZ_ID only dismisses the progress dialog
     * and posts nothing else.
     */
    private static final int MID_TZ_ID = 1;
    private static final int MID_ADDR = 2;
    private static final int MID_ERR_MSG = 3;
    private static final int MID_SETUP = 4;

    /**
     * RSCD_CONFIGURED is set only after setup succeeds; cancel paths just finish, leaving the
     * default result, which equals RSCD_CANCELLED because Activity.RESULT_CANCELED is 0.
     */
    public static final int RSCD_CANCELLED=0;
    public static final int RSCD_CONFIGURED=1;

    /**
     * Sect passed to AzanScheduler; setup starts from SECT_SHIA and switches only when the Sunni
     * radio button is checked.
     */
    public static final int SECT_SHIA=1, SECT_SUNNI=2;

    /**
     * Bundle keys used only inside this class; KEY_ERR_MSG carries the text of worker errors to
     * the handler.
     */
    private static final String KEY_ERR_MSG = "em";
    private static final String KEY_TZ_ID = "tid";

    public static final String KEY_ADDRESS = "add";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "long";
    public static final String KEY_SECT = "sect";
    public static final String KEY_RECITATION = "rec";
    public static final String KEY_CALC_METHOD = "calc_method";
    public static final String KEY_AZAN_TIME = "azan_time";
    public static final String KEY_TZ_OFFSET_IN_MIN = "tz_offset";
    public static final String KEY_ALARM_MODE = "alarm_mode";
    public static final String KEY_AZAN_ISET = "azan_is_set";
    public static final String KEY_NEXT_SCHD_AZAN_TIME = "next_azan_time";
    public static final String KEY_NEXT_SCHD_AZAN_TYPE = "next_azan_type";
    public static final String KEY_PRAYER_ID = "prayer_id";
    public static final String KEY_SCHOOL = "school";

    private EditText mEdtLoc = null;
    private EditText mEdtLat = null;
    private EditText mEdtLon = null;

    private ProgressDialog mProgDialog = null;
    /**
     * Replaced by each lookup on the geocoding thread, then read on the UI thread by the MID_ADDR
     * case and addAddressRadioBoxes.
     */
    private List<Address> mAddressList = null;

    private Spinner mSpnCalcMethods = null;
    private Spinner mSpnTimeZone = null;

    /**
     * Radio button that carries its geocoded Address, so the checked button leads straight back to
     * its result without index bookkeeping.
     */
    class MyRadioButton extends RadioButton
    {
        Address mAddress = null;

        MyRadioButton(Context context, Address addr)
        {
            super(context);
            mAddress = addr;
        }

        Address getAddress()
        {
            return mAddress;
        }
    }

    /**
     * Click handler for both buttons of the address prompt; it reads the checked button from the
     * inflated prompt view and passes its Address back to the activity.
     */
    class PromptListener implements DialogInterface.OnClickListener
    {
        Address mAddress = null;
        View mPromptDialogView = null;
        Configure mConfigActivity = null;

        public PromptListener(View view, Configure cfgAct)
        {
            mPromptDialogView = view;
            mConfigActivity = cfgAct;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // BUTTON1 is the positive (Ok) button; Cancel matches no branch, so the dialog closes
            // and the coordinate fields stay unchanged.
            if (which == DialogInterface.BUTTON1) {
                mAddress = getSelectedAddress();
                if (mAddress == null) {
                    Alerts.showAlert(mConfigActivity,
                            "No Address selected!", "Error", R.drawable.no);
                }
                else {
                    mConfigActivity.selectAddress(mAddress);
                }
            }
        }

        private Address getSelectedAddress()
        {
            RadioGroup rGroup = (RadioGroup) mPromptDialogView.findViewById(
                    R.id.rgp_address_choices);
            // When nothing is checked the id is -1 (View.NO_ID), the lookup returns null, and
            // onClick shows the "No Address selected!" alert.
            MyRadioButton rb = (MyRadioButton) rGroup.findViewById(
                    rGroup.getCheckedRadioButtonId());

            if (rb == null) {
                return null;
            }
            return rb.getAddress();
        }

        /**
         * Holds a value only after Ok has been clicked with a selection; before that it is null.
         */
        Address getAddress()
        {
            return mAddress;
        }
    }

    // Create a new Handler to receive messages
    private Handler mUICallback = new Handler()
    {
        // Every case dismisses mProgDialog, so each sender must have shown the dialog before its
        // worker thread started.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MID_ERR_MSG:
                    // Error message from background thread
                    mProgDialog.dismiss();
                    String errMsg = msg.getData().getString(KEY_ERR_MSG);
                    Log.e(TAG, "Error: " + errMsg);
                    Alerts.showAlert(Configure.this, errMsg,
                            "Error", R.drawable.no);
                    break;

                case MID_ADDR:
                    // An address has been determined. Ask user to select the
                    // actual address from the choice box.
                    mProgDialog.dismiss();

                    // Geocoder returns an empty list when no place matches, so both null and empty
                    // lead to the same "not found" alert.
                    if (mAddressList == null || mAddressList.size() == 0) {
                        Alerts.showAlert(Configure.this,
                                "Address not found! Try again later.",
                                "Error", R.drawable.no);
                    }
                    else {
                        showAddressPrompt();
                    }
                    break;

                case MID_SETUP:
                    mProgDialog.dismiss();
                    // Sets the result before finish so the caller sees RSCD_CONFIGURED.
                    Configure.this.setResult(RSCD_CONFIGURED);
                    Configure.this.finish();
                    break;

                case MID_TZ_ID:
                    mProgDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The device's default zone is used below to preselect the time-zone spinner.
        TimeZone myTz = TimeZone.getDefault();
        Log.d(TAG, "My timezone: " + myTz.getID());

        setContentView(R.layout.configure);
        mSpnCalcMethods = (Spinner) findViewById(R.id.spn_calc_method);

        mEdtLoc = (EditText) findViewById(R.id.edt_loc_desc);
        mEdtLat = (EditText) findViewById(R.id.edt_latitude);
        mEdtLon = (EditText) findViewById(R.id.edt_longitude);

        View ll = findViewById(R.id.cfg_linear_layout_view);

        ll.setFocusable(true);
        // Tapping the layout background hides the soft keyboard on press; because the listener
        // returns true and consumes the event, it calls performClick on release to keep normal
        // click handling.
        ll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                        InputMethodManager mgr =
                            (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

                        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        break;
                    case (MotionEvent.ACTION_UP):
                        v.performClick();
                        break;
                }
                return true;
            }
        });

        ImageButton btnLookup = (ImageButton) findViewById(R.id.btn_lookup);
        btnLookup.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String loc = mEdtLoc.getText().toString();

                // Returns before the progress dialog is created, so no dialog is left open waiting
                // for a message that never comes.
                if (loc.equals("")) {
                    return;
                }

                // Indeterminate and not cancelable, so only the handler can close it once the
                // geocoding thread reports back.
                mProgDialog = ProgressDialog.show(Configure.this, 
                    "Processing", "Finding location...", true, false);

                Configure.this.findLocation(mEdtLoc.getText().toString());
            }
        });

        ImageButton btnOk = (ImageButton) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setupAsync dismisses this dialog itself if validation fails; otherwise the
                // worker's message dismisses it.
                mProgDialog = ProgressDialog.show(Configure.this, 
                    "Processing", "Configuring ...");
                mProgDialog.show();
                setupAsync();
            }
        });

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Configure.this.finish();
            }
        });

        Button btnDetect = (Button) findViewById(R.id.btn_auto_detect);
        btnDetect.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If permission is not yet granted, the system prompt answers later through
                // onRequestPermissionsResult, which then calls autoDetectLocation.
                Utility.PermissionRequestResult result =
                        Utility.requestFineLocationPermission(Configure.this);

                if (result == Utility.PermissionRequestResult.GRANTED) {
                    autoDetectLocation();
                }
            }
        });

        // The spinner lists every Java time-zone ID; getTZOffsetInMins later resolves the selected
        // string back into a TimeZone.
        String[] tzIds = TimeZone.getAvailableIDs();
        mSpnTimeZone = (Spinner) findViewById(R.id.tzSpinner);
        ArrayAdapter tzid_adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, tzIds);
        mSpnTimeZone.setAdapter(tzid_adapter);

        // Stays 0, the first ID in the list, when the default zone's ID is not among the available
        // IDs.
        int tz_index=0;
        for (int i=0; i<tzIds.length; i++) {
            if (tzIds[i].equals(myTz.getID())) {
                tz_index = i;
                break;
            }
        }
        mSpnTimeZone.setSelection(tz_index);

        fillData();

    }

    /**
     * Runs on the UI thread so it can show alerts; it checks only that each field is non-empty and
     * parses as a double, and the raw strings, not the parsed numbers, are what setup passes on.
     */
    private boolean validateInputs()
    {
        if (mEdtLat.getText().toString().equals("")) {
            Alerts.showAlert(this, "Latitude not specified",
                    "Error", R.drawable.no);
            return false;
        }
        try {
            Double.parseDouble(mEdtLat.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Alerts.showAlert(this,
                    "Invalid Latitude value specified",
                    "Error", R.drawable.no);
            return false;
        }

        if (mEdtLon.getText().toString().equals("")) {
            Alerts.showAlert(this, "Longitude not specified",
                    "Error", R.drawable.no);
            return false;
        }
        try {
            Double.parseDouble(mEdtLon.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Alerts.showAlert(this,
                    "Invalid Longitude value specified",
                    "Error", R.drawable.no);
            return false;
        }

        return true;
    }

    // Launch a new thread to perform setup/configuration to keep UI thread
    // responsive
    private void setupAsync()
    {
        // The caller has already shown the progress dialog, so it is closed here when validation
        // fails.
        if (!validateInputs()) {
            if (mProgDialog != null) {
                mProgDialog.dismiss();
            }
            return;
        }

        // setup and AzanScheduler run off the UI thread; each of the two checked errors becomes a
        // MID_ERR_MSG whose text is prefixed with the error's kind.
        Thread thread = new Thread()
        {
            public void run()
            {
                try {
                    Configure.this.setup();
                    mUICallback.sendEmptyMessage(MID_SETUP);

                } catch (RetrieveError re) {
                    Bundle msgData = new Bundle();
                    msgData.putString(KEY_ERR_MSG, 
                        "Got RetrieveError when trying to configure app: " +
                        re.getMessage());

                    Message msg = new Message();
                    msg.setData(msgData);
                    msg.what = MID_ERR_MSG;

                    mUICallback.sendMessage(msg);

                } catch (AzanScheduler.SchedulerError se) {
                    Bundle msgData = new Bundle();
                    msgData.putString(KEY_ERR_MSG, 
                        "Got SchedulerError when trying to configure app: " +
                        se.getMessage());

                    Message msg = new Message();
                    msg.setData(msgData);
                    msg.what = MID_ERR_MSG;

                    mUICallback.sendMessage(msg);
                }
            }
        };

        // Start the thread
        thread.start();
    }

    /**
     * Geocodes the free-text place name on a worker thread, asking for at most 3 candidate
     * addresses; I/O failures are reported as MID_ERR_MSG.
     */
    private void findLocation(final String addressDesc)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                try {
                    Log.i(TAG, "Finding location ...");
                    Geocoder gcoder = new Geocoder(Configure.this);
                    mAddressList = gcoder.getFromLocationName(addressDesc, 3);
                    mUICallback.sendEmptyMessage(MID_ADDR);
                }
                catch (IOException ex) {
                    ex.printStackTrace();

                    Bundle msgData = new Bundle();
                    msgData.putString(KEY_ERR_MSG,
                        "Error while locating address: " + ex.getMessage());

                    Message msg = new Message();
                    msg.setData(msgData);
                    msg.what = MID_ERR_MSG;
                    mUICallback.sendMessage(msg);
                }
            }
        };

        // Start the thread
        thread.start();
    }

    /**
     * Copies the chosen candidate's coordinates into the latitude and longitude fields; the typed
     * place text is left as it was.
     */
    void selectAddress(Address addr)
    {
        mEdtLat.setText("" + addr.getLatitude());
        mEdtLon.setText("" + addr.getLongitude());
        Log.i(TAG, "SELECT ADDRESS = " + addr.toString());
    }

    /**
     * Fills the prompt with one radio button per candidate and shows it without blocking; the
     * choice is applied later through PromptListener.onClick calling selectAddress.
     */
    Address showAddressPrompt()
    {
        View promptView =
            LayoutInflater.from(this).inflate(R.layout.address_select_prompt, null);
        RadioGroup rGroup = (RadioGroup) promptView.findViewById(R.id.rgp_address_choices);
        addAddressRadioBoxes(rGroup);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select your location");
        builder.setView(promptView);

        PromptListener listener = new PromptListener(promptView, this);
        builder.setPositiveButton("Ok", listener);
        builder.setNegativeButton("Cancel", listener);

        builder.create().show();

        return listener.getAddress();
    }

    /**
     * Label fallback order: locality, sub-admin area, feature name, thoroughfare, postal code,
     * then "???". For example, an address with no locality but sub-admin area "Kent" and country
     * "United Kingdom" becomes "Kent, United Kingdom".
     */
    void addAddressRadioBoxes(RadioGroup rGroup)
    {
        for (Address a : mAddressList) {
            MyRadioButton rb = new MyRadioButton(this, a);
            String loc = null;

            loc = a.getLocality();
            if (loc == null) {
                Log.d(TAG, "using SubAdminArea");
                loc = a.getSubAdminArea();
            }
            if (loc == null) {
                Log.d(TAG, "using FeatureName");
                loc = a.getFeatureName();
            }
            if (loc == null) {
                Log.d(TAG, "using Thoroughfar");
                loc = a.getThoroughfare();
            }
            if (loc == null) {
                Log.d(TAG, "using postal code");
                loc = a.getPostalCode();
            }
            if (loc == null) {
                Log.d(TAG, "using \"???\"");
                loc = "???";
            }

            rb.setText(loc + ", " + a.getCountryName());
            rGroup.addView(rb);
        }
    }

    /**
     * Spinner positions follow the order of the calc_methods_desc array, and setup passes the
     * selected position on as the calculation method.
     */
    private void fillData()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.calc_methods_desc, android.R.layout.simple_spinner_item);
        mSpnCalcMethods.setAdapter(adapter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Menu items repeat the Ok and Cancel buttons; MENU_OK follows the same dialog-then-setupAsync
     * path as the Ok button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_OK, 0, "ok");
        menu.add(0, MENU_CANCEL, 1, "cancel");
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            case (MENU_OK):
                mProgDialog = ProgressDialog.show(Configure.this, 
                    "Processing", "Configuring ...");
                mProgDialog.show();
                setupAsync();
                return true;

            case (MENU_CANCEL):
                Configure.this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the widgets and builds an AzanScheduler to schedule the next azan; any RetrieveError
     * or SchedulerError goes back to setupAsync's worker thread.
     */
    private void setup() throws RetrieveError, AzanScheduler.SchedulerError
    {
        int sect = SECT_SHIA;

        if (((RadioButton) findViewById(R.id.rdo_sunni_recitation)).isChecked()) {
            sect = SECT_SUNNI;
        }

        AzanScheduler scheduler = new AzanScheduler(this,
                mEdtLat.getText().toString(),
                mEdtLon.getText().toString(),
                mSpnCalcMethods.getSelectedItemPosition(),
                getTZOffsetInMins(),
                sect);
        scheduler.scheduleNextAzan();
    }

    /**
     * Offset of the selected zone at the current instant, so daylight saving in effect now is
     * included: UTC+05:30 gives 19800000 ms, then / 1000 = 19800 s, then / 60 = 330 minutes.
     */
    long getTZOffsetInMins()
    {
        String tzid = mSpnTimeZone.getSelectedItem().toString();
        TimeZone tz = TimeZone.getTimeZone(tzid);
        Date now = new Date(System.currentTimeMillis());
        return(tz.getOffset(now.getTime()) / 1000 / 60);
    }


    // Handle permission request result
    @Override
    public void onRequestPermissionsResult(final int reqCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        switch (reqCode) {
            case Utility.REQUEST_CODE_ACCESS_FINE_LOCATION:
                // An empty grantResults array means the request was interrupted, so it is checked
                // before index 0 is read.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // app can now use FINE_LOCATION
                    autoDetectLocation();
                }
                break;
        }
    }

    /**
     * Uses the last fix GPS already has and falls back to the network provider; neither call
     * starts a new fix, so a device with no cached location shows the toast.
     */
    private void autoDetectLocation()
    {
        LocationManager locationManager = (LocationManager) 
            getSystemService(Context.LOCATION_SERVICE);

        Location loc;
        loc = 
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (loc != null) {
            // Clears the place text because it would no longer match the detected coordinates.
            mEdtLoc.setText("");
            mEdtLat.setText("" + loc.getLatitude());
            mEdtLon.setText("" + loc.getLongitude());
        }
        else {
            Toast.makeText(this, 
                "Error: Unable to auto detect your location. Try again later or perform a manual lookup", Toast.LENGTH_LONG).show();
        }
    }
}
