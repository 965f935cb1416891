/*
 * Shows the chat home screen: a list under four toggle tabs that shows either conversations
 * (sections all, group and friends, via request 500) or new members (section new, via request
 * 306). Tab clicks, lifecycle callbacks and BlockManager callbacks all send requests through
 * apiClient. onResult then parses the JSON into messageItems or userItems, drops blocked IDs, and
 * rebuilds the adapter and click handlers. Every reload path reads the shared section field to
 * choose between the two requests. Scroll position is saved in onPause and restored in onResume,
 * and the refresh listener is registered only between those two calls.
 */
package work.mintalk.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MessageAdapter;
import app.adapter.NewComerAdapter;
import chat.data.AdManager;
import chat.data.BlockManager;
import util.RefreshListener;
import model.MemberItem;
import model.MessageItem;
import model.UserSession;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.services.PopUpMonitor;

public class MessageListFragment extends BaseChatFragment implements BlockManager.BlockListener {

    public static boolean hasPendingUpdate;
    /**
     * Tab indices are sent as the "section" argument of request 500. Their order is not the tab
     * order: the second tab is sectionNew (1), and it uses request 306 instead.
     */
    private final int sectionAll = 0;
    private final int sectionGroup = 2;
    private final int sectionFriends = 3;
    private final int sectionNew = 1;
    private ToggleButton tabFirstButton;
    private ToggleButton tabFourButton;
    private View deleteAllButton;
    private SwipeMenuListView messageList;
    private NetworkImageView siteImage;
    /**
     * Makes sure the profile request 201 in initViews goes out at most once per fragment instance,
     * even if the view is created again.
     */
    private boolean initialLoadDone = false;
    /**
     * First visible row and its pixel top, saved in onPause so that onResume can put the list back
     * where it was.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    List<MessageItem> messageItems = new ArrayList<>();
    List<MemberItem> userItems = new ArrayList<>();

    // Converts density-independent pixels to pixels.
    public static int dpToPx(int dp) {
        // Uses the system display density and truncates the result, so 90 dp at density 2.75 gives
        // 247 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void setupMessageList() {

        try {
            // Takes a snapshot of messageItems, so the click and swipe handlers below index the
            // rows this adapter shows, even if a later parseMessages clears the field.
            ArrayList<MessageItem> items = new ArrayList<MessageItem>();
            for (MessageItem item : messageItems) {
                items.add(item);
            }

            MessageAdapter adapter = new MessageAdapter(this.mainActivity.getApplicationContext(), 0, items);
            this.messageList.setAdapter(adapter);

            this.messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clears the unread mark for the tapped conversation first, then passes
                    // whether it was unread on to TalkFragment as "IsNotRead".
                    boolean isNotRead = clearUnreadFlag(500, items.get(position).messageType, items.get(position).targetId);

                    Bundle args = new Bundle();
                    args.putString("MessageType", String.valueOf(items.get(position).messageType));
                    args.putString("TargetID", String.valueOf(items.get(position).targetId));
                    args.putBoolean("IsNotRead", isNotRead);

                    Fragment fragment = new TalkFragment();
                    fragment.setArguments(args);
                    replaceFragment(fragment, true);
                }
            });

            // Each row gets one red delete button, 90 dp wide, shown by swiping left. That is why
            // index 0 below is the only case handled.
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(mainActivity.getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(dpToPx(90));
                    deleteItem.setIcon(R.drawable.m_btn_msg_del);
                    menu.addMenuItem(deleteItem);
                }
            };
            this.messageList.setMenuCreator(creator);
            this.messageList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
            this.messageList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    if (index == 0) {
                        // targetId "0" marks an inquiry conversation, which cannot be deleted. In
                        // the new-members section, deletion is refused outright. This listener
                        // stays attached after setupUserList swaps the adapter, which is why
                        // sectionNew is checked here.
                        if (sectionNew != section && items.get(position).targetId.equals("0")) {
                            Toast.makeText(mainActivity, "お問い合わせは削除できません", Toast.LENGTH_SHORT).show();
                        } else if (sectionNew == section) {
                            Toast.makeText(mainActivity, "新メンバーは削除できません", Toast.LENGTH_SHORT).show();
                        } else {
                            showYesNoDialog(mainActivity.getString(R.string.dialog_message_msgdelete),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String targetId = "";
                                            int messageType = 0;

                                            // section is read when the dialog button is pressed,
                                            // not when the swipe happened. On the new-members
                                            // path, messageType stays 0, and the guard below then
                                            // sends nothing.
                                            if (section == sectionNew) {
                                                targetId = userItems.get(position).personId;
                                                messageType = 0;
                                            } else {
                                                targetId = items.get(position).targetId;
                                                messageType = items.get(position).messageType;
                                            }


                                            // Deletion needs both a non-empty targetId and a
                                            // non-zero type. It clears the keys saved for that
                                            // type, then asks BlockManager to send the delete for
                                            // the pair.
                                            if (!"".equals(targetId) && messageType != 0) {
                                                mainActivity.clearSavedKeys(Integer.toString(messageType));

                                                BlockManager.getInstance().sendMessage(Integer.toString(messageType), targetId);
                                            }
                                        }
                                    });

                            // Every path returns false, which lets the swipe list close the open
                            // menu after the tap.
                            return false;
                        }
                    }

                    return false;
                }
            });

            // Re-checks the first tab after a rebuild, so its state matches section when the view
            // comes back showing "all".
            if (this.sectionAll == this.section) {
                this.tabFirstButton.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseMessages(JSONObject response) {

        try {
            // Clears before reading "list". If the key is missing, the list ends up empty. If a
            // later entry fails to parse, only the entries before it are kept.
            messageItems.clear();

            JSONArray jsonArray = response.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {

                MessageItem item = new MessageItem();

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                item.messageType = jsonObject.getInt("message_type");
                item.targetId = jsonObject.getString("target_id");
                item.isMine = jsonObject.getString("is_mine");
                item.lastMessage = jsonObject.getString("message");
                item.time = jsonObject.getString("time");
                item.avatarUrl = jsonObject.getString("image_url");
                item.unreadFlag = jsonObject.getString("unread");
                item.name = jsonObject.getString("name");
                item.area = jsonObject.getString("area");
                item.attachment = null;

                // Conversations with a blocked target are never added, so they disappear when the
                // next response is parsed after a block.
                if (false == BlockManager.getInstance().isBlocked(item.targetId)) {
                    messageItems.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseUsers(JSONObject response) {

        try {
            // Reads "list" before clearing. If the key is missing, the previous userItems stay as
            // they were. If an entry fails mid-loop, only the entries before it remain.
            JSONArray jsonArray = response.getJSONArray("list");

            userItems.clear();

            for (int i = 0; i < jsonArray.length(); i++) {

                MemberItem item = new MemberItem();

                item.personId = jsonArray.getJSONObject(i).getString("u_persons_id");
                item.type = jsonArray.getJSONObject(i).getInt("type");
                item.name = jsonArray.getJSONObject(i).getString("name");
                item.area = jsonArray.getJSONObject(i).getString("area");
                item.selfIntro = jsonArray.getJSONObject(i).getString("self_intro");
                item.regDate = jsonArray.getJSONObject(i).getString("reg_date");
                item.avatarUrl = jsonArray.getJSONObject(i).getString("image_url");

                if (BlockManager.getInstance().isBlocked(item.personId) == false) {
                    userItems.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupUserList() {

        try {
            ArrayList<MemberItem> items = new ArrayList<MemberItem>();
            for (MemberItem item : userItems) {
                items.add(item);
            }

            NewComerAdapter adapter = new NewComerAdapter(this.mainActivity.getApplicationContext(), 0, items);
            this.messageList.setAdapter(adapter);

            this.messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle args = new Bundle();
                    // Indexes the userItems field rather than the local copy given to the adapter,
                    // so the position matches only while the field still holds the same list.
                    args.putString("target_id", userItems.get(position).personId);

                    Fragment fragment = new UserProfileFragment();
                    fragment.setArguments(args);
                    replaceFragment(fragment, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered with ChatApplication in onResume and removed in onPause. It refreshes the block
     * list only on the conversation tabs.
     */
    RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            // do refresh block list.
            if (sectionNew != section) {
                BlockManager.getInstance().refreshBlockList();
            }
        }
    };

    @Override
    public void onReported(String targetId) {
    }

    @Override
    public void onResult(int cvNum, int status, String message, JSONObject response) {

        super.onResult(cvNum, status, message, response);
        // Hidden after every response, whatever its cvNum. Other codes, such as 503 from
        // delete-all, get no handling here beyond the super call and this hide.
        this.deleteAllButton.setVisibility(View.GONE);

        try {
            switch (cvNum) {
                case 500:
                    parseMessages(response);
                    setupMessageList();

                    break;
                case 306:
                    parseUsers(response);
                    setupUserList();
                    break;
                case 201:
                    // After the profile is saved, PopUpMonitor starts only if it is not already
                    // running, so repeated 201 responses do not start it twice.
                    UserSession.saveProfile(response);

                    if (false == PopUpMonitor.isRunning()) {
                        mainActivity.startService(new Intent(mainActivity, PopUpMonitor.class));
                    }

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int cvNum, int code, String message) {

        super.onFailure(cvNum, code, message);
    }

    @Override
    public void onListRefreshed() {

        // タブ位置に応じて最新の情報へ切り替える.
        if (sectionNew == section) {
            // Reloads whichever tab is showing. The conversation tabs go through sendCached with
            // the current section, so each tab keeps its own cached response.
            this.apiClient.request(306, false);
        } else {
            Bundle args = new Bundle();
            args.putString("section", String.valueOf(section));
            this.apiClient.sendCached(500, args, false);
        }
    }

    @Override
    public void onMessageSent(String targetId) {
        if (sectionNew == section) {
            // Conversation tabs pass false here, while onBlocked below passes true for the same
            // request.
            this.apiClient.request(306, true);
        } else {
            Bundle args = new Bundle();
            args.putString("section", String.valueOf(section));
            this.apiClient.sendCached(500, args, false);
        }
    }

    @Override
    public void onBlocked(String targetId) {
        // call web-api force
        if (sectionNew == section) {
            this.apiClient.request(306, true);
        } else {
            Bundle args = new Bundle();
            args.putString("section", String.valueOf(section));
            this.apiClient.sendCached(500, args, true);
        }

    }

    /**
     * Declared after the methods, but it is initialised with the other fields. sectionAll is a
     * compile-time constant, so a new fragment starts on the "all" tab (0).
     */
    private int section = sectionAll;
    private boolean hasUnusedFlag = false;

    @Override
    public int getLayoutId() {
        return R.layout.m110000fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the list has no rows, scrollOffset keeps its previous value and only the position is
        // updated.
        this.scrollPosition = this.messageList.getFirstVisiblePosition();
        if (this.messageList.getChildCount() > 0) {
            this.scrollOffset = this.messageList.getChildAt(0).getTop();
        }

        // Removed here to balance the addListener call at the end of onResume, so refreshes do not
        // reach a paused fragment.
        ChatApplication.removeListener(this.refreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the position saved in onPause. On the first resume, both values are 0, so the
        // list opens at the top.
        this.messageList.setSelectionFromTop(this.scrollPosition, this.scrollOffset);

        // The site banner appears only when there is a user ID, that ID differs from the
        // application's package name, and an image URL exists. Otherwise the view keeps its layout
        // size.
        if (!"".equals(UserSession.ProfileFields.userId) && !UserSession.ProfileFields.userId.equals(ChatApplication.packageName) && !"".equals(UserSession.imageUrl)) {
            this.siteImage.setImageUrl(UserSession.imageUrl, new ImageLoader(ChatApplication.requestQueue, ChatApplication.imageCache));
            this.siteImage.setDefaultImageResId(R.drawable.m_img_nophoto);
            this.siteImage.setErrorImageResId(R.drawable.m_img_nophoto);

            ViewGroup.LayoutParams params = siteImage.getLayoutParams();
            // Set in raw pixels, not dp, so its physical size changes with screen density.
            params.height = 150;
            this.siteImage.setLayoutParams(params);
        }

        this.mainActivity.setRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockManager.getInstance().refreshBlockList();
            }
        });

        // The new-members tab always requests again. The conversation tabs refresh the block list
        // only when nothing is cached for this section, and otherwise rely on the cached response.
        if (sectionNew == this.section) {
            this.apiClient.request(306, true);
        } else {
            Bundle args = new Bundle();
            args.putString("section", String.valueOf(section));
            if (this.apiClient.loadCachedResponse(500, args) == null)
                BlockManager.getInstance().refreshBlockList();
        }

        ChatApplication.addListener(this.refreshListener);
    }

    @Override
    public void initViews(View myView) {

        // Initialised with this fragment as listener before any request, so the onListRefreshed,
        // onMessageSent and onBlocked callbacks reach this screen.
        BlockManager.getInstance().initialize(this.mainActivity, this);

        applyToolbar(R.string.app_name, true, true, false, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlockManager.getInstance().refreshBlockList();
            }
        });

        //hide splash mode.
        this.mainActivity.setSplashMode(false);

        // Hidden from the start. onResult hides it again on every response. Confirming the dialog
        // sends request 503, whose response is not parsed here.
        this.deleteAllButton = myView.findViewById(R.id.btnAllDel);
        this.deleteAllButton.setVisibility(View.GONE);
        this.deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showYesNoDialog(mainActivity.getString(R.string.dialog_message_msgalldelete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageListFragment.this.apiClient.request(503);
                            }
                        });
            }
        });

        this.messageList = myView.findViewById(R.id.listView);
        this.tabFirstButton = myView.findViewById(R.id.tglMenu01);
        final ToggleButton tabSecondButton = myView.findViewById(R.id.tglMenu02);
        final ToggleButton tabThirdButton = myView.findViewById(R.id.tglMenu03);
        this.tabFourButton = myView.findViewById(R.id.tglMenu04);

        this.tabFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a ToggleButton flips its own state, so each handler forces its own tab
                // checked and the other three unchecked. This way, tapping the active tab cannot
                // leave all four unchecked.
                tabFirstButton.setChecked(true);
                tabSecondButton.setChecked(false);
                tabThirdButton.setChecked(false);
                tabFourButton.setChecked(false);
                // section must be set before the request, because onResult and every later reload
                // read it to choose between request 500 and request 306.
                section = sectionAll;

                Bundle args = new Bundle();
                args.putString("section", String.valueOf(section));
                apiClient.sendCached(500, args, true);
            }
        });

        tabSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabFirstButton.setChecked(false);
                tabSecondButton.setChecked(true);
                tabThirdButton.setChecked(false);
                tabFourButton.setChecked(false);
                section = sectionNew;

                apiClient.request(306, true);
            }
        });

        tabThirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabFirstButton.setChecked(false);
                tabSecondButton.setChecked(false);
                tabThirdButton.setChecked(true);
                tabFourButton.setChecked(false);
                section = sectionGroup;

                Bundle args = new Bundle();
                args.putString("section", String.valueOf(section));
                apiClient.sendCached(500, args, true);
            }
        });

        tabFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabFirstButton.setChecked(false);
                tabSecondButton.setChecked(false);
                tabThirdButton.setChecked(false);
                tabFourButton.setChecked(true);
                section = sectionFriends;

                Bundle args = new Bundle();
                args.putString("section", String.valueOf(section));
                apiClient.sendCached(500, args, true);
            }
        });

        this.siteImage = myView.findViewById(R.id.imgSiteView);
        this.siteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UserSession.siteUrl in whatever app handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(UserSession.siteUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                mainActivity.startActivity(intent);
            }
        });

        // The profile request 201 is sent only when the fragment was created with arguments, and
        // the flag keeps it from being sent again.
        if (getArguments() != null) {
            if (this.initialLoadDone == false) {
                this.apiClient.requestCachedWithLoading(201, false, false);
                this.initialLoadDone = true;
            }
        }

        if (sectionNew == this.section) {
            this.apiClient.request(306, true);
        } else {
            Bundle args = new Bundle();
            args.putString("section", String.valueOf(section));
            // Without arguments, the first load uses flags true, false. With arguments, it uses
            // false, true and then clears the arguments, so a later initViews on this instance
            // takes the no-argument path.
            if (this.getArguments() == null) {
                this.apiClient.sendWithLoading(500, args, true, false);
            } else {
                this.setArguments(null);
                this.apiClient.sendWithLoading(500, args, false, true);
            }
        }

        // The ad overlay is bound and shown after the list set-up, once for each time the view is
        // created.
        AdManager.getInstance().bindView(this.mainActivity, myView.findViewById(R.id.imgAdOverlay));
        AdManager.getInstance().showAd(this.mainActivity);
    }
}
