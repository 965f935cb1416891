/*
 * Shows a grid of people returned by request 301, with blocked ids removed, and opens a
 * UserProfileFragment for the tapped entry. initViews sets up the toolbar refresh, turns the
 * settings button into a search button, starts location tracking when permission allows, and
 * requests 301. A 301 result fills persons and the grid, then requests 102, whose result is saved
 * with UserSession.saveSettings. SearchConditionFragment signals back through the "search"
 * fragment result, which clears the cached 301 response.
 */
package work.mintalk.chat;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.PhotoGridAdapter;
import chat.data.AdManager;
import chat.data.BlockManager;
import model.PersonItem;
import model.UserSession;
import work.mintalk.cm.cstm.MultiControllThumGridView;

public class PersonListFragment extends BaseChatFragment {

	private MultiControllThumGridView gridView;
	private final int initialState = 0;
	private int scrollState = initialState;
	private int savedPosition = 0;
	private int savedOffset = 0;
	View[] views;
	ArrayList<PersonItem> persons = new ArrayList<>();
	/**
	 * Registered as a field initializer, so it runs while the fragment is being constructed; the
	 * Activity Result API requires registration before the fragment is created, so moving this
	 * into initViews would throw.
	 */
	private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new ActivityResultCallback<Boolean>() {
				@Override
				public void onActivityResult(Boolean result) {
					// This callback runs after the user answers, later than the launch call, so
					// for a fresh grant the tracker is created and started here and the list is
					// requested again.
					if (result) {
						if (mainActivity.locationTracker == null) {
							mainActivity.locationTracker = new LocationTracker(mainActivity);
						}

						// Updates are started only when they are not already running.
						if (!mainActivity.locationTracker.isTracking()) {
							mainActivity.locationTracker.startLocationUpdates();
						}
						apiClient.request(301, true);
					}
				}
			}
	);

	// ↓ ↓ ↓ 各種イベント設定 ↓ ↓ ↓
    @Override
    public int getLayoutId() {
        return R.layout.m160000fragment;
    }

    // ↓ ↓ ↓ 各種イベント処理 ↓ ↓ ↓
    @Override
    public void onPause() {
        super.onPause();
        // Position is saved only while scrollState still equals initialState; otherwise
        // savedPosition and savedOffset keep their last values.
        if (scrollState == initialState) {
            savedPosition = gridView.getFirstVisiblePosition();
            if (gridView.getChildCount() > 0) {
                // The top of the first visible child is its pixel offset in the grid, negative
                // when partly scrolled off, e.g. -40 when 40 px of that row are hidden above;
                // getChildAt(0) is null for an empty grid, hence the child count check.
                savedOffset = gridView.getChildAt(0).getTop();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void initViews(View view) {
        applyToolbar(0, true, true, false, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar button requests the 301 list again.
				apiClient.request(301, false);
			}
		});

		ImageButton searchButton = mainActivity.findViewById(R.id.btnSetting);
		searchButton.setImageDrawable(null);
		searchButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.m_btn_search, null));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseChatFragment newFragment = new SearchConditionFragment();
				// The listener is registered on the parent manager with this fragment as lifecycle
				// owner, so the "search" result that SearchConditionFragment sets after a
				// successful 401 reaches it once this fragment is started again.
				getParentFragmentManager().setFragmentResultListener("search", PersonListFragment.this, new FragmentResultListener() {
					@Override
					public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
						apiClient.clearCache(301);
					}
				});

				replaceFragment(newFragment, true);
			}
		});

		// グリッドビューのイベント設定
        gridView = view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // position indexes persons directly, which matches the grid because loadPersons
                // builds the adapter from this same list after blocked ids are removed.
                bundle.putString("target_id", persons.get(position).id);

				// 出会い情報フラグメント表示
				BaseChatFragment newFragment = new UserProfileFragment();
				newFragment.setArguments(bundle);
				replaceFragment(newFragment, true);
            }
        });

		// 各種ビュー設定
        views = new View[] {
                view.findViewById(R.id.gridView),
                view.findViewById(R.id.listView),
        };

		// When the activity has no tracker, the permission request and tracker start are skipped
		// entirely.
		if (mainActivity.locationTracker != null) {
			if (!mainActivity.locationTracker.hasLocationPermission()) {
				// launch returns before the user answers, so the check just below sees permission
				// only if it was already granted; a fresh grant is handled in permissionLauncher's
				// callback.
				permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (mainActivity.locationTracker.hasLocationPermission()) {
				if (!mainActivity.locationTracker.isTracking()) {
					mainActivity.locationTracker.startLocationUpdates();
				}
				apiClient.request(301, true);
			}
		}

        // 出会い情報更新リクエスト
        apiClient.request(301, true);

		AdManager.getInstance().bindView(mainActivity, view.findViewById(R.id.imgAdOverlay));
		AdManager.getInstance().showAd(mainActivity);
    }

    /**
	 * 成功
	 * @param responseStatus
	 * @param message
	 * @param json 返却されたJSONデータ
	 */
	@Override
	public void onResult(int method, int responseStatus, String message, JSONObject json) {
		super.onResult(method, responseStatus, message, json);
		// Only 102 and 301 are handled here; other method codes get only the base class handling.
		switch (method) {
            case 102:
                try {
                    UserSession.saveSettings(json);
                } catch (Exception e) {
				    e.printStackTrace();
				    Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
            case 301:
				try {
					// loadPersons catches its own JSONException, so 102 is still requested after a
					// malformed 301 response.
					loadPersons(json);
					apiClient.request(102, true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
		}
	}

	/**
	 * Replaces persons with the "list" array, skipping blocked ids, and gives the grid a new
	 * adapter. A missing key or wrong type throws JSONException, which is caught here. In that
	 * case persons and the grid keep the previous list.
	 */
	private void loadPersons(JSONObject json) {
		JSONArray array = null;
		try {
			array = json.getJSONArray("list");
			ArrayList<PersonItem> loaded = new ArrayList<>();

			for (int i = 0; i < array.length(); i++) {
				PersonItem person = new PersonItem();
				person.id = array.getJSONObject(i).getString("u_persons_id");
				person.name = array.getJSONObject(i).getString("name");
				person.age = array.getJSONObject(i).getString("age");
				person.distance = array.getJSONObject(i).getString("distance");
				person.selfIntro = array.getJSONObject(i).getString("self_intro");
				// lati and long are read as numbers; the other fields, age and distance included,
				// stay strings as sent.
				person.latitude = array.getJSONObject(i).getDouble("lati");
				person.longitude = array.getJSONObject(i).getDouble("long");
				person.avatarUrl = array.getJSONObject(i).getString("image_url");

				person.sexId = array.getJSONObject(i).getString("sex_id");
				person.pref = array.getJSONObject(i).getString("pref");

				if (!BlockManager.getInstance().isBlocked(person.id)) {
					loaded.add(person);
				}
			}
			persons = loaded;

			// A new adapter is built on each load, and it holds the same persons list that the
			// click listener indexes.
			gridView.setAdapter(new PhotoGridAdapter(mainActivity, R.layout.min_litm_thumbgrid, persons));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int method, int responseStatus, String message) {
		// Failures get only the base class handling, and the grid keeps its current list.
		super.onFailure(method, responseStatus, message);
	}
}
