/*
 * Hosts the app's web content in one WebView and connects it to native features. onCreate first
 * makes sure READ_PHONE_STATE is held. Only then does initialize run: it registers FCM, calls
 * TrackingSetup.start, builds the WebView, sets up ads and loads the start URL. Until that
 * happens, the start, resume, pause, stop, destroy and new-intent callbacks skip their work
 * because the WebView is null. A device UUID built from the Android ID and IMEI is cached
 * statically and sent in the user agent. Results from the minigame and movie screens, the back key
 * and the button handlers all steer the same WebView.
 */
package com.dorlabex.kindan.en.droid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorlabex.kindan.en.droid.adv.AdvManager;
import com.dorlabex.kindan.en.droid.fcm.FcmTokenRegistrar;
import com.dorlabex.kindan.en.droid.game.MinigameController;
import com.dorlabex.kindan.en.droid.lifecycle.ActivityListeners;
import com.dorlabex.kindan.en.droid.minigame.ringo.AdvertiseActivity;
import com.dorlabex.kindan.en.droid.misc.MiscUtils;
import com.dorlabex.kindan.en.droid.misc.MyApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import vendor.sdk.core.tracking.TrackingSetup;

public class MainActivity extends Activity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * These three values are read from string resources once, when the class is loaded.
     */
    public static final String baseUrl = MiscUtils.getString(R.string.url_base);
    public static final String projectToken = MiscUtils.getString(R.string.prj_token);
    public static final String publicKey = MiscUtils.getString(R.string.base64encoded_publick_key);

    // 一度生成したUUIDを保持します
    private static String cachedUuid = null;

    private final String logTag = this.toString();
    private WebView webView;
    private AppWebViewClient webViewClient;

    // 広告を扱うためのクラスです
    private AdvManager advManager = new AdvManager();

    /**
     * Called from onCreate when the permission is already granted, or from
     * onRequestPermissionsResult with a null bundle after it is granted. The start URL is the
     * intent's "url" extra when it matches the base URL's scheme, host and port; otherwise it is
     * baseUrl.
     */
    private void initialize(Bundle savedInstanceState) {

        // Firebase Cloud Message.
        FcmTokenRegistrar.register();

        TrackingSetup.start(this);

        setupWebView();
        advManager.setup(this);
        String url = getUrlExtra(getIntent(), baseUrl);
        webView.loadUrl(url);

        ActivityListeners.getInstance().onCreate(savedInstanceState, this);
    }

    // Google Play開発者サービスが利用できるか確認します
    private void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return;
        }

        // ユーザーが解決できないエラーの場合は何もしない
        if (!googleApiAvailability.isUserResolvableError(resultCode)) {
            return;
        }

        // エラー解決用のダイアログを表示します
        Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, 4324);
        dialog.show();
    }

    // AndroidIDとIMEIからUUIDを生成します
    private static String createUuid() {
        String androidId = getAndroidId();

        String imei = getImei();

        // Throws only when both identifiers are empty. If just one is missing, its segment is left
        // empty; for example, no IMEI gives "ABC__" before the checksum.
        if (MiscUtils.isEmpty(androidId) && MiscUtils.isEmpty(imei)) {
            throw new RuntimeException("Can't create UUID(1): ANDROID ID = " + androidId
                    + ", IMEI = " + imei);
        }

        // 生成処理
        String uuid = androidId + "_" + imei + "_";
        // The 48-character limit is applied twice. If the ID and IMEI part is already longer, this
        // throws; if only the appended checksum pushes it past 48, the result is cut to 48.
        if (uuid.length() > 48) {
            throw new RuntimeException("Can't create UUID(2): ANDROID ID = " + androidId
                    + ", IMEI = " + imei);
        }
        // Example: Android ID "ABC" and IMEI "123" give "ABC_123_" followed by the checksum of
        // that prefix.
        uuid += MiscUtils.computeChecksum(uuid);
        if (uuid.length() > 48) {
            uuid = uuid.substring(0, 48);
        }

        // 生成された uuid を返します
        return uuid;
    }

    // AndroidIDを大文字で返します。取得できない場合はブランクを返します
    private static String getAndroidId() {
        String androidId = Settings.Secure.getString(
                MyApplication.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        // Locale.US keeps the upper-casing the same whatever the device language.
        return androidId.toUpperCase(Locale.US);
    }

    // アプリのバージョン名を返します。取得できない場合はブランクを返します
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            version = packageInfo.versionName;
            // A null versionName and a missing package both yield "", so the user agent never gets
            // "null" from here.
            if (version == null) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore only this exception.
        }
        return version;
    }

    // 端末に付与された個体識別コードを取り出します
    private static String getImei() {
        // getDeviceId needs READ_PHONE_STATE. onCreate holds back initialize, and so this call
        // made through setupWebView and getUuid, until that permission is granted.
        String deviceId = ((TelephonyManager) MyApplication.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        // null の場合はブランクを返します
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    // UUIDを返します。未生成の場合は生成して保持します
    public static String getUuid() {
        if (cachedUuid != null) {
            return cachedUuid;
        }

        cachedUuid = createUuid();

        return cachedUuid;
    }

    private boolean hasWebView() {
        return webView != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableMixedContent() {
        int androidVersion = Build.VERSION.SDK_INT;
        // setMixedContentMode exists only from API 21; older versions keep the WebView's default
        // behaviour.
        if (androidVersion < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Secure pages will not load resources served over plain HTTP.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = findViewById(R.id.webView);
        enableMixedContent();

        // Kept in a field because onActivityResult and onDestroy call into it.
        webViewClient = new AppWebViewClient(this);
        // JavaScriptの有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // ズーム操作の許可
        webView.getSettings().setSupportZoom(true);
        // 組み込み済みのズームコントロールを使用する
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(webViewClient);

        webView.setVerticalScrollbarOverlay(true);

        // UserAgentの操作です
        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString(); // オリジナルのUAを追加します
        String appVersion = getAppVersion();
        // Produces "<project token> <uuid> <version name> <original UA>". When the version name is
        // empty, two spaces separate the UUID from the original agent.
        webSettings.setUserAgentString(
                projectToken + " " + getUuid() + " " + appVersion + " " + userAgent);
    }

    /**
     * Shown when READ_PHONE_STATE is refused. Its only button closes the activity, since
     * initialize has not run.
     */
    private void showPermissionError() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(MiscUtils.getString(R.string.grant_needed));
        alertBuilder.setPositiveButton(MiscUtils.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertBuilder.create();
        alertBuilder.show();
    }

    public AdvManager getAdvManager() {
        return advManager;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Hides both the progress bar and the screen overlay that setLoadingVisible shows.
     */
    public void hideLoading() {
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.screen).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed, so the WebView never receives it; page history is
        // walked through onClickBack instead.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            showExitDialog();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void showExitDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(MiscUtils.getString(R.string.finish_app));
        alertBuilder.setPositiveButton(MiscUtils.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        // With a null listener, "No" just dismisses the dialog.
        alertBuilder.setNegativeButton(MiscUtils.getString(R.string.no), null);
        alertBuilder.create();
        alertBuilder.show();
    }

    public void openAdvertise() {
        Intent intentStartActivity = new Intent(this, AdvertiseActivity.class);
        // Request code 4321 routes the result to handleScoreResult in onActivityResult.
        startActivityForResult(intentStartActivity, 4321);
    }

    public void openMovie() {
        Intent intentStartActivity = new Intent(this, MovieActivity.class);
        // Request code 4322 routes the result to handleTutorialResult.
        startActivityForResult(intentStartActivity, 4322);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // WebViewClient側で処理された場合はここで終了
        if (webViewClient.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode) {
        case 4321:
            handleScoreResult(requestCode, resultCode, data);
            break;
        case 4322:
            handleTutorialResult(requestCode, resultCode, data);
            break;
        }
    }

    public void onClickBack(View v) {
        if (!hasWebView()) {
            return;
        }

        // At the start of the history nothing happens, rather than leaving the activity.
        if (!webView.canGoBack()) {
            return;
        }
        webView.goBack();
    }

    public void onClickReload(View v) {
        if (!hasWebView()) {
            return;
        }

        webView.reload();
    }

    public void onClickTop(View v) {
        if (!hasWebView()) {
            return;
        }

        webView.loadUrl(baseUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Marshmallow Permission.
        String permission = Manifest.permission.READ_PHONE_STATE;
        // Without the grant, initialize waits for onRequestPermissionsResult with request code
        // 8765, and webView stays null until then.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, 8765);
        } else {
            initialize(savedInstanceState); // go ahead.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!hasWebView()) {
            return;
        }

        webViewClient.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!hasWebView()) {
            return;
        }

        // The null default means an absent or foreign "url" extra leaves the current page alone.
        // Otherwise the current load is stopped before the new URL loads.
        String url = getUrlExtra(intent, null);
        if (url == null) {
            return;
        }
        webView.stopLoading();
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!hasWebView()) {
            return;
        }

        ActivityListeners.getInstance().onPause(this);

        advManager.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 設定画面(SettingActivity) へ移動
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 8765) {
            // Requires exactly one result, matching the single permission requested in onCreate.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initialize(null);
                // Called directly so the Play services check, listeners and ad manager start now
                // that hasWebView is true.
                onResume(); // resumeからやり直し
            } else {
                showPermissionError();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!hasWebView()) {
            return;
        }

        // Checked on every resume. An error the user can resolve shows the Play services error
        // dialog.
        checkPlayServices();

        ActivityListeners.getInstance().onResume(this);

        advManager.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!hasWebView()) {
            return;
        }

        ActivityListeners.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!hasWebView()) {
            return;
        }

        ActivityListeners.getInstance().onStop(this);
    }

    /**
     * Ignores the result code and data, so any return from MovieActivity loads the tutorial-finish
     * page with the movie turned off.
     */
    private void handleTutorialResult(int requestCode, int resultCode, Intent data) {
        webView.loadUrl(baseUrl + "r?_r=tutorial_finish&MOVIE=OFF");
    }

    private String getUrlExtra(Intent intent, String defaultUrl) {
        String url = intent.getStringExtra("url");
        // Only URLs on the app's own origin are used; any other value falls back to defaultUrl.
        if (url != null && isAppUrl(url)) {
            return url;
        }
        return defaultUrl;
    }

    // URLがbaseUrlと同じスキーム・ホスト・ポートを指すか確認します
    private static boolean isAppUrl(String url) {
        Uri base = Uri.parse(baseUrl);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    // WebViewの表示を破棄します
    public void clearWebView() {
        // Has no effect before initialize has created the WebView.
        if (webView == null) {
            return;
        }

        webView.stopLoading();
        webView.clearView();
        webView.loadUrl("about:blank");
    }

    private void handleScoreResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen or missing data does nothing; a missing "score" extra counts as 0.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        int score = data.getIntExtra("score", 0);
        MinigameController.getInstance().finish(this, score);
    }

    public void setLoadingVisible(boolean sw) {
        // The progress bar is shown either way. sw only decides whether the screen overlay also
        // appears, and false leaves the overlay as it was.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE); // always show.
        if (!sw) {
            return;
        }
        findViewById(R.id.screen).setVisibility(View.VISIBLE);
    }
}
