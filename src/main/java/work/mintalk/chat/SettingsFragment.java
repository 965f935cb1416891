/*
 * Builds the settings menu as MenuItem rows keyed by menu id and routes taps through
 * onMenuItemClick, which opens another fragment, sends a one-field profile update as request 202,
 * opens a dialog, or requests 102. The mail dialog sends 905 and parks the entered address and
 * password in fields until the 905 success copies them into UserSession. A 201 or 202 result saves
 * the profile, and refreshMenuValues re-selects rows from UserSession; a 102 result saves settings
 * and opens SearchSettingsFragment. The two dialogs share the dialog field, which their buttons
 * dismiss.
 */
package work.mintalk.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import chat.data.AdManager;
import menu.MenuItem;
import model.UserSession;
import app.ui.HelpFragment;
import app.ui.MenuFragment;
import app.ui.PurchaseWebFragment;

/**
 * Settings menu. Each row is a MenuItem stored in menuItems under its menu id, and taps arrive in
 * onMenuItemClick.
 */
public class SettingsFragment extends BaseChatFragment implements MenuItem.MenuItemListener {

/**
 * Keys are the menu id constants, up to 100 for menuIdCustom; initViews puts no row for the second
 * id without a purchase and none for the eighth to tenth ids, so get returns null for those.
 */
SparseArray<MenuItem> menuItems;

    // ↓ ↓ ↓ 各種変数 ↓ ↓ ↓
    private final int menuIdFirst = 0;
    private final int menuIdSecond = 1;
    private final int menuIdThird = 2;
    private final int menuIdFourth = 3;
    private final int menuIdFifth = 4;
    private final int menuIdSixth = 5;
    private final int menuIdSeventh = 6;
    private final int menuIdEighth = 7;
    private final int menuIdNinth = 8;
    private final int menuIdTenth = 9;
    private final int menuIdEleventh = 10;
    /**
     * Used for the menu24 row; its value only needs to differ from the other ids.
     */
    private final int menuIdCustom = 100;
	/**
	 * Holds whichever dialog was shown last; each dialog's button listeners dismiss through this
	 * field.
	 */
	private AlertDialog dialog;
	/**
	 * Pending values between a mail dialog submit and the 905 success; the dialog also prefills
	 * its fields from them.
	 */
	private String mailAddress;
	private String password;

    // ↓ ↓ ↓ 各種イベント設定 ↓ ↓ ↓
    @Override
    public int getLayoutId() {
        return R.layout.m300100fragment;
    }

