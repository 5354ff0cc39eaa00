/*
 * Main screen showing today's prayer times, a mute toggle per prayer, and a status line with one
 * context-dependent action button. onCreate binds to AzanService and wires the views. onResume
 * loads the time format, redraws prayer times and starts a once-a-second task on a single executor
 * thread. That task recomputes the status and posts view updates back to the UI thread. onPause
 * cancels the task, and onDestroy unbinds the service and shuts the executor down. The next Azan
 * time and the "times loaded" flag are shared by both threads through synchronized accessors and
 * read as one ThreadSharedData snapshot.
 */
package org.tordarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Process;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AzanActivity extends Activity
{
    TextView mTvwStatus = null;
    ImageButton mIbnScheduleAzan = null;
    AzanScheduler mScheduler = null;
    AdView mAdView = null;
    Button mBtnAction = null;

    // Prayer Times
    TextView mTvwFajrTime = null;
    TextView mTvwDhuhrTime = null;
    TextView mTvwAsrTime = null;
    TextView mTvwMaghribTime = null;
    TextView mTvwIshaTime = null;
    TextView mTvwSunriseTime = null;
    TextView mTvwSunsetTime = null;

    TextView mTvwImsaakTime = null;

    TextView mTvwTimer = null;
    CountDownTimer mTimer = null;
    /**
     * True when the last setPrayerTimes call succeeded; written only through setPryrTmSet because
     * the background refresh reads it.
     */
    boolean mPryrTmSet = false;

    private static final int MENU_ABOUT = Menu.FIRST;
    private static final int MENU_EXIT = Menu.FIRST + 1;
    private static final int MENU_CONFIGURE = Menu.FIRST + 2;
    private static final int MENU_SELECT_TIME_FORMAT = Menu.FIRST + 3;

    /**
     * Passed to startActivityForResult when opening Configure and matched again in
     * onActivityResult.
     */
    public static final int RQCD_CONFIGURE = 1;

    /**
     * What the action button does when pressed; INVALID means the button is hidden and clicks do
     * nothing.
     */
    enum ActionID
    {
        INVALID,
        CONFIGURE,
        SCHEDULE_AZAN,
        STOP_AZAN
    }

    /**
     * Set by activateActionBtn and deactivateActionBtn inside runnables posted to the UI thread,
     * and read by the button's click listener on that same thread.
     */
    ActionID mActionID = ActionID.INVALID;

    // Variable access requires synchronization (via synchronized) because the variable is accessed,
    // and possibly modified, by multiple threads (including main thread and one created via async task)
    class ThreadSharedData
    {
        /**
         * Instances are filled only by getThreadSharedData under the activity's lock, so both
         * values come from one moment and can then be read without locking.
         */
        public long nextAzanTime;
        public boolean pryrTimeSet;

        public ThreadSharedData(long nxtTime, boolean pryrTmsSet)
        {
            nextAzanTime = nxtTime;
            pryrTimeSet = pryrTmsSet;
        }
    }


    /**
     * Milliseconds of the next Azan as last read from the database; the field default 0 counts as
     * already past, so the first status refresh reloads it from the database.
     */
    private long mSavedNextAzanTime;
    class StringPair
    {
        public String first;
        public String second;
        public StringPair (String sfirst, String ssecond )
        {
            first = sfirst;
            second = ssecond;
        }

    }

    // Scheduler data
    ScheduledFuture<?> mScheduledTask;

    /**
     * Set when the binding connects and null until then; onServiceDisconnected leaves it as it
     * was.
     */
    AzanService mAzanService = null;
    /**
     * True only after bindService returned without throwing, so doUnbindService unbinds only what
     * was bound.
     */
    boolean mIsBound = false;

    /**
     * A single thread, so successive status refreshes never overlap. Shut down in onDestroy.
     */
    ScheduledThreadPoolExecutor mThrdPoolExec = new ScheduledThreadPoolExecutor(1);

    ImageButton mIbnMteFajr;
    ImageButton mIbnMteDhuhr;
    ImageButton mIbnMteAsr;
    ImageButton mIbnMteMaghrib;
    ImageButton mIbnMteIsha;

    private ServiceConnection mAzanSrvConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAzanService = ((AzanService.LocalBinder)service).getService();
            /*can make separate service calls at this point*/
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    static final String TAG = "AzanActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The binding lasts for the activity's lifetime and is released in onDestroy.
        doBindService();
        Log.d(TAG, "OnCreate called. pid" + Process.myPid());

        setContentView(R.layout.azan_activity_layout);

        // Google ad code
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mTvwFajrTime = (TextView) findViewById(R.id.text_view_fajr_time);
        mTvwDhuhrTime = (TextView) findViewById(R.id.text_view_dhuhr_time);
        mTvwAsrTime = (TextView) findViewById(R.id.text_view_asr_time);
        mTvwMaghribTime = (TextView) findViewById(R.id.text_view_maghrib_time);
        mTvwIshaTime = (TextView) findViewById(R.id.text_view_isha_time);
        mTvwSunriseTime = (TextView) findViewById(R.id.text_view_sunrise_time);
        mTvwSunsetTime = (TextView) findViewById(R.id.text_view_sunset_time);

        mTvwImsaakTime = (TextView) findViewById(R.id.text_view_imsaak_time);

        mTvwStatus = (TextView) findViewById(R.id.text_view_status);

        mBtnAction = (Button) findViewById(R.id.button_action);

        mIbnMteFajr = (ImageButton) findViewById(R.id.ibn_mute_fajr);
        // Each mute button passes its own prayer and itself, so one shared handler can update both
        // the stored mode and that button's icon.
        mIbnMteFajr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                muteBtnOnClickListener(PrayerID.FAJR, (ImageButton)v);
            }
        });

        mIbnMteDhuhr = (ImageButton) findViewById(R.id.ibn_mute_dhuhr);
        mIbnMteDhuhr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                muteBtnOnClickListener(PrayerID.DHUHR, (ImageButton)v);
            }
        });

        mIbnMteAsr = (ImageButton) findViewById(R.id.ibn_mute_asr);
        mIbnMteAsr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                muteBtnOnClickListener(PrayerID.ASR, (ImageButton)v);
            }
        });

        mIbnMteMaghrib = (ImageButton) findViewById(R.id.ibn_mute_maghrib);
        mIbnMteMaghrib.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                muteBtnOnClickListener(PrayerID.MAGHRIB, (ImageButton)v);
            }
        });

        mIbnMteIsha = (ImageButton) findViewById(R.id.ibn_mute_isha);
        mIbnMteIsha.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                muteBtnOnClickListener(PrayerID.ISHA, (ImageButton)v);
            }
        });

        mBtnAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mActionID is whatever the latest status refresh chose, so the button's effect
                // always matches the status text shown beside it.
                switch (mActionID)
                {
                    case CONFIGURE:
                        Intent i = new Intent(AzanActivity.this, Configure.class);
                        startActivityForResult(i, RQCD_CONFIGURE);
                        break;
                    case SCHEDULE_AZAN:
                        // Scheduling runs in an AsyncTask; any scheduler error comes back to the
                        // UI thread as a toast.
                        new ScheduleAzanAsyncTask().execute();
                        break;
                    case STOP_AZAN:
                        // Once the job is cancelled, the next one-second refresh finds no player
                        // job and replaces the Stop button.
                        AzanPlayer.cancelPlayerJob(AzanActivity.this);
                        break;
                    default :
                        break;
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Toggles a prayer between FULL and NOTIFY_ONLY. FULL becomes NOTIFY_ONLY with the mute icon,
     * SILENT or NOTIFY_ONLY become FULL with the speaker icon, and UNKNOWN changes nothing. It
     * updates the database and the icon together, so the icon matches what setAlarmMode would draw
     * from the stored mode.
     */
    private void muteBtnOnClickListener(PrayerID pid, ImageButton imageButton)
    {
        DbAdapter dba = null;
        try
        {
            dba = new DbAdapter(this);

            AlarmMode alarmMode = dba.getAlarmMode(pid);
            switch (alarmMode)
            {
                case FULL:
                    // Change alarm mode to notify only: in database and onscreen mute button
                    dba.updateAlarmMode(pid, AlarmMode.NOTIFY_ONLY);
                    imageButton.setImageResource(R.drawable.mute35);
                    break;
                case SILENT:
                case NOTIFY_ONLY:
                    // Change alarm mode to full: in database and onscreen mute button
                    dba.updateAlarmMode(pid, AlarmMode.FULL);
                    imageButton.setImageResource(R.drawable.speaker35);
                    break;
                case UNKNOWN:// nothing to do
            }
        }
        finally
        {
            dba.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int itemId = item.getItemId();

        if (itemId == R.id.mi_configure)
        {
            Intent i = new Intent(AzanActivity.this, Configure.class);
            startActivityForResult(i, RQCD_CONFIGURE);
            return true;
        }

        else if (itemId == R.id.mi_about)
        {
            // Construct the alerts message
            String strAbout = constructAboutString();
            final TextView textView = new TextView(AzanActivity.this);
            final SpannableString s = new SpannableString(strAbout);
            textView.setText(s);
            // Turns the web address and email address in the About text into tappable links.
            Linkify.addLinks(textView, Linkify.ALL);

            // show the alert dialog
            new AlertDialog.Builder(AzanActivity.this).setTitle("About").setCancelable(true)
                    .setIcon(R.drawable.exclamation).setPositiveButton(
                    getString(android.R.string.ok), null).setView(textView).create().show();

            return true;
        }

        else if (itemId == R.id.mi_exit)
        {
            finish();
            return true;
        }
        else if (itemId == R.id.mi_time_format)
        {
            // No return follows, so after the dialog is shown the item also goes to
            // super.onOptionsItemSelected.
            showTimeFormatsPrompt();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Current display format stored as a radio button id. It starts at 24-hour and is overwritten
     * from the database in onResume and by the format dialog; massageTimeForDisplay reads it.
     */
    private int mCheckedRadioButtonId = R.id.rb_24_hr_format;

    private void showTimeFormatsPrompt()
    {
        final View promptsView = LayoutInflater.from(this).inflate(
                R.layout.select_time_format_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AzanActivity.this);

        // set title for the dialog
        alertDialogBuilder.setTitle("Select time format");

        // set the view now
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Only the positive button reaches setTimeFormat; Cancel has an empty
                        // listener, so the format stays as it was.
                        if (id==DialogInterface.BUTTON_POSITIVE)
                        {
                            // If Ok button pressed
                            setTimeFormat(promptsView);
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Reads the chosen button, saves the matching format id, then redraws the prayer times so the
     * new format shows at once.
     */
    private void setTimeFormat(View promptsView)
    {
        RadioGroup timeChoices = (RadioGroup) promptsView.findViewById(R.id.rgp_time_format_choices);
        // If no button is checked this is -1, which displays and is stored as 24-hour.
        mCheckedRadioButtonId = timeChoices.getCheckedRadioButtonId();

        DbAdapter dba = null;
        try
        {
            dba = new DbAdapter(this);
            // Save data to database
            dba.updateTimeFormat(getTimeFormatId(mCheckedRadioButtonId));
        }
        finally
        {
            if (dba != null)
            {
                dba.close();
            }
        }
        setPrayerTimes();
    }

    /**
     * If the package lookup fails, the dialog shows the lookup error instead of the version text.
     */
    String constructAboutString()
    {
        String about = "";
        try
        {
            PackageInfo packInfo = getPackageManager()
                                                .getPackageInfo(getPackageName(), 0);
            about = " Azan Version " + packInfo.versionName +"\n\n" +
                    " By Example Software \n" +
                    " http://www.azanapp.example\n\n" +
                    " For support or feedback email us at\n" +
                    " support@azanapp.example";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            about = "Unable to construct About message: " + e.getMessage();
        }

        return about;
    }

    /**
     * Maps each action to its button label; any value without a label hides the button.
     */
    private void activateActionBtn(ActionID actnID)
    {
        String text = "";
        int visibility = View.VISIBLE;
        switch (actnID)
        {
            case CONFIGURE:
                text = "Configure";
                break;
            case SCHEDULE_AZAN:
                text = "Set";
                break;
            case STOP_AZAN:
                text = "Stop";
                break;
            default:
                visibility = View.GONE;
                mActionID = ActionID.INVALID;
        }

        mBtnAction.setVisibility(visibility);
        mBtnAction.setText(text);

        // notice that this will change mActionID back
        mActionID = actnID;
    }

    private void deactivateActionBtn()
    {
        mBtnAction.setVisibility(View.GONE);
        mActionID = ActionID.INVALID;
    }


    /**
     * Stops any countdown timer, reloads today's prayer times, and records whether that worked.
     */
    private void refresh()
    {
        // Cancel any running countdown timer
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }

        // Reload prayer times from the database
        // Whatever is the outcome, refresh status area
        setPryrTmSet(setPrayerTimes());
        // Runs after the flag is stored, so the status reflects the reload that just happened.
        refreshStatusArea();
    }

    /**
     * Synchronized because the executor thread reads this flag through getThreadSharedData.
     */
    synchronized private void setPryrTmSet(boolean isSet)
    {
        mPryrTmSet = isSet;
    }

    synchronized private boolean getPryrTmSet()
    {
        return mPryrTmSet;
    }


    /**
     * Called on the UI thread from refresh and every second on the executor thread. It reads
     * shared fields only through one snapshot and changes views only through runnables posted to
     * the status view. The player-job check and any database read run on the calling thread.
     */
    private void refreshStatusArea()
    {
        ThreadSharedData thData = getThreadSharedData();

        // Holds the text, colour and action chosen on the calling thread and applies them when the
        // UI thread runs it.
        class MyRunnable implements  Runnable
        {
            private static final String TAG = "MyRunnable";
            String mText;
            int mColor;
            ActionID mActID;
            public MyRunnable(String text, int color, ActionID  actnID)
            {
                mText = text;
                mColor = color;
                mActID = actnID;

            }

            public void run()
            {
                mTvwStatus.setText(mText);
                mTvwStatus.setTextColor(mColor);

                if (mActID.equals(ActionID.INVALID))
                {
                    deactivateActionBtn();
                }
                else
                {
                    Log.d(TAG, "Activating act btn");
                    activateActionBtn(mActID);
                }
                mTvwStatus.invalidate();
                mBtnAction.invalidate();
            }
        }

        // Checked in order: missing prayer times, then an Azan playing, then either a countdown or
        // an offer to schedule.
        if (!thData.pryrTimeSet)
        {
            mTvwStatus.post(new MyRunnable(
                    "Couldn't retrieve prayer times. Is the app configured?", Color.RED, ActionID.CONFIGURE));
        }

        else if (AzanPlayer.playerJobIsScheduled(this))
        {
            mTvwStatus.post(new MyRunnable(
                    "Azan playing", Color.RED, ActionID.STOP_AZAN));
        }

        else
        {
            // Time at which next Azan may be played
            long nextAzanTime = thData.nextAzanTime;
            /* The saved next Azan time may have passed already; in that case it is
             * re-read from the database and saved again.
             */
            if (nextAzanTime < System.currentTimeMillis())
            {
                // Example: on the first run the saved time is 0, which is below now, so the
                // database value is read and saved for the following ticks.
                nextAzanTime = getNextAzanTimeFromDB();
                setSavedAzanTime(nextAzanTime);
            }

            // A database value of 0, or one still in the past, means nothing upcoming is stored,
            // so the Set action is offered.
            if (nextAzanTime != 0 && nextAzanTime > System.currentTimeMillis())
            {
                // Example: 3,725,000 ms remaining gives 3725 s, which formatElapsedTime shows as
                // 1:02:05.
                long nextAzanIn = (nextAzanTime - System.currentTimeMillis())/1000;
                mTvwStatus.post(new MyRunnable("Next Azan: " + DateUtils.formatElapsedTime(nextAzanIn)
                        , Color.rgb(34, 139, 34),
                        ActionID.INVALID));
            }

            else
            {
                mTvwStatus.post(new MyRunnable("Azan not scheduled", Color.RED, ActionID.SCHEDULE_AZAN));
            }
        }
    }

    /**
     * Synchronized so getThreadSharedData on the other thread never reads it halfway through a
     * change.
     */
    synchronized private void setSavedAzanTime(long nextAzanTime)
    {
        mSavedNextAzanTime = nextAzanTime;
    }

    /**
     * Opens and closes its own adapter on each call; called both from the executor thread and from
     * onActivityResult.
     */
    long getNextAzanTimeFromDB()
    {
        DbAdapter dba = null;
        try
        {
            dba = new DbAdapter(this);
            return dba.getNextAzanTime();
        }
        finally
        {
            dba.close();
        }
    }

    /**
     * Copies both fields into a new object while holding the lock, so callers get a matching pair.
     */
    synchronized ThreadSharedData getThreadSharedData()
    {
        return new ThreadSharedData(mSavedNextAzanTime, mPryrTmSet);
    }

    // onResume gets called *after* onCreate
    @Override
    protected void onResume()
    {
        Log.d(TAG, "IN ON RESUME");
        super.onResume();

        // retrieve time format
        DbAdapter dba = null;
        try
        {
            dba = new DbAdapter(this);

            int timeFormat = dba.getTimeFormat();
            //update state var
            mCheckedRadioButtonId = (timeFormat == DbAdapter.TIME_FORMAT_24HR ? R.id.rb_24_hr_format : R.id.rb_12_hr_format);

        }
        finally
        {
            dba.close();
        }

       // each time the activity resumed, this is called refresh screen and start background tread to refresh
        // status area
        refresh();
        // start observer thread to refresh every second status area
        mScheduledTask = mThrdPoolExec.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the executor's single thread, first one second after resume and then
                // every second, until onPause cancels it.
                refreshStatusArea();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Fills the eight time views for today's date, then sets each mute icon from its stored alarm
     * mode. It returns false when today has no times (the views show "-") or when the modes cannot
     * be read, and true otherwise. It touches views directly, so it must run on the UI thread.
     */
    private boolean setPrayerTimes()
    {
        DbAdapter dba = null;
        try
        {
            dba = new DbAdapter(this);

            Hashtable<String, String > ht = dba.getAllPrayerTimes((Utility.getCurrMonth()), Utility.getCurrDay(),
                    Utility.getCurrYear());
            if (ht == null)
            {
                // Indiacates database didn't contain prayer times, display error message
                mTvwFajrTime.setText("-");
                mTvwDhuhrTime.setText("-");
                mTvwAsrTime.setText("-");
                mTvwMaghribTime.setText("-");
                mTvwIshaTime.setText("-");

                mTvwSunriseTime.setText("-");
                mTvwSunsetTime.setText("-");
                mTvwImsaakTime.setText("-");

                return false;
            }

            // Each value is an hour:minute string, formatted by massageTimeForDisplay for the
            // current format.
            mTvwFajrTime.setText(massageTimeForDisplay(ht.get("fajr_time")));
            mTvwDhuhrTime.setText(massageTimeForDisplay(ht.get("dhuhr_time")));
            mTvwAsrTime.setText(massageTimeForDisplay(ht.get("asr_time")));
            mTvwMaghribTime.setText(massageTimeForDisplay(ht.get("maghrib_time")));
            mTvwIshaTime.setText(massageTimeForDisplay(ht.get("isha_time")));
            mTvwSunriseTime.setText(massageTimeForDisplay(ht.get("sunrise_time")));
            mTvwSunsetTime.setText(massageTimeForDisplay(ht.get("sunset_time")));

            mTvwImsaakTime.setText(massageTimeForDisplay(ht.get("imsaak_time")));

            Hashtable<PrayerID, AlarmMode> alarmModes = dba.getAllAlarmModes();
            if (alarmModes == null)
            {
                /*
                * should not occur so log
                */
                Log.e(TAG, "Unable to retrieve alarm modes");
                return false;
            }

            // Only prayers present in the table update their icons; a PrayerID with no matching
            // case is skipped.
            Enumeration<PrayerID> prayerIds = alarmModes.keys();
            while (prayerIds.hasMoreElements())
            {
                PrayerID pid = prayerIds.nextElement();
                // Once database has been read then mutes or unmutes button accordingly
                switch (pid)
                {
                    case FAJR:
                        setAlarmMode(mIbnMteFajr, alarmModes.get(pid));
                        break;
                    case DHUHR:
                        setAlarmMode(mIbnMteDhuhr, alarmModes.get(pid));
                        break;
                    case ASR:
                        setAlarmMode(mIbnMteAsr, alarmModes.get(pid));
                        break;
                    case MAGHRIB:
                        setAlarmMode(mIbnMteMaghrib, alarmModes.get(pid));
                        break;
                    case ISHA:
                        setAlarmMode(mIbnMteIsha, alarmModes.get(pid));
                        break;
                }
            }
        }
        finally
        {
            dba.close();
        }

        return true;
    }

    /**
     * Uses the same icon mapping as muteBtnOnClickListener, so icons drawn on reload match icons
     * drawn after a tap.
     */
    void setAlarmMode(ImageButton mib, AlarmMode alarmMode)
    {
        switch (alarmMode)
        {
            case FULL:
                mib.setImageResource(R.drawable.speaker35);
                break;
            case SILENT:
            case NOTIFY_ONLY:
                mib.setImageResource(R.drawable.mute35);
                break;
            default :
                // Log error message
                Log.e(TAG, "Unrecognized alarm mode: " + alarmMode);
        }
    }

    void doBindService()
    {
        try
        {
            //Bind to local Azan Service
            bindService(new Intent(this, AzanService.class),
                    mAzanSrvConn, Context.BIND_AUTO_CREATE);
            // Reached only if bindService did not throw.
            mIsBound = true;
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Error: Unable to bind to Azan Service: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        catch (IllegalThreadStateException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Error: Unable to start observer thread " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    void doUnbindService()
    {
        if (mIsBound)
        {
            unbindService(mAzanSrvConn);
            mIsBound = false;
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindService();
        // Stops the executor; the periodic refresh was already cancelled in onPause.
        mThrdPoolExec.shutdown();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // cancel(false) lets a refresh already running finish but stops later runs; onResume
        // schedules a fresh task.
        if (mScheduledTask != null)
        {
            Log.d(TAG, "Cancelling ScheduledTask");
            mScheduledTask.cancel(false);
            mScheduledTask = null;
        }
    }

    /**
     * Calls AzanScheduler.scheduleNextAzan off the UI thread and returns null on success or the
     * error message on failure.
     */
    private class ScheduleAzanAsyncTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... param)
        {
            try
            {
                AzanScheduler scheduler = new AzanScheduler(AzanActivity.this);
                scheduler.scheduleNextAzan();
                Log.d(TAG, "Next Azan explicity scheduled");
            }
            catch (AzanScheduler.SchedulerError e)
            {
                // A SchedulerError is handed to onPostExecute, which shows it on screen.
                Log.e(TAG, e.getMessage(), e);
                return e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String errMsg)
        {
            // On success nothing is shown; while the saved time is past, the status loop keeps
            // reading the next time from the database.
            if (errMsg != null)
            {
                Toast.makeText(AzanActivity.this, "Error: Unable to schedule Azan: " + errMsg,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: Req Code: " + requestCode + " Res Code: " + resultCode);
        // Only results from the Configure screen opened with RQCD_CONFIGURE are handled here.
        if (requestCode == RQCD_CONFIGURE)
        {
            // Configure returns RSCD_CONFIGURED to report a change. Any other code keeps the saved
            // time.
            if (resultCode == Configure.RSCD_CONFIGURED)
            {
                // Azan time and/or prayer times changed so saved time is invalid
                Log.d(TAG, "Configuration changed. Updating savedNextAzanTime ");
                // Reloading here lets the next one-second refresh count down to the new time
                // straight away.
                setSavedAzanTime(getNextAzanTimeFromDB());
            }
        }

    }

    /**
     * Only changes afternoon hours in 12-hour mode. "17:05" becomes "5:05", while "12:30" and
     * "09:07" come back unchanged, since the hour is not above 12. The input needs at least two
     * colon-separated integers.
     */
    private String massageTimeForDisplay(String timeStr)
    {
        String[] sarrLocTm = timeStr.split(":");

        int hr = Integer.parseInt(sarrLocTm[0]);
        int min = Integer.parseInt(sarrLocTm[1]);

        // if 12 hour is selected and greater than 12 then display -12
        if (mCheckedRadioButtonId == R.id.rb_12_hr_format && hr > 12)
        {
            hr = hr - 12;
            // The minutes are padded again because parseInt dropped their leading zero; the hour
            // is left unpadded, so 21:07 becomes 9:07.
            timeStr = hr + ":" + String.format("%02d", min);
        }

        return timeStr;
    }

    /**
     * Maps the 12-hour button to TIME_FORMAT_12HR and any other id, including -1, to
     * TIME_FORMAT_24HR.
     */
    private int getTimeFormatId(int radioBtnIdSlctd)
    {
        int timeFormatId = DbAdapter.TIME_FORMAT_24HR; // default values
        switch (radioBtnIdSlctd)
        {
            case R.id.rb_24_hr_format:
                break;

            case R.id.rb_12_hr_format:
                timeFormatId = DbAdapter.TIME_FORMAT_12HR;
                break;
        }

        return timeFormatId;
    }

}
