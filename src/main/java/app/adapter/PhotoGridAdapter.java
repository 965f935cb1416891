/*
 * Fills a grid of person tiles with avatar, name, an age-and-distance line and a
 * self-introduction, inflating the layout id given to the constructor. Each bind sizes the avatar
 * as a square whose side is 40% of the usable screen width. Tile child views are cached in a
 * holder on the tile's tag. Avatars load through a per-adapter Volley loader on ChatApplication's
 * shared queue and cache.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.PersonItem;

import work.mintalk.chat.R;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.MultiControllThumGridView;
import work.mintalk.cm.cstm.RectImageView;

public class PhotoGridAdapter extends ArrayAdapter<PersonItem> {
    /**
     * Kept because getView casts it to Activity to measure the screen, so the constructor must
     * receive an Activity or every bind throws ClassCastException.
     */
    private Context context;
    private LayoutInflater inflater;

    // grid表示のレイアウトID
    private int layoutResId;

    private com.android.volley.toolbox.ImageLoader imageLoader; // 画像ローダ

    public PhotoGridAdapter(Context context, int layoutResId, List<PersonItem> members) {
        super(context, layoutResId, members);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        imageLoader = new com.android.volley.toolbox.ImageLoader( ChatApplication.requestQueue, ChatApplication.imageCache);
        imageLoader.setBatchedResponseDelay(1000);
    }
    // 画面のwidthを取得します。
    public int getScreenWidth(Activity activity){
        int screenWidth = 0;
        // From API 30 on, the width is the window bounds minus the left and right system-bar
        // insets, counted even when the bars are hidden; older versions use the default display's
        // widthPixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());
            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
        }else{
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
        }
        return screenWidth;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final PhotoGridHolder holder;
        try{
            final MultiControllThumGridView grid = (MultiControllThumGridView)parent;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // 各要素へのバインディング作成.
        if (convertView == null) {
            // インフレータをxmlから作成.
            convertView = inflater.inflate(layoutResId, null);
            // ホルダにコントロールの参照を保存.
            holder = new PhotoGridHolder();

            holder.avatarView = convertView.findViewById(R.id.imgAvatar);
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.ageDisView = convertView.findViewById(R.id.tvAgeDis);
            holder.commentView = convertView.findViewById(R.id.tvComment);

            convertView.setTag(holder);
        }
        else {
            // コントロールの参照を保持したホルダを取得.
            holder = (PhotoGridHolder)convertView.getTag();
        }

        // データを取得.
        PersonItem item = getItem(position);
        holder.avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
        holder.avatarView.setErrorImageResId(R.drawable.m_img_nophoto);

        // Every bind passes the URL, empty or not, right after the no-photo defaults are set.
        holder.avatarView.setImageUrl(item.avatarUrl, imageLoader);

        // 名前
        holder.nameView.setText(item.name);
        // 年齢と距離
        holder.ageDisView.setText(String.format("%s歳 %s", item.age, item.distance));
        // 自己紹介
        holder.commentView.setText(item.selfIntro);
        // 表示位置
        holder.position = position;
        // Example: a usable width of 1080 px gives 864 at 80% and 432 after halving, so the avatar
        // becomes 432 by 432 px; the int cast drops any fraction.
        int screenWidth = getScreenWidth((Activity) context);
        int photoSize = (int)(screenWidth * 0.8);
        // ContentViewは固定幅サイズの正方形
        photoSize /= 2;
        // Width and height get the same value on each bind, keeping the avatar square whatever the
        // layout file declares.
        holder.avatarView.getLayoutParams().width = photoSize;
        holder.avatarView.getLayoutParams().height = photoSize;

        return convertView;
    }

    /**
     * position records the index this tile was last bound to; it is public, like the class, so
     * code that reads the tile's tag can use it.
     */
    public class PhotoGridHolder{
        RectImageView avatarView;
        TextView nameView;
        TextView ageDisView;
        TextView commentView;
        public int position;
    }

}
