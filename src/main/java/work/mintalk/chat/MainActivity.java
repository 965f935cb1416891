/*
 * Hosts the app's main screens: fragments are swapped into R.id.container beneath a top menu and a
 * bottom tab bar, and app-wide services follow this activity's lifecycle. onCreate sets a secure
 * full-screen window, wires the buttons, shows StartFragment on first launch and registers with
 * ActivityHolder and AdManager. onResume starts location updates and the PopUpMonitor service, and
 * onPause stops location. onStop clears block data and saved preference keys, stops the service
 * and uploads ad impressions; onImpressionsUploaded, the AdManager listener callback, deletes
 * them. Tabs and other screens all go through showFragment, which first empties the back stack.
 */
package work.mintalk.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import core.ActivityHolder;
import chat.data.AdManager;
import chat.data.BlockManager;
import model.UserSession;
import app.ui.PurchaseWebFragment;
import app.ui.StartFragment;
import work.mintalk.cm.services.PopUpMonitor;

public class MainActivity extends AppCompatActivity implements AdManager.AdListener {

    /**
     * Nullable by design: onResume creates it only when null and onPause stops and nulls it, so
     * every resume after a pause builds a fresh tracker.
     */
    public LocationTracker locationTracker = null;

    /**
     * Records which bottom tab's fragment is on screen so a repeated tap does not rebuild it;
     * POINT is never assigned, because the point tab opens its screen on the back stack instead.
     */
    private enum Tab {
        HOME,
        SEARCH,
        HISTORY,
        POINT
    }

    /**
     * Starts as HOME, so a home tap before any other tab only clears the back stack and leaves
     * StartFragment in place.
     */
    private Tab currentTab = Tab.HOME;