    // ↓ ↓ ↓ 各種イベント処理 ↓ ↓ ↓
    @Override
    public void initViews(View v) {
        setupToolbar(R.string.app_name, false, false, true, false);

        // メニューリスト作成
		menuItems = new SparseArray<>();
		MenuItem menuItem11 = new MenuItem(mainActivity, this, menuIdFirst, v.findViewById(R.id.menu11));
		menuItem11.setTitle(getString(R.string.a100100_menu_1_1));
		// The first row's divider shows only when the purchase-only second row follows it.
		menuItem11.setDividerVisible(UserSession.hasPurchased);
		menuItems.put(menuIdFirst, menuItem11);

		if (UserSession.hasPurchased) {
			MenuItem menuItem12 = new MenuItem(mainActivity, this, menuIdSecond, v.findViewById(R.id.menu12));
			menuItem12.setTitle(getString(R.string.a100100_menu_1_2));
			menuItem12.setDividerVisible(false);
			menuItems.put(menuIdSecond, menuItem12);
		} else {
			// Without a purchase the second row is hidden and never put into menuItems.
			v.findViewById(R.id.menu12).setVisibility(View.GONE);
		}

		MenuItem menuItem21 = new MenuItem(mainActivity, this, menuIdThird, v.findViewById(R.id.menu21));
		menuItem21.setTitle(getString(R.string.a100100_menu_2_1));
		menuItems.put(menuIdThird, menuItem21);

		MenuItem menuItem22 = new MenuItem(mainActivity, this, menuIdFourth, v.findViewById(R.id.menu22));
		menuItem22.setTitle(getString(R.string.a100100_menu_2_2));
		// An empty email shows 未登録 ("not registered") instead.
		menuItem22.setText(UserSession.ProfileFields.email.isEmpty() ? "未登録" : UserSession.ProfileFields.email);
		menuItems.put(menuIdFourth, menuItem22);

		MenuItem menuItem23 = new MenuItem(mainActivity, this, menuIdFifth, v.findViewById(R.id.menu23));
		menuItem23.setTitle(getString(R.string.a100100_menu_2_3));
		menuItem23.setDividerVisible(false);
		menuItems.put(menuIdFifth, menuItem23);

		MenuItem menuItemCustom = new MenuItem(mainActivity, this, menuIdCustom, v.findViewById(R.id.menu24));
		menuItemCustom.setTitle(getString(R.string.a100100_menu_2_4));
		menuItems.put(menuIdCustom, menuItemCustom);

		MenuItem menuItem31 = new MenuItem(mainActivity, this, menuIdSixth, v.findViewById(R.id.menu31));
		menuItem31.setTitle(getString(R.string.a100100_menu_3_1));
		List<Pair<String,String>> list31 = new ArrayList<>();
		list31.add(new Pair<String, String>("0", "しない"));
		list31.add(new Pair<String, String>("1", "する"));
		// The saved flag, "0" or "1", selects the initial toggle position.
		menuItem31.setOptions(list31, UserSession.ProfileFields.passPersonComFlag);
		menuItem31.setInputMode(MenuItem.InputMode.TOGGLE);
		menuItems.put(menuIdSixth, menuItem31);

		MenuItem menuItem32 = new MenuItem(mainActivity, this, menuIdSeventh, v.findViewById(R.id.menu32));
		menuItem32.setTitle(getString(R.string.a100100_menu_3_2));
		menuItem32.setDividerVisible(false);
		menuItems.put(menuIdSeventh, menuItem32);

		MenuItem menuItem44 = new MenuItem(mainActivity, this, menuIdEleventh, v.findViewById(R.id.menu44));
		menuItem44.setTitle(getString(R.string.a100100_menu_4_2));
		menuItem44.setDividerVisible(false);
		menuItems.put(menuIdEleventh, menuItem44);

		AdManager.getInstance().bindView(mainActivity, v.findViewById(R.id.imgAdOverlay));
		AdManager.getInstance().showAd(mainActivity);
    }

