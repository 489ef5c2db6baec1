/*
 * Connects the game's native code to Android features: sharing text or a title screenshot, opening
 * store, Facebook and web pages, rate and like prompt dialogs, Facebook app activation, and
 * scheduled local notifications. Static weak references to the activity and the application, set
 * by the two init methods, are shared by nearly every call. So initViralXBridge must run before
 * any share, dialog, URL or app-launch call, and initViralXBridgeApplication must run before
 * facebookActivateApp. Native methods supply IDs, URLs and the screenshot path, and receive
 * callbacks when the user rates, likes or skips. Notifications are scheduled through AlarmManager
 * as broadcasts back to this class, whose onReceive builds and posts them.
 */
package com.vellano.ViralX;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.facebook.appevents.AppEventsLogger;
import com.obsavik.mdrop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class ViralXBridge extends BroadcastReceiver {
    private static final String TAG = "ViralX";

    /**
     * Notification slots run from START_ID inclusive to END_ID exclusive, giving ten IDs, 80000 to
     * 80009. Each ID serves both as the PendingIntent request code and as the notification ID.
     */
    private static final int START_ID = 80000;
    private static final int END_ID = 80010;

    /**
     * Held weakly so the bridge does not keep the activity alive; it is package-private so other
     * classes in this package can reach the activity.
     */
    static WeakReference<Cocos2dxActivity> s_activity = null;
    private static WeakReference<Application> s_application = null;

    private static String s_facebookAppId = "";

    /**
     * Only the first activity is stored; later calls keep the earlier reference until
     * destroyViralXBridge resets it to null.
     */
    public static void initViralXBridge(Cocos2dxActivity activity) {
        if (s_activity == null) {
            s_activity = new WeakReference<Cocos2dxActivity>(activity);
        }
    }

    public static void initViralXBridgeApplication(Application application) {
        if (s_application == null) {
            s_application = new WeakReference<Application>(application);
        }
    }

    /**
     * Clearing both references lets the init methods store fresh ones; GotoURL,
     * triggerNotification and ClearAllNotification test for null and then do nothing.
     */
    public static void destroyViralXBridge() {
        s_activity = null;
        s_application = null;
    }

    /**
     * Stored for facebookActivateApp, which passes it with the application, so this must be called
     * before activation.
     */
    public static void facebookSetAppId(String facebookAppId) {
        s_facebookAppId = facebookAppId;
    }

    public static void facebookActivateApp() {
        AppEventsLogger.activateApp(s_application.get(), s_facebookAppId);
    }

    /**
     * The share intent is built and started inside a Runnable posted to the activity's UI thread
     * rather than on the calling thread.
     */
    public static void shareScore(final String sText) {
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
                s_activity.get().startActivity(sendIntent);
            }
        });
    }

    /**
     * Copies the screenshot whose path the native side returns into
     * Pictures/ExampleStudio/PanelTitle.png on external storage and shares it as image/png with
     * the text. It falls back to text/plain when storage is not mounted or the copy fails.
     */
    public static void shareTitle(final String sText) {
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
                {
                    final String sPublicFolderPicture = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getAbsolutePath();
                    final String sPublicFolderHappyLab = sPublicFolderPicture + "/ExampleStudio";
                    final String sPublicFile = sPublicFolderHappyLab + "/PanelTitle.png";

                    final File publicFolderPicture = new File( sPublicFolderPicture );
                    // mkdir creates one level only, so the Pictures folder is made first to give
                    // the ExampleStudio folder a parent.
                    if (publicFolderPicture.exists() == false || publicFolderPicture.isDirectory() == false) {
                        publicFolderPicture.mkdir();
                    }

                    final File publicFolderHappyLab = new File( sPublicFolderHappyLab );
                    if (publicFolderHappyLab.exists() == false || publicFolderHappyLab.isDirectory() == false) {
                        publicFolderHappyLab.mkdir();
                    }

                    final File publicFile = new File( sPublicFile );
                    if (publicFile.exists() == false)
                    {
                        try {
                            publicFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Copy the title screenshot to public storage so it can be shared
                    FileChannel source = null;
                    FileChannel destination = null;
                    try {
                        source = new FileInputStream( getScreenShotPanelTitle() ).getChannel();
                        destination = new FileOutputStream( publicFile ).getChannel();
                        // Copies from position 0 of the destination for as many bytes as the
                        // source file holds.
                        destination.transferFrom(source, 0, source.size());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Deleting the partial file on failure makes the existence check below
                        // choose the text-only share instead of attaching a broken image.
                        publicFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        publicFile.delete();
                    } finally {
                        if( source != null ) {
                            try {
                                source.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if( destination != null ) {
                            try {
                                destination.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    final File f = new File( sPublicFile );
                    if( f.exists() ) {
                        sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(f) );
                        sendIntent.setType("image/png");
                    }
                    else
                    {
                        sendIntent.setType("text/plain");
                    }
                }
                else {
                    sendIntent.setType("text/plain");
                }
                // The text is attached in every branch, so a share without an image still carries
                // the message.
                sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
                s_activity.get().startActivity(sendIntent);
            }
        });
    }

    /**
     * Opens any URI with ACTION_VIEW. The null check covers only the reference after
     * destroyViralXBridge, not a cleared weak reference.
     */
    private static void GotoURL(String szUrl) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData( Uri.parse(szUrl) );
        if (s_activity != null) {
            s_activity.get().startActivity(i);
        }
    }

    /**
     * Reports the rating to native code first, then opens the Play Store listing for the
     * native-supplied app id.
     */
    public static void goToRate() {
        onViralRated();
        GotoURL( "market://details?id=" + getAndroidAppId() );
    }

    public static void goToLike() {
        onViralLiked();
        try {
            s_activity.get().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            s_activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getFacebookPageToLike())));
        } catch (final Exception e) {
            GotoURL("http://m.facebook.com/" + getFacebookPageToLike());
        }
    }

    public static void goToPrivacyPolicy() {
        GotoURL( getPrivacyPolicyUrl() );
    }

    public static void goToMoreGames()
    {
        GotoURL( "https://play.google.com/store/apps/developer?id=Example%20Studio" );
    }

    public static void goToMonkeyMelody() {
        GotoURL("https://www.sample-studio.example");
    }

    /**
     * Button roles: neutral (sDontShow) calls onViralSkipped, positive (sLater) only dismisses,
     * and negative (sOk) calls goToRate. The dialog is not cancelable, so one of the three must be
     * tapped.
     */
    public static void offerToRate(final String sTitle, final String sDesc, final String sOk, final String sLater, final String sDontShow)
    {
        s_activity.get().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(s_activity.get()).create();
                alertDialog.setTitle( sTitle );
                alertDialog.setMessage( sDesc );
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, sDontShow,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onViralSkipped();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, sLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, sOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToRate();
                    }
                });

                alertDialog.setCancelable(false);

                alertDialog.show();
            }
        });
    }

    /**
     * Same three-button layout as offerToRate, but the sOk button leads to goToLike.
     */
    public static void offerToLike(final String sTitle, final String sDesc, final String sOk, final String sLater, final String sDontShow)
    {
        s_activity.get().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(s_activity.get()).create();
                alertDialog.setTitle( sTitle );
                alertDialog.setMessage( sDesc );
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, sDontShow,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onViralSkipped();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, sLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, sOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToLike();
                    }
                });

                alertDialog.setCancelable(false);

                alertDialog.show();
            }
        });
    }

    /**
     * Returns true only when PackageManager finds the package; NameNotFoundException maps to
     * false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * The argument is used as a package name, and any exception counts as not installed.
     */
    public static boolean isAppInstalled(String szUrlScheme)
    {
        boolean bExist = false;
        try
        {
            s_activity.get().getPackageManager().getPackageInfo(szUrlScheme, 0);
            bExist = true;
        }
        catch(Exception e)
        {
            bExist = false;
        }
        return bExist;
    }

    public static void openInAppSheet(String szUrlScheme)
    {
        // The referrer is URL-encoded so the store receives utm_source and utm_medium as one
        // parameter value rather than as separate query keys.
        GotoURL( "market://details?id=" + szUrlScheme + "&referrer=utm_source%3DHPLink%26utm_medium%3Dmoregames" );
    }

    /**
     * Starts whatever launch intent PackageManager reports for the given package name.
     */
    public static void openApp(String szUrlScheme)
    {
        Intent  launchIntent;
        launchIntent = s_activity.get().getPackageManager().getLaunchIntentForPackage(szUrlScheme);
        s_activity.get().startActivity(launchIntent);
    }

    /**
     * Runs when an alarm set by triggerNotification fires. It reads the title, msg, se and nID
     * extras that method writes and posts a notification that opens AppActivity when tapped.
     * Reusing nID means a later alarm in the same slot replaces the earlier notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        final String szTitle = intent.getExtras().getString("title");
        final String szMsg = intent.getExtras().getString("msg");
        final boolean bSound = intent.getExtras().getBoolean( "se" );
        final int nID = intent.getExtras().getInt( "nID" );

        Intent notificationIntent = new Intent(context, AppActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.white)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.white))
                .setContentTitle(szTitle)
                .setContentText(szMsg);

        // The se extra decides whether the default notification sound plays; triggerNotification
        // always sets it to true.
        if( bSound ) {
            builder.setSound(soundUri);
        }

        Notification n  = builder.build();
        nm.notify( nID, n );
    }

    /**
     * The next free slot, shared by triggerNotification and ClearAllNotification.
     */
    private static int m_nRunningID = START_ID;

    /**
     * Scheduling is skipped entirely unless the native scene reports ready and an activity is set.
     * Example: nSecDelay 3600 fires 3,600,000 ms after now. The product is computed in int before
     * it is added to the long time, so delays above 2,147,483 seconds overflow.
     */
    public static void triggerNotification(final String szMsg, final int nSecDelay) {
        if( ViralXBridge.isSceneReady() &&
                s_activity != null ) {
            Intent intent = new Intent(s_activity.get(), ViralXBridge.class);
            intent.putExtra("title", s_activity.get().getResources().getString( R.string.app_name ) );
            intent.putExtra("msg", szMsg );
            intent.putExtra("se", true );
            intent.putExtra("nID", m_nRunningID );

            // With FLAG_UPDATE_CURRENT and the same request code, an existing PendingIntent gets
            // the new extras and AlarmManager replaces its alarm. So an eleventh pending
            // notification overwrites the one in the first slot.
            PendingIntent pendingIntent = PendingIntent.getBroadcast( s_activity.get(), m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT );

            // Advance the notification ID
            m_nRunningID ++;
            // Wraparound: after slot 80009 the counter becomes 80010, which equals END_ID, so it
            // resets to 80000.
            if( END_ID <= m_nRunningID ) {
                m_nRunningID = START_ID;
            }

            AlarmManager am = (AlarmManager) s_activity.get().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecDelay * 1000, pendingIntent);
        }
    }

    /**
     * Recreates an intent for each slot without extras; PendingIntent matching ignores extras, so
     * each one matches the scheduled broadcast and cancel removes its alarm. Notifications already
     * posted stay. The counter then restarts at START_ID.
     */
    public static void ClearAllNotification() {
        if( s_activity != null ) {
            Intent intent = new Intent(s_activity.get(), ViralXBridge.class);

            AlarmManager am = (AlarmManager) s_activity.get().getSystemService(Context.ALARM_SERVICE);
            for( int nIndex = START_ID; END_ID > nIndex; nIndex ++ ) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(s_activity.get(), nIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel( pendingIntent );
            }
            m_nRunningID = START_ID;
        }
    }


    /**
     * Implemented in the native library: the getters supply configuration, the on* methods report
     * user choices, and isSceneReady gates notification scheduling.
     */
    private static native String getFacebookPageToLike();

    private static native String getAndroidAppId();

    private static native String getPrivacyPolicyUrl();

    private static native String getScreenShotPanelScore();
    private static native String getScreenShotPanelTitle();


    private static native void onViralRated();

    private static native void onViralLiked();

    static native void onViralSkipped();

    private static native boolean isSceneReady();
}