    /**
     * Must run after setContentView, since every findViewById here needs the inflated m_main
     * layout.
     */
    private void setupListeners() {

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top entry, whereas this class's own popBackStack() clears them
                // all.
                getSupportFragmentManager().popBackStack();
            }
        });

        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings is pushed on the back stack, so btnBack or the Back key returns to the
                // tab beneath it.
                showFragment(new SettingsFragment(), true);
            }
        });

        // Bottom Menu
        final ToggleButton homeTab = findViewById(R.id.tglHome);
        final ToggleButton searchTab = findViewById(R.id.tglSearch);
        final ToggleButton historyTab = findViewById(R.id.tglHistory);
        final ToggleButton pointTab = findViewById(R.id.tglPoint);

        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tab first empties the back stack, so a tab never stays under a settings or
                // purchase screen.
                popBackStack();

                // The four toggles are not grouped, so every state is set by hand; the tapped
                // toggle has just flipped itself and is forced back to checked.
                homeTab.setChecked(true);
                searchTab.setChecked(false);
                historyTab.setChecked(false);
                pointTab.setChecked(false);

                // Passing false keeps tab screens off the back stack, so Back from a tab reaches
                // the exit prompt in onKeyDown.
                if (currentTab != Tab.HOME) {
                    showFragment(new MessageListFragment(), false);
                    currentTab = Tab.HOME;
                }
            }
        });

        searchTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();

                homeTab.setChecked(false);
                searchTab.setChecked(true);
                historyTab.setChecked(false);
                pointTab.setChecked(false);

                if (currentTab != Tab.SEARCH) {

                    showFragment(new PersonListFragment(), false);
                    currentTab = Tab.SEARCH;
                }
            }
        });

        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();

                homeTab.setChecked(false);
                searchTab.setChecked(false);
                historyTab.setChecked(true);
                pointTab.setChecked(false);

                if (currentTab != Tab.HISTORY) {

                    showFragment(new UserListFragment(), false);
                    currentTab = Tab.HISTORY;
                }
            }
        });

        pointTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popBackStack();

                // currentTab is left unchanged and the purchase screen is pushed on the back
                // stack. Popping it, by Back or by any tab tap, therefore restores the previous
                // tab's fragment without rebuilding it.
                pointTab.setChecked(false);
                showFragment(new PurchaseWebFragment(), true);
            }
        });

    }

    /**
     * Hides the top menu, bottom menu and container while splash is true and shows them otherwise.
     * In splash mode, a post delayed by 10 ms hides the top menu and container again, then sets
     * the splash drawable on the base layout; leaving splash resets the background instead.
     */
    public void setSplashMode(final boolean splash) {

        final RelativeLayout baseLayout = findViewById(R.id.base_layout);
        final Handler handler = new Handler(getMainLooper());

        findViewById(R.id.llTopMenu).setVisibility(splash ? View.GONE : View.VISIBLE);  //スプラッシュ中はトップメニューを消しておく
        findViewById(R.id.llBottomMenu).setVisibility(splash ? View.GONE : View.VISIBLE); //スプラッシュ中はメッセージの下メニューボタンを消しておく
        findViewById(R.id.container).setVisibility(splash ? View.GONE : View.VISIBLE); //スプラッシュ中はコンテナエリアの消しておく

        if (splash) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    findViewById(R.id.llTopMenu).setVisibility(splash ? View.GONE : View.VISIBLE);
                    findViewById(R.id.container).setVisibility(splash ? View.GONE : View.VISIBLE);

                    baseLayout.setBackgroundResource(R.drawable.m_img_splash); //背景はスプラッシュのまま
                }
            }, 10);

        } else {

            clearBackground(); //背景をクリアする
        }

    }

    /**
     * Removes any drawable from the base layout and fills it with R.color.white.
     */
    public void clearBackground() {

        RelativeLayout baseLayout = findViewById(R.id.base_layout);

        baseLayout.setBackgroundResource(0);
        baseLayout.setBackground(null);
        baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * "0" and "1" remove 500_0 and 500_2. "2" removes 500_0 and 500_3. A null messageType takes
     * the else branch.
     */
    public void clearSavedKeys(String messageType) {

        // Every call opens the private "myprefs" file; each key is 500, an underscore and a
        // suffix.
        SharedPreferences myPref = getApplication().getSharedPreferences("myprefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = myPref.edit();

        // Each removal is applied on its own; apply updates the in-memory values at once and
        // writes to disk asynchronously.
        editor.remove(500 + "_0").apply();

        if ("2".equals(messageType)) {
            editor.remove(500 + "_3").apply();
        } else {
            editor.remove(500 + "_2").apply();
        }
    }

    /**
     * Lets a fragment attach its own handler to the shared refresh button; a later call replaces
     * the earlier listener.
     */
    public void setRefreshListener(View.OnClickListener listener) {
        findViewById(R.id.btnRefresh).setOnClickListener(listener);
    }

    /**
     * Replaces the container's content with fragment unless a fragment tagged with
     * fragment.toString() is already present. Fragment.toString includes an identity hash, so a
     * new instance gets a fresh tag and the check only skips re-adding the same instance. Any
     * exception, such as a commit after the state has been saved, is printed and swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBack) {

        try {

            FragmentManager fm = getSupportFragmentManager();
            Fragment existing = fm.findFragmentByTag(fragment.toString());

            if (existing == null) {

                // Clear back stack
                popBackStack();

                // Show new  fragment
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment, fragment.toString());

                // Add to back stack?
                if (addToBack) {
                    // A null name means entries are popped by count or all at once, never by name.
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, and it runs
     * before a transaction committed afterwards, as in showFragment.
     */
    private void popBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onImpressionsUploaded() {
        AdManager.getInstance().deleteImpressions(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, as window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 画面キャプチャ禁止

        setContentView(R.layout.m_main);

        setupListeners();

        // On recreation the FragmentManager restores the container itself, so StartFragment is
        // added only on a fresh launch and with no back stack entry.
        if (savedInstanceState == null) {
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                // Set start fragment for initial launch
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new StartFragment())
                        .commit();
            }
        } else {
            // The restored screen keeps its tab, so a tap on another tab still switches screens.
            currentTab = (Tab) savedInstanceState.getSerializable("currentTab");
        }

        // Registers this instance as the shared holder's activity and as AdManager's listener; a
        // newer instance replaces an older one on recreation.
        ActivityHolder.getInstance().setActivity(this);

        AdManager.getInstance().setListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back; the enum is Serializable.
        outState.putSerializable("currentTab", currentTab);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With an empty back stack, Back opens an exit prompt and returns false without calling
        // super. This skips the default Back handling, so the activity finishes only on OK. With
        // entries, super handles Back and pops the top one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                // Confirm back button

                String confirm_text = getString(R.string.dialog_app_finish);
                String ok_text = getString(R.string.dialog_btn_end);
                String cancel_text = getString(R.string.dialog_btn_no);

                new AlertDialog.Builder(this)
                        .setMessage(confirm_text)
                        .setPositiveButton(ok_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton(cancel_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { /** do nothing **/ }
                        })
                        .setCancelable(true)
                        .show();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return this newest intent rather than the one that first started
        // the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stop errors are printed and ignored, and the tracker is nulled, so onResume builds a
        // fresh one.
        try {

            // 位置取得停止
            if (locationTracker != null) {
                locationTracker.stopLocationUpdates();
                locationTracker = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // 位置取得開始
        if (locationTracker == null) {

            locationTracker = new LocationTracker(this);
            if (locationTracker.hasLocationPermission()) {
                locationTracker.startLocationUpdates();
            }
        }

        // ポップアップサービスを起動する（起動している場合は起動しない）
        if (!PopUpMonitor.isRunning()) {
            Intent intent = new Intent(MainActivity.this, PopUpMonitor.class);
            startService(intent);
        }

        // Any userId other than the empty string, null included, flags the static hasPendingUpdate
        // on MessageListFragment.
        if (!"".equals(UserSession.ProfileFields.userId)) {
            MessageListFragment.hasPendingUpdate = true;
        }

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Runs on every stop, so block data is reloaded after the app returns to the foreground.
        BlockManager.getInstance().clear(); //ブロック情報をクリア

        // Together these remove 500_0, 500_2 and 500_3; the "1" call repeats the removals of "0".
        clearSavedKeys("0");
        clearSavedKeys("1");
        clearSavedKeys("2");

        // ポップアップサービスを停止する（起動している場合のみ）
        if (PopUpMonitor.isRunning()) {
            Intent intent = new Intent(MainActivity.this, PopUpMonitor.class);
            stopService(intent);
        }

        // Starts the upload; deleting the uploaded impressions is left to onImpressionsUploaded.
        AdManager.getInstance().uploadImpressions(this);
    }

}
