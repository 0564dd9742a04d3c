/*
 * Base native activity that loads the native library and gives it device, contact, audio, sharing
 * and deep-link helpers, many of them static and reaching the running instance through m_Activity.
 * The Twitter login is a small state machine in static fields: OAuth opens the browser,
 * onNewIntent catches the callback URI and fetches the access token, and the next onResume settles
 * the state for native code to poll through GetOAuthState. Lifecycle methods also drive analytics,
 * the volume manager and an accelerometer listener that picks portrait or reverse portrait.
 */
package com.calvotor.crankyfoodfriends.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;

import com.facebook.Session;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class NativeActivitySmapBase extends NativeActivity implements SensorEventListener
{
    /**
     * Threshold in m/s^2 on one gravity axis; with gravity near 9.81, the device must lean well
     * toward one edge before orientation flips.
     */
    private static final float ORIENTATION_VAL = 8.0f;

    /**
     * onNewIntent treats any incoming data URI with this prefix as the OAuth return.
     */
    private static final String CALLBACK = "smapcallback://NativeActivitySmap";
    private static final String CONSUMERKEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMERSECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static final String TAG = "NativeActivitySmap twitter";

    /**
     * onCreate finishes the activity when any installed package name, lowercased, starts with one
     * of these prefixes.
     */
    private static String[] InvalidPackageNames = { "com.bluestacks.bstcommandprocessor",
        "com.bluestacks.appfinder",
        "com.bluestacks.appsettings",
        "com.bluestacks.bstfolder",
        "com.bluestacks.gamepophome",
        "com.bluestacks.help",
        "com.bluestacks.home",
        "com.bluestacks.s2p",
        "com.bluestacks.settings",
        "com.bluestacks.setup" };

    /**
     * Shared by all instances; entries are never removed.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    private static boolean m_log_enable = false;

    /**
     * INIT means no login attempted, START that the browser was opened and a result is pending;
     * OAuthCheck turns START into SUCCESS or FAILURE.
     */
    private static final int OAUTH_INIT = -1;
    private static final int OAUTH_START = 0;
    private static final int OAUTH_FAILURE = 1;
    private static final int OAUTH_SUCCESS = 2;
    /**
     * Set by the constructor to the latest instance; static helpers such as GetDevicveId and OAuth
     * need an instance to exist first.
     */
    private static Activity m_Activity = null;
    public static Twitter s_Twitter = null;
    public static RequestToken s_Req = null;
    private static AccessToken s_Acc = null;
    private static int m_state = OAUTH_INIT;
    private static boolean m_oauth = false;

    private boolean m_IsInvalidPackageName = false;

    private String m_atomUri = null;

    private SensorManager m_sensorManager = null;

    private Pnote m_cPnote = new Pnote();

    static {
        // Runs once at class load, before any native method here can be called.
        System.loadLibrary ("native-activity");
    }

    public enum Deployment {
        UNSET(0), UNKNOWN(1), STAGING(2), PRODUCTION(3);
        
        Deployment(int num) {
            this._n = num;
        }

        int _n;
        
        /**
         * Linear scan; a number matching no constant, e.g. 7, gives UNKNOWN instead of throwing.
         */
        public static Deployment forNum(int num) {
            for (Deployment deployment : Deployment.values()) {
                if (deployment._n == num) {
                    return deployment;
                }
            }
            return UNKNOWN;
        }
    }

    public NativeActivitySmapBase() {
        m_Activity = this;
    }
    
    /**
     * Filled by IsAccount: contact ids in first-seen order, each id's email addresses, and display
     * names for ids that have an address.
     */
    static ArrayList<String> t_mailKeyArray = new ArrayList<String>();
    static HashMap<String, ArrayList<String>> t_mailHash = new HashMap<String, ArrayList<String>>();
    static HashMap<String, String> t_mailTargetHash = new HashMap<String, String>();
    
    public static void ClearMailParam(){
        t_mailKeyArray.clear();
        t_mailHash.clear();
        t_mailTargetHash.clear();
    }
    
    
    /**
     * A null array or null or unknown charset name raises one of the caught exceptions, so the
     * result is an empty string, never null.
     */
    static String ConvertByte2String( byte[] byteArray, String encode )
    {
        String convertStr= null ;

        try {
           convertStr = new String( byteArray, encode );
        }
        catch ( NullPointerException e ) {
            convertStr = new String( "" );
        }
        catch( UnsupportedEncodingException e ){
            convertStr = new String( "" );
        }
        return convertStr;
    }

    public static Activity GetActivity(){ return m_Activity; }

    /**
     * Falls back to the telephony device id only when the Settings.Secure id is null or empty; a
     * final null becomes an empty string.
     */
    public static String GetDevicveId(){
        Activity a = NativeActivitySmapBase.GetActivity();
        Context c = a.getApplicationContext();
        String hwID = Settings.Secure.getString( c.getContentResolver() , Settings.Secure.ANDROID_ID);
        if ((hwID == null) || hwID.equals(""))
        {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            hwID =  tm.getDeviceId();
        }
        if ((hwID == null) || hwID.equals(""))
            hwID = "";
        return hwID;
    }
    
    public static HashMap<String, ArrayList<String>> GetMailHash(){
        return t_mailHash;
    }
    
    public static ArrayList<String> GetMailKeyHash(){
        return t_mailKeyArray;
    }
    
    public static HashMap<String, String> GetMailTargetHash(){
        return t_mailTargetHash;
    }

    public static boolean GetModeBoolean(){ return m_log_enable; }

    public static int GetOAuthState() { return m_state; }

    public static String GetOsVersionToString(){ return  Build.VERSION.RELEASE; }

    /**
     * Pattern Z gives the default zone's current UTC offset as sign and four digits, e.g. +0900,
     * including daylight saving.
     */
    public static String GetTimezone(){
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }
    
    /**
     * Each call discards any earlier client and token. The request-token fetch does network I/O on
     * the calling thread; if it throws, s_Req stays null and the state becomes OAUTH_FAILURE
     * without opening the browser.
     */
    public static void OAuth() {
        m_oauth = false;
        m_state = OAUTH_START;

        s_Twitter = new TwitterFactory().getInstance();
        s_Twitter.setOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
        s_Twitter.setOAuthAccessToken(null);
        s_Req = null;
        try {
            s_Req = s_Twitter.getOAuthRequestToken(CALLBACK);
        } catch (TwitterException e) {
        }

        if (s_Req == null) {
            m_state = OAUTH_FAILURE;
            return;
        }

        String authUrl = s_Req.getAuthorizationURL();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
        m_Activity.startActivity(i);
    }

    /**
     * Acts only while a login is pending. Since the platform delivers onNewIntent before onResume,
     * a resume with no callback, e.g. backing out of the browser, counts as failure.
     */
    private void OAuthCheck() {
        if (m_state != OAUTH_START)
            return;

        if (m_oauth) {
            m_state = OAUTH_SUCCESS;
        }
        else {
            m_state = OAUTH_FAILURE;
        }
    }

    public static void ResetState() {
        m_oauth = false;
        m_state = OAUTH_INIT;
    }

    public static void  RunGc(){
        System.gc();
    }  
    
    public static void SetModeBoolean( boolean enable ){ m_log_enable = enable; }

    /**
     * Builds a fresh client from s_Acc, so a completed login must come first; a TwitterException
     * is only printed.
     */
    public static void Tweet(String text) {
        Twitter twitter = new TwitterFactory().getInstance();

        twitter.setOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
        twitter.setOAuthAccessToken(new AccessToken(s_Acc.getToken(), s_Acc.getTokenSecret()));

        try {
            twitter.updateStatus(text);
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Check and insert run under one lock, so concurrent first calls for a path create one
     * Typeface and later calls reuse it.
     */
    public static Typeface getTypeface( Activity a, String filepath ) {
        Typeface result = null;

        synchronized(cache) {
            if (!cache.containsKey(filepath)) {
                Typeface t = Typeface.createFromAsset( a.getApplicationContext().getAssets() , filepath);
                cache.put(filepath, t);
            }

            result = cache.get(filepath);
        }
        return result;
    }

    public String GetAtomUri() { return m_atomUri; }

    public String GetIMSI() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String imsi = manager.getSubscriberId();        
            if (imsi != null)
                return imsi;
        }
        return "";
    }

    /**
     * Returns a fixed message, not null or empty, when Wi-Fi service or connection info is
     * missing.
     */
    public String GetMacAddress() {
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null)
                return info.getMacAddress();
        }
        return "could not get mac address";
    }

    /**
     * The frames-per-buffer property exists from API 17; older versions get 0.
     */
    public int GetNativeAudioBufferSize () {
        int result = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            AudioManager audioManager = (AudioManager)GetActivity().getApplicationContext().getSystemService( Context.AUDIO_SERVICE );
            result = Integer.parseInt( audioManager.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ) );
        }
        return result;
    }

    public int GetNativeAudioSampleRate () {
        return AudioTrack.getNativeOutputSampleRate (AudioManager.STREAM_SYSTEM);
    }
    
    public void InitAtom () {
        InitAtom(getIntent());
    }

    /**
     * Only VIEW intents set a deep link; any other intent, or null, clears m_atomUri.
     */
    public void InitAtom (Intent intent) {
        if( intent != null
        && Intent.ACTION_VIEW.equals(intent.getAction()) ){
            InitAtom( intent.getDataString() );
        }else{
            m_atomUri = null;
        }
    }
    public void InitAtom ( String url ) {
        m_atomUri = url;
    }


    
    /**
     * Rebuilds the three mail tables even when returning false. False comes from having no
     * accounts or from any exception, e.g. missing contacts permission, which can leave the tables
     * partly filled.
     */
    public boolean IsAccount(){
        try{
            Account[] accounts = AccountManager.get(this).getAccounts();

            ClearMailParam();
            ContentResolver cr = getContentResolver();
            Cursor c = cr.query( ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},  null);
            
            // i always equals t_mailKeyArray.size(), so add(i, id) appends: contacts A(a1, a2)
            // then B(b1) give keys [A, B].
            Integer i = 0;
            while(c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String mail = c.getString( c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA) );
                
                if(t_mailHash.containsKey(id)){
                    ArrayList<String> t_mails = t_mailHash.get(id);
                    t_mails.add(mail);
                }else{
                    ArrayList<String> t_mails = new ArrayList<String>();
                    t_mails.add(mail);
                    t_mailKeyArray.add(i, id);
                    t_mailHash.put(id, t_mails);
                    i++;
                }
            }
            c.close();
            
            Cursor c2 = cr.query( ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},  null);
            // Names attach only to contacts already found with an email; several name rows for one
            // contact leave the last.
            while(c2.moveToNext()) {
                String id = c2.getString(c2.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                if(t_mailHash.containsKey(id)){
                    String name = c2.getString( c2.getColumnIndex(ContactsContract.Data.DISPLAY_NAME) );
                    t_mailTargetHash.put(id, name);
                }
            }
            c2.close();
            
            if(accounts.length <= 0){
                return false;
            }
            
        }catch(Exception ex){
            return false;
        }
        return true;
    }

    public boolean IsPlayingOtherAudio() {
        return VolumeManager.getInstance().IsPlayingOtherAudio();
    }
    
    /**
     * Blocks the calling thread on get() until the token exchange ends. A null token means
     * failure; if get() throws, m_oauth keeps its earlier value, false after OAuth.
     */
    public void OnOAuthCallback(Uri uri) {
        TwitterCallback callback = new TwitterCallback();
        callback.execute(uri);
        try {
            s_Acc = callback.get();
            if (s_Acc == null) {
                m_oauth = false;
            } else {
                m_oauth = true;
            }
         } catch (InterruptedException e) {
            String msg = e.getMessage();
            e.printStackTrace();
         } catch (ExecutionException e) {
            String msg = e.getMessage();
            e.printStackTrace();              
         }
    }

    public void ResetAtomUri () { m_atomUri = null; } 
                    
    /**
     * Any exception, e.g. no app handling mailto, is swallowed.
     */
    public void SendMail( String adress , String subject , String text){
        try{
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+adress));
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
          }catch(Exception ex){
          }
    }

    protected void _ResumeAdvertising(){}
    
    protected void _StartAdvertising(){}
    
    native void gameSoftOpenedNative ();

    public Deployment getDeployment() {
        int deploymentNum = getDeploymentNative();
        return Deployment.forNum(deploymentNum);
    }

    native int getDeploymentNative();

	public boolean isSound() {
		return VolumeManager.getInstance().isSound();
	}
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Analytics and deep-link setup failures are swallowed so startup continues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _StartAdvertising();

        try{
            AnalyticsManager.initialize(this);
        }catch(Exception ex){
        }

        try{
            InitAtom();
        }catch(Exception ex){
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApplicationsInfo = pm.getInstalledApplications(0);
        m_IsInvalidPackageName = false;

        // A match sets the flag and requests finish; the inner break leaves only the prefix loop,
        // so scanning continues.
        for(ApplicationInfo appInfo : installedApplicationsInfo){
            String packageNameLower = appInfo.packageName.toLowerCase();
            for( String packageName : InvalidPackageNames ) {
                if( packageNameLower.startsWith(packageName) ) {
                    m_IsInvalidPackageName = true;
                    finish(); 
                    break;
                }
            }
        }
    }
    
    @Override
    public void onDestroy (){
        super.onDestroy();
        AnalyticsManager.onDestroy();
    }   

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The deep link is recorded before the OAuth callback is handled, and m_cPnote receives
        // the intent last.
        if (intent != null) {
            InitAtom(intent);
            Uri cb = intent.getData();
            if (cb != null && cb.toString().startsWith(CALLBACK)) {
                OnOAuthCallback(cb);
            }
            m_cPnote.SetMID(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        _ResumeAdvertising();

        gameSoftOpenedNative();

        AnalyticsManager.onResume();

        OAuthCheck();

        VolumeManager.getInstance().initialize( this );

        VolumeManager.getInstance().startHeadsetReceiver( this );
    }

    /**
     * At rotation 0 or 180, Y decides: above 8 portrait, below -8 reverse portrait, between leaves
     * it. At 90 or 270, X decides with mirrored signs, e.g. x = 9.5 gives reverse portrait. Other
     * rotations fall into the second case.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Display disp = getWindowManager().getDefaultDisplay();
        switch (disp.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            if (event.values[1] > ORIENTATION_VAL){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if(event.values[1] < -ORIENTATION_VAL){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            break;
            
        default:
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            if (event.values[0] > ORIENTATION_VAL){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }else if(event.values[0] < -ORIENTATION_VAL){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
        }
    }

    @Override
    public void onStart() {

		super.onStart();

		AnalyticsManager.onStart();
		
        // The null check stops repeated onStart calls registering twice; onStop nulls the field so
        // the next onStart registers again.
        if( m_sensorManager == null ) {
            m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                    
            List<Sensor> sensors = m_sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        
            for (Sensor sensor : sensors) {
                if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsManager.onStop();

        if (m_sensorManager != null){
            m_sensorManager.unregisterListener(this);
            m_sensorManager = null;
        }

        // Pairs with startHeadsetReceiver in onResume.
        VolumeManager.getInstance().stopHeadsetReceiver( this );
    }
}
