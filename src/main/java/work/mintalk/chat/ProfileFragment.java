/*
 * Shows the signed-in user's profile read-only from UserSession.ProfileFields, filled once in
 * initViews. Each field is shown only when its matching open flag is exactly "1". Otherwise the
 * label a100406_menu_2_2 is shown, the same label CustomSettingFragment uses for the "0" option.
 * The edit button opens SelfIntroFragment, and onResult and onFailure only defer to the base
 * class.
 */
package work.mintalk.chat;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;

import org.json.JSONObject;

import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.RectImageView;

import model.UserSession;

public class ProfileFragment extends BaseChatFragment {
    private TextView nameText;
    private TextView ageText;
    private TextView areaText;
    private TextView heightText;
    private TextView incomeText;
    private TextView figureTypeText;
    private TextView sentenceText;

    private RectImageView avatarImage;

    @Override
    public void onResult(int requestCode, int resultCode, String message, JSONObject json) {
        super.onResult(requestCode, resultCode, message, json);
    }
    @Override
    public void onFailure(int requestCode, int resultCode, String message) {
        super.onFailure(requestCode, resultCode, message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m300407fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        avatarImage = view.findViewById(R.id.imgAvatar);
        nameText = view.findViewById(R.id.tvName);
        ageText = view.findViewById(R.id.tvAge);
        areaText = view.findViewById(R.id.tvArea);
        heightText = view.findViewById(R.id.tvHeight);
        incomeText = view.findViewById(R.id.tvIncome);
        figureTypeText = view.findViewById(R.id.tvFigureType);
        sentenceText = view.findViewById(R.id.tvSentence);

        view.findViewById(R.id.btnEditProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor returns by popping the back stack after its save reply. Fields here
                // are filled only in initViews.
                replaceFragment(new SelfIntroFragment(), true);
            }
        });

        // The same placeholder serves as both default and error image, so a hidden, missing or
        // failed image looks the same.
        avatarImage.setDefaultImageResId(R.drawable.m_img_nophoto);
        avatarImage.setErrorImageResId(R.drawable.m_img_nophoto);
        // The URL is loaded only when openImage is "1"; otherwise the placeholder stays.
        if("1".equals(UserSession.ProfileFields.openImage)) {
            // A new ImageLoader is built here over the app-wide request queue and image cache.
            avatarImage.setImageUrl(UserSession.ProfileFields.imageUrl, new ImageLoader(ChatApplication.requestQueue, ChatApplication.imageCache));
        }
        nameText.setText("1".equals(UserSession.ProfileFields.openName) ? UserSession.ProfileFields.name : getString(R.string.a100406_menu_2_2));
        // For example, age "30" is shown as "30歳".
        ageText.setText("1".equals(UserSession.ProfileFields.openAge) ? String.format("%s歳", UserSession.ProfileFields.age) : getString(R.string.a100406_menu_2_2));
        // Prefecture and city are joined by one space, as in the region row of
        // BasicProfileFragment.
        areaText.setText("1".equals(UserSession.ProfileFields.openArea) ? String.format("%s %s", UserSession.ProfileFields.prefectureName, UserSession.ProfileFields.cityName) : getString(R.string.a100406_menu_2_2));
        // The self-introduction has no open flag and is always shown.
        sentenceText.setText(UserSession.ProfileFields.selfIntroduction);
        // Only sex "1" gets the man color; every other value gets the woman color.
        if("1".equals(UserSession.ProfileFields.sex)) {
            nameText.setTextColor(ContextCompat.getColor(mainActivity, R.color.man));
        } else {
            nameText.setTextColor(ContextCompat.getColor(mainActivity, R.color.woman));
        }

        // Height, income and figure type are shown as stored, with no unit or formatting added.
        heightText.setText("1".equals(UserSession.ProfileFields.openHeight) ? UserSession.ProfileFields.height : getString(R.string.a100406_menu_2_2));
        incomeText.setText("1".equals(UserSession.ProfileFields.openIncome) ? UserSession.ProfileFields.income : getString(R.string.a100406_menu_2_2));
        figureTypeText.setText("1".equals(UserSession.ProfileFields.openFigureType) ? UserSession.ProfileFields.figureType : getString(R.string.a100406_menu_2_2));
    }
}
