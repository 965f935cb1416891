/*
 * Shows members in three tabs, and each tab holds the rows whose type matches currentType. Every
 * tab click, toolbar refresh or deletion sends request 300 with the current type. onResult parses
 * the reply into items and drops blocked persons, and populateList then binds the rows that match
 * the active tab. A touch listener sets ignoreClick when the finger moves sideways before the
 * item-click handler runs. On the third tab that swipe shows or hides a row's delete icon, and
 * tapping a visible icon sends request 304. The scroll position is saved in onPause and restored
 * in onResume.
 */
package work.mintalk.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.HistoryAdapter;
import chat.data.AdManager;
import chat.data.BlockManager;
import chat.data.PersonCache;
import model.MemberItem;

public class UserListFragment extends BaseChatFragment {
    /**
     * These values are compared with MemberItem.type and are also sent as the string "type"
     * parameter, so 1, 2 and 3 must match what the server uses for each tab.
     */
    private final int             typeFirst = 1;
    private final int             typeSecond= 2;
    private final int             typeThird = 3;

    private ListView              listView;
    private int                   savedPosition = 0;
    private int                   savedOffset = 0;
    /**
     * The default of typeFirst matches the first tab, which is what initViews loads first.
     */
    private int                   currentType = typeFirst;
    /**
     * Set by the touch listener when a gesture moved more than 10 px sideways. The next item click
     * reads it and then resets it, so a swipe never opens a profile or a delete dialog.
     */
    private boolean               ignoreClick = false;