	private void showGpsGapDialog(String gap) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater)getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.m_dlgseek_bar, getActivity()
				.findViewById(R.id.layout_root));

		final SeekBar bar = dialogView.findViewById(R.id.seekBar);
		final TextView gpsGap = dialogView.findViewById(R.id.tvGpsGap);
		// The bar opens at 0 whatever the current gap, while the label shows the passed gap text
		// until the bar moves.
		bar.setProgress(0);
		// 半径0mから1000mまでなので10で割ります
		bar.setMax(10);
		// gap is shown as it stands, e.g. "300m" becomes 半径300m.
		gpsGap.setText("半径" + gap);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// ツマミがドラッグされると呼ばれる
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
			                              boolean fromUser) {
				// Each step is 100 m, so progress 0 to 10 covers 0 to 1000 m; progress 3 shows
				// 半径300m.
				int seekBarValue = bar.getProgress() * 100;
				gpsGap.setText("半径" + String.valueOf(seekBarValue) + "m");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// ダイアログのボタンクリック時の処理
        dialogView.findViewById(R.id.btnMyLocation)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The value is sent in metres without a unit, e.g. progress 5
								// sends "500".
								int seekBarValue = bar.getProgress() * 100;

								Bundle bundle = new Bundle();
								bundle.putString("gps_gap", String.valueOf(seekBarValue));

								// プロフィール設定更新リクエスト
								apiClient.requestWith(202,
										bundle);

								// The dialog closes without waiting for the 202 result;
								// refreshMenuValues runs when that result arrives.
								dialog.dismiss();
							}
						});

        // ダイアログ非表示にする
        dialogView.findViewById(R.id.btnCancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

        builder.setView(dialogView);

		// 戻るキーでのキャンセルを許可しない
		builder.setCancelable(false);
		// dialog is assigned before show, so the button listeners above, which run later, dismiss
		// this instance.
		dialog = builder.create();
		dialog.show();
	}

	private void showMailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater)getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.m_dlgmail_setting, getActivity()
				.findViewById(R.id.layout_root));

		EditText mailAddressEdit = dialogView.findViewById(R.id.edMail);
		EditText passwordEdit = dialogView.findViewById(R.id.edPass1);
		EditText passwordConfirmEdit = dialogView.findViewById(R.id.edPass2);

		mailAddressEdit.setText(mailAddress);
		passwordEdit.setText(password);
		// Both password fields start with the stored password, so a submit that changes only the
		// address passes the match check.
		passwordConfirmEdit.setText(password);

		// ダイアログのボタンクリック時の処理
        dialogView.findViewById(R.id.btnMyLocation)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String address = mailAddressEdit.getText().toString();
								String pass1 = passwordEdit.getText().toString();
								String pass2 = passwordConfirmEdit.getText().toString();

								// All three fields must be non-empty and the two passwords the
								// same. Only pass1 is sent, as exchange_password.
								if (address.isEmpty() || pass1.isEmpty() || pass2.isEmpty()) {
									showAlert("メールアドレスおよびパスワードを入力してください");
									return;
								}
								if (!pass1.equals(pass2)) {
									showAlert("パスワードが一致しません");
									return;
								}

								Bundle bundle = new Bundle();
								bundle.putString("email", address);
								bundle.putString("exchange_password", pass1);
								apiClient.requestWith(905, bundle);

								// These are kept so the 905 success handler can copy them into
								// UserSession. onMenuItemClick reloads both from UserSession
								// before each dialog, so values from a failed post are not shown
								// again.
								mailAddress = address;
								password = pass1;
								dialog.dismiss();
							}
						});

        // ダイアログ非表示にする
        dialogView.findViewById(R.id.btnCancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cancel sends nothing and leaves mailAddress and password as prefilled.
						dialog.dismiss();
					}
				});

        builder.setView(dialogView);

		// 戻るキーでのキャンセルを許可しない
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
	}

	private void refreshMenuValues() {
		// The sixth row is always created in initViews, so it needs no null check.
		menuItems.get(menuIdSixth).selectValue(UserSession.ProfileFields.passPersonComFlag);
		// The eighth to tenth rows are refreshed only where initViews has put them.
		if (menuItems.get(menuIdEighth) != null) menuItems.get(menuIdEighth).selectValue(UserSession.ProfileFields.openCurrentPosition);
		if (menuItems.get(menuIdNinth) != null) menuItems.get(menuIdNinth).selectValue(UserSession.ProfileFields.fixPositionFlag);
		// A gap of exactly "0m" shows ずらさない ("no shift"); any other value, e.g. "500m", shows
		// 半径500m.
		if (menuItems.get(menuIdTenth) != null) menuItems.get(menuIdTenth).setText(UserSession.ProfileFields.gpsGap.equals("0m") ? "ずらさない" : "半径" + UserSession.ProfileFields.gpsGap);
	}

	@Override
	public void onMenuItemClick(MenuItem item) {
		// 選択されたメニューによって入力部分を表示する
		BaseChatFragment newFragment = null;

		// Cases that open a fragment break to the shared replaceFragment call at the end; cases
		// acting in place return early.
		switch (item.getMenuId()) {
			case menuIdFirst:
				// 追加機能画面
				newFragment = new PurchaseWebFragment();
				break;

			case menuIdThird:
				newFragment = new DataTransferFragment();
				break;

			case menuIdFourth:
				// メール設定ダイアログ表示
				mailAddress = UserSession.ProfileFields.email;
				password = UserSession.ProfileFields.exchangePassword;
				showMailDialog();
				return;

			case menuIdFifth:
				// プロフィール編集フラグメント表示
				newFragment = new ProfileFragment();
				break;

			case menuIdSixth:
				// 「pass_person_com_flag」変更
				Bundle bundle = new Bundle();
				// The row's current selected value is sent as the flag, and the 202 result
				// refreshes the rows from the saved profile.
				bundle.putString("pass_person_com_flag", item.getSelectedValue());

				// プロフィール設定更新リクエスト
				apiClient.requestWith(202, bundle);
				return;

			case menuIdSeventh:
				// The 102 result saves settings and then opens SearchSettingsFragment.
				apiClient.request(102, true);
				return;

			case menuIdEighth:
				// 「位置情報公開設定」
				bundle = new Bundle();
				bundle.putString("open_current_position", item.getSelectedValue());

				// プロフィール設定更新リクエスト
				apiClient.requestWith(202, bundle);
				return;

			case menuIdNinth:
				// 「固定位置設定」
				bundle = new Bundle();
				bundle.putString("fix_position_flag", item.getSelectedValue());

				// プロフィール設定更新リクエスト
				apiClient.requestWith(202, bundle);
				return;

			case menuIdTenth:
				// ずらす設定画面
				showGpsGapDialog(UserSession.ProfileFields.gpsGap);
				return;

			case menuIdCustom:
				// プロフィール設定メニュー表示
				newFragment = new MenuFragment();
				break;

			case menuIdEleventh:
				// ヘルプフラグメント表示
				newFragment = new HelpFragment();
				break;

			default:
				// Ids with no case, such as menuIdSecond, end here with no action.
				return;
		}

		// Every path that reaches this line has assigned newFragment in its case.
		replaceFragment(newFragment, true);
	}

    // ↓ ↓ ↓ 各種イベント処理 ↓ ↓ ↓
    /**
	 * 成功
	 * @param responseStatus
	 * @param message
	 * @param json 返却されたJSONデータ
	 */
	@Override
	public void onResult(int method, int responseStatus, String message, JSONObject json) {
		super.onResult(method, responseStatus, message, json);
		switch (method) {
            case 102:
                try {
                    UserSession.saveSettings(json);

					// Navigation runs only after saveSettings succeeds; an exception skips it.
					replaceFragment(new SearchSettingsFragment(), true);
                } catch (Exception e) {
				    e.printStackTrace();
				    Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
        	case 201:
			// 201 and 202 share handling; the profile is saved first, so refreshMenuValues reads
			// the updated UserSession.
			case 202:		// プロフィール設定更新
                try {
                    UserSession.saveProfile(json);
					refreshMenuValues();
                } catch (Exception e) {
				    e.printStackTrace();
				    Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
			case 905:
				try {
					// The values come from the last submitted mail dialog, not from the response
					// JSON.
					UserSession.ProfileFields.email = mailAddress;
					UserSession.ProfileFields.exchangePassword = password;

					// The fourth row shows the new address directly; the 未登録 fallback is not
					// needed because the dialog rejects an empty address.
					menuItems.get(menuIdFourth).setText(UserSession.ProfileFields.email);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
		}
	}

	/**
	 * 失敗
	 * @param responseStatus
	 * @param message
	 */
	@Override
	public void onFailure(int method, int responseStatus, String message) {
		// A failed 905 leaves UserSession and the fourth row unchanged, and mailAddress and
		// password are reloaded from UserSession on the next tap.
		super.onFailure(method, responseStatus, message);
	}
}
