/*
 * Hosts the web app in a WebView and adds native parts around it: a loading indicator, an optional
 * splash dialog fetched from the server, image upload, the notification permission and push-token
 * registration. onCreate does all the wiring. It configures the WebView, registers a JavaScript
 * bridge named Android, and sets clients that keep links to webapp.example inside the view while
 * handing other hosts to external apps. The first loading indicator is hidden by whichever comes
 * first, a finished page load or a 4-second timer, and then the refreshable WebView fades in. When
 * saveAuthToken is called, it stores the token and sends the current FCM token to the server two
 * seconds later. Back presses close an open page modal first, then go back in history, and exit
 * only on a second press within two seconds.
 */
package com.ixlevan.talaaghi

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlevan.talaaghi.network.ApiService
import com.ixlevan.talaaghi.network.SplashData
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * First page loaded; its host and path are also the pattern onPageFinished matches before
     * asking the page for its token.
     */
    private val startUrl = "https://webapp.example/app"
    /**
     * Pending WebView upload callback, held between onShowFileChooser and onActivityResult and
     * cleared once answered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code matched in onActivityResult to pick out results from the file chooser.
     */
    private val fileChooserRequestCode = 1
    /**
     * Guards the token request so the page is asked only once for each activity instance.
     */
    private var hasSentFcmTokenAfterLogin = false
    /**
     * Time of the last back press that reached the exit check; starting at 0 means the first press
     * can never exit.
     */
    private var backPressedTime: Long = 0
    /**
     * A single Toast instance is kept so a later press can cancel the one already showing.
     */
    private lateinit var exitToast: Toast

    private lateinit var initialLoadingIndicator: LinearLayout
    private lateinit var loadingImageView: ImageView

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires; the toast says whether notifications were allowed.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                Toast.makeText(this, "مجوز نوتیفیکیشن فعال شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "نوتیفیکیشن‌ها بدون این مجوز نمایش داده نمی‌شوند", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen library to take over the launch
        // theme.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots, screen recording and the recents thumbnail of this
        // window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_main)

        // Fallback so the loading indicator still goes away if the page never reports finishing
        // within 4 seconds.
        Handler(Looper.getMainLooper()).postDelayed({
            handleInitialLoadFinished()
        }, 4000)

        myWebView = findViewById(R.id.webview)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        initialLoadingIndicator = findViewById(R.id.initial_loading_indicator)
        loadingImageView = findViewById(R.id.loading_image)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // The loading GIF is a square a quarter of the screen width wide, e.g. 1080 px gives 270
        // px.
        val newSize = (screenWidth * 0.25).toInt()

        val layoutParams = loadingImageView.layoutParams
        layoutParams.width = newSize
        layoutParams.height = newSize
        loadingImageView.layoutParams = layoutParams

        Glide.with(this)
            .asGif()
            .load(R.drawable.loading_icon)
            .into(loadingImageView)

        exitToast = Toast.makeText(this, "برای خروج دوباره کلیک کنید", Toast.LENGTH_SHORT)

        myWebView.settings.apply {
            javaScriptEnabled = true
            userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 TalaaghiAndroidApp"
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            // File and content access let the page read local URIs, such as the images returned by
            // the file chooser.
            allowFileAccess = true
            allowContentAccess = true
        }

        val webAppInterface = WebAppInterface(this)
        // Page script reaches webAppInterface as window.Android, the name the token script below
        // relies on.
        myWebView.addJavascriptInterface(webAppInterface, "Android")

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView so that embedded services on other
        // hosts can keep their sessions.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true)

        myWebView.loadUrl(startUrl)

        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Stops the pull-to-refresh spinner started by reload.
                swipeRefreshLayout.isRefreshing = false
                handleInitialLoadFinished()
                // Writes the session cookies to storage so a login survives the app being killed.
                CookieManager.getInstance().flush()

                if (url != null && url.contains("webapp.example/app")) {
                    if (!hasSentFcmTokenAfterLogin) {
                        Log.d("DEBUG_TOKEN", "Dashboard/Main App page loaded. Asking JS for Auth Token...")
                        // Runs only when the page has set both window.apiToken and the bridge, so
                        // nothing is sent before login; the flag below is set either way.
                        view?.evaluateJavascript("javascript:if(window.apiToken && window.Android){window.Android.storeAuthToken(window.apiToken);}", null)
                        hasSentFcmTokenAfterLogin = true
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // The host must equal webapp.example exactly; subdomains and URLs without a
                    // host are opened outside.
                    val host = Uri.parse(url).host
                    if (host != "webapp.example") {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Log.w("WEBVIEW_LINK", "No app opens $url", e)
                        }
                        // Returning true stops the WebView from loading the URL itself, even when
                        // no app could open it.
                        return true
                    }
                }
                // False lets the WebView load same-host URLs in place.
                return false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.e("WEBVIEW_ERROR", "Code: ${error?.errorCode}")
                Log.e("WEBVIEW_ERROR", "Desc: ${error?.description}")
                Log.e("WEBVIEW_ERROR", "URL:  ${request?.url}")
            }
        }

        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Kept for onActivityResult, which must answer it exactly once so the page can
                // start another upload.
                this@MainActivity.filePathCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Only images are offered to pick, whatever accept types the page asked for.
                intent.type = "image/*"
                startActivityForResult(intent, fileChooserRequestCode)
                return true
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            myWebView.reload()
        }

        // This callback is registered enabled. While the modal callback below is enabled too, the
        // dispatcher gives back presses to that one, the most recently added.
        onBackPressedDispatcher.addCallback(this) {
            if (myWebView.canGoBack()) {
                myWebView.goBack()
            } else {
                // Double-press rule: a press at 10000 ms shows the toast, and a second one at
                // 11500 ms finishes because 10000 + 2000 > 11500; at 12500 ms the toast shows
                // again and the clock restarts.
                if (backPressedTime + 2000 > System.currentTimeMillis()) {
                    exitToast.cancel()
                    finish()
                } else {
                    exitToast.show()
                }
                backPressedTime = System.currentTimeMillis()
            }
        }

        fetchAndShowDynamicSplash()

        // Both listeners only log the token; sending it happens in sendCurrentFcmTokenToServer.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM_TOKEN", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            Log.d("FCM_TOKEN", "Current token is: $token")
        })

        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM_TOKEN", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            Log.d("FCM_TOKEN", "Current token is: $token")
        })

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Closes an open page modal first; only falls back to navigation/exit when none was closed
        onBackPressedDispatcher.addCallback(this) {
            myWebView.evaluateJavascript("""
                (function() {
                    var manualModal = document.querySelector('.modal-manual.show');
                    if (manualModal) {
                        manualModal.classList.remove('show');
                        return 'true';
                    }
                    
                    if (typeof bootstrap === 'undefined') {
                        return 'bootstrap_undefined';
                    }
                    var modals = document.querySelectorAll('.modal.show');
                    if (modals.length > 0) {
                        var closed = false;
                        modals.forEach(function(modal) {
                            var bsModal = bootstrap.Modal.getInstance(modal);
                            if (bsModal) {
                                bsModal.hide();
                                closed = true;
                            }
                        });
                        if (closed) {
                            return 'true';
                        } else {
                            return 'bootstrap_instance_failed';
                        }
                    }
                    return 'no_modal_found';
                })()
            """.trimIndent()) { result ->
                val trimmedResult = result?.trim('"')
                // evaluateJavascript returns a JSON-encoded value, so the string 'true' arrives
                // with quotes, which are trimmed off; every other result falls through to
                // navigation.
                if (trimmedResult == "true") {
                    Log.d("BackPressed", "Modal closed successfully. No further action.")
                } else {
                    Log.d("BackPressed", "No modal closed. Checking canGoBack...")
                    if (myWebView.canGoBack()) {
                        myWebView.goBack()
                    } else {
                        // Same double-press exit rule as the first callback, sharing
                        // backPressedTime and exitToast.
                        if (backPressedTime + 2000 > System.currentTimeMillis()) {
                            exitToast.cancel()
                            finish()
                        } else {
                            exitToast.show()
                        }
                        backPressedTime = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    private fun fetchAndShowDynamicSplash() {
        // The Retrofit client is built again on each call, with the site root as base URL for
        // ApiService routes.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://webapp.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(ApiService::class.java)
        // The request runs on the IO dispatcher and the dialog is shown back on the UI thread. The
        // activity's lifecycle scope cancels both when the activity is destroyed. Any exception is
        // only printed, and no dialog appears.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = service.getSplashData()
                if (response.isSuccessful) {
                    val data = response.body()
                    // Shows a dialog only for a successful, non-null, active response with an
                    // image URL.
                    if (data != null && data.isActive && !data.imageUrl.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) { showSplashDialog(data) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showSplashDialog(data: SplashData) {
        // The dialog uses the Material alert theme whatever the activity's theme is.
        val dialogBuilder = AlertDialog.Builder(this, com.google.android.material.R.style.Theme_MaterialComponents_Dialog_Alert)
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_splash, null)
        val imageView = dialogView.findViewById<ImageView>(R.id.splash_image_view)
        val closeButton = dialogView.findViewById<TextView>(R.id.close_button)

        // Glide loads the remote image into the dialog asynchronously, so it may show up after the
        // dialog opens.
        Glide.with(this)
            .load(data.imageUrl)
            .into(imageView)

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        // Only a non-empty clickUrl makes the image a link; it opens in an external app and the
        // dialog is then dismissed.
        if (!data.clickUrl.isNullOrEmpty()) {
            imageView.isClickable = true
            imageView.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data.clickUrl))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w("WEBVIEW_LINK", "No app opens ${data.clickUrl}", e)
                }
                dialog.dismiss()
            }
        } else {
            imageView.isClickable = false
        }

        dialog.show()
    }

    @Deprecated("This method has been deprecated in favor of using the Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are left to the superclass.
        if (requestCode == fileChooserRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.data
                // Only the single Uri in data is passed; a null Uri becomes a null array, which
                // the WebView treats as a cancelled pick.
                val resultArray = if (result != null) arrayOf(result) else null
                filePathCallback?.onReceiveValue(resultArray)
            } else {
                // A cancelled chooser must still answer with null, or the pending upload stays
                // open.
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
        }
    }

    fun setRefreshEnabled(enabled: Boolean) {
        // Disabling the layout stops the swipe gesture from reloading the page.
        swipeRefreshLayout.isEnabled = enabled
    }

    /**
     * A null token is accepted; putString with null removes the stored value.
     */
    fun saveAuthToken(token: String?) {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        sharedPref.edit().putString("auth_token", token).apply()
        Log.d("DEBUG_TOKEN", "Auth token saved")
        // Waits 2 seconds after saving before sending the FCM token.
        Handler(Looper.getMainLooper()).postDelayed({
            sendCurrentFcmTokenToServer()
        }, 2000)
    }

    fun sendCurrentFcmTokenToServer() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                val service = MyFirebaseMessagingService()
                // The token is handed to a helper on a new MyFirebaseMessagingService instance,
                // with this activity as its context.
                service.sendTokenToServerForActivity(this, token)
            } else {
                Log.w("DEBUG_TOKEN", "دریافت توکن FCM شکست خورد", task.exception)
            }
        }
    }

    private fun handleInitialLoadFinished() {
        // Once the indicator is hidden, later calls from the timer or page loads return here.
        if (initialLoadingIndicator.visibility != View.VISIBLE) {
            return
        }

        // The indicator fades out over 600 ms, and only then is the WebView container shown and
        // faded in over 500 ms.
        initialLoadingIndicator.animate()
            .alpha(0f)
            .setDuration(600)
            .withEndAction {
                initialLoadingIndicator.visibility = View.GONE

                swipeRefreshLayout.alpha = 0f
                swipeRefreshLayout.visibility = View.VISIBLE

                swipeRefreshLayout.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start()
            }
            .start()
    }
}