    /**
     * Holds every parsed, non-blocked member of the last 300 reply, whatever its type.
     * populateList picks out the active tab's rows on each bind.
     */
    private List<MemberItem>      items = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.m150000fragment;
    }

    @Override
    public void onResult(int requestCode, int resultCode, String message, JSONObject result) {
        super.onResult(requestCode, resultCode, message, result);
        try {
            switch (requestCode) {
                case 300:
                    // The reply feeds PersonCache only while the third tab is active.
                    if(currentType == typeThird) PersonCache.getInstance().loadFromJson(result);

                    parseList(result);
                    populateList();
                    break;

                case 304:		// お気に入り削除
                {
                    // リスト再読み込み
                    Bundle args = new Bundle();
                    // Reloads the active tab after a deletion so the removed row disappears.
                    args.putString("type", String.valueOf(currentType));
                    apiClient.requestWith(300, args);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestCode, int responseCode, String message) {
        super.onFailure(requestCode, responseCode, message);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The offset is updated only when at least one row exists, so an empty list keeps the
        // previous offset.
        savedPosition = listView.getFirstVisiblePosition();
        if(listView.getChildCount() > 0) savedOffset = listView.getChildAt(0).getTop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume both values are 0, which scrolls to the top.
        listView.setSelectionFromTop(savedPosition, savedOffset);
    }

    @Override
    public void initViews(View view) {
        // Toolbar refresh reloads the active tab. It passes false to sendCached, where tab loads
        // pass true.
        applyToolbar(R.string.app_name, true, true, false, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 最新読み込み
                Bundle params = new Bundle();
                params.putString("type", String.valueOf(currentType));
                apiClient.sendCached(300, params, false);
            }
        });

        listView = view.findViewById(R.id.listView);

        final ToggleButton menuFirst = view.findViewById(R.id.tglMenu01);
        final ToggleButton menuSecond = view.findViewById(R.id.tglMenu02);
        final ToggleButton menuThird = view.findViewById(R.id.tglMenu03);

        menuFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three toggles act as one radio group. currentType is set before the request
                // so the reply is filtered against the new tab.
                menuFirst.setChecked(true);
                menuSecond.setChecked(false);
                menuThird.setChecked(false);
                currentType = typeFirst;

                // リスト読み込み
                Bundle params = new Bundle();
                params.putString("type", String.valueOf(currentType));
                apiClient.sendCached(300, params, true);
            }
        });

        menuSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuFirst.setChecked(false);
                menuSecond.setChecked(true);
                menuThird.setChecked(false);
                currentType = typeSecond;

                // リスト読み込み
                Bundle params = new Bundle();
                params.putString("type", String.valueOf(currentType));
                apiClient.sendCached(300, params, true);
            }
        });

        menuThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuFirst.setChecked(false);
                menuSecond.setChecked(false);
                menuThird.setChecked(true);
                currentType = typeThird;

                // リスト読み込み
                Bundle params = new Bundle();
                params.putString("type", String.valueOf(currentType));
                apiClient.sendCached(300, params, true);
            }
        });

        Bundle params = new Bundle();
        params.putString("type", String.valueOf(currentType));
        // The first load uses the default typeFirst, matching the first toggle.
        apiClient.sendCached(300, params, true);

        //広告表示
        AdManager.getInstance().bindView(this.mainActivity, view.findViewById(R.id.imgAdOverlay));
        AdManager.getInstance().showAd(this.mainActivity);
    }

    /**
     * Each entry must have all seven fields. A missing one throws JSONException, which stops the
     * loop and keeps only the entries parsed so far. If "list" itself is missing, the throw comes
     * before clear(), so the old items survive.
     */
    private void parseList(JSONObject data) {
        try {
            JSONArray jsonArray = data.getJSONArray("list");
            items.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                MemberItem item = new MemberItem();
                item.personId = jsonArray.getJSONObject(i).getString("u_persons_id");
                item.type = jsonArray.getJSONObject(i).getInt("type");
                item.name = jsonArray.getJSONObject(i).getString("name");
                item.area = jsonArray.getJSONObject(i).getString("area");
                item.selfIntro = jsonArray.getJSONObject(i).getString("self_intro");
                item.time = jsonArray.getJSONObject(i).getString("time");
                item.avatarUrl = jsonArray.getJSONObject(i).getString("image_url");

                //ブロック判定
                if (!BlockManager.getInstance().isBlocked(item.personId))
                    items.add(item);
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The local items list shadows the field. Example: if the field holds types [1,3,1] and
     * currentType is 1, two rows are bound. Click positions index this local list, and the
     * listeners below capture it.
     */
    private void populateList() {
        try {
            ArrayList<MemberItem> items = new ArrayList<>();
            for (int i = 0; i < this.items.size(); i++) { if (this.items.get(i).type == this.currentType) items.add(this.items.get(i)); }

            // A new adapter and new listeners are attached on every reload.
            HistoryAdapter adapter = new HistoryAdapter(this.getActivity().getApplicationContext(), 0, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final View v = view.findViewById(R.id.imgDelete);

                    // On a swipe, only the third tab shows or hides the delete icon. On other tabs
                    // the swipe is simply swallowed.
                    if (ignoreClick) {
                        if(currentType == typeThird) v.setVisibility(v.isShown() ? View.GONE : View.VISIBLE);
                        ignoreClick = false;
                    } else if (v.isShown()) {
                        showYesNoDialog(mainActivity.getString(R.string.dialog_message_favoritedelete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // delete
                                Bundle params;
                                params = new Bundle();
                                params.putString("target_u_persons_id", String.valueOf(items.get(position).personId));
                                apiClient.requestWith(304, params);
                            }
                        });
                    } else {
                        // A plain tap opens the member's profile, and the tap is added to the back
                        // stack.
                        Bundle params;
                        params = new Bundle();
                        params.putString("target_id", items.get(position).personId);
                        Fragment next = new UserProfileFragment();
                        next.setArguments(params);
                        replaceFragment(next, true);

                    }
                }
            });
            // Example: a touch going down at x=100 and up at x=115 moves 15 > 10, so it is treated
            // as a swipe. Returning false lets the ListView still fire its item click after
            // ACTION_UP, and that click reads the flag.
            listView.setOnTouchListener(new View.OnTouchListener() {
                int downX;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = (int)event.getX();
                            ignoreClick = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (Math.abs(event.getX() - downX) > 10.0F) {
                                ignoreClick = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
