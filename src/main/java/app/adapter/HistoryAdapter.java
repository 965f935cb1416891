/*
 * Binds member entries to list rows showing name, area, a short comment, a time and an avatar
 * downloaded through Volley. Each row's child views are looked up once and kept in a holder stored
 * as the row's tag, so a recycled row is rebound without new lookups. Avatar requests go through
 * one image loader per adapter, built on the request queue and image cache shared through
 * ChatApplication, with responses batched at a one-second delay.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.MemberItem;

import work.mintalk.chat.R;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.RectImageView;

public class HistoryAdapter extends ArrayAdapter<MemberItem> {
	
	private LayoutInflater inflater;

	private com.android.volley.toolbox.ImageLoader imageLoader; // 画像ローダ

	//**********************************************************************
	// public
	//**********************************************************************
	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param layoutId レイアウトのID
	 * @param members リスト内容
	 */
	public HistoryAdapter(Context context, int layoutId, List<MemberItem> members) {
		super(context, layoutId, members);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new com.android.volley.toolbox.ImageLoader( ChatApplication.requestQueue, ChatApplication.imageCache);
		// Volley holds finished image responses for this many milliseconds, here 1000, and
		// delivers them together, so fewer UI updates happen while scrolling at the cost of a
		// slower first image.
		imageLoader.setBatchedResponseDelay(1000);
	}

	//**********************************************************************
	// override
	//**********************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final HistoryHolder holder;
		
		// 各要素へのバインディング作成.
		if (convertView == null) {
			// インフレータをxmlから作成.
			convertView = inflater.inflate(R.layout.m_layout_history_list_item, null);
			// ホルダにコントロールの参照を保存.
			holder = new HistoryHolder();
			holder.nameView = convertView.findViewById(R.id.tvName);
			holder.areaView = convertView.findViewById(R.id.tvArea);
			holder.selfIntroView = convertView.findViewById(R.id.tvSelfIntro);
			holder.afterTimeView = convertView.findViewById(R.id.tvAfterTime);
			holder.avatarView = convertView.findViewById(R.id.imgAvatar);
			// The tag is the only link from a recycled row back to its holder; the else branch
			// casts it back, so every view this adapter creates must carry a HistoryHolder.
			convertView.setTag(holder);
		}
		else {
			// コントロールの参照を保持したホルダを取得.
			holder = (HistoryHolder)convertView.getTag();
		}
		// データを取得.
		final MemberItem item = getItem(position);
		// 名前
		holder.nameView.setText(item.name);
        // 会員のエリア.
        holder.areaView.setText(item.area);
		// ひとことコメント
		holder.selfIntroView.setText(item.selfIntro);
		// 処理時間
		holder.afterTimeView.setText(item.time);
		
		// アバター
		com.android.volley.toolbox.ImageLoader.ImageContainer container =
				(com.android.volley.toolbox.ImageLoader.ImageContainer)holder.avatarView.getTag();

		// If the avatar view's tag holds an ImageContainer, its pending download is cancelled so
		// an image meant for the row's previous member is not applied to this one.
		if( container != null) {
			// 前回リクエストをキャンセルする
			container.cancelRequest();
		}
		// Set before any load so both the placeholder and a failed download show the no-photo
		// drawable.
		holder.avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
		holder.avatarView.setErrorImageResId(R.drawable.m_img_nophoto);

		// 画像がある場合はダウンロード
		if( !item.avatarUrl.isEmpty() ){
			// avatarUrl must not be null, since isEmpty is called on it; an empty URL skips the
			// request entirely.
			holder.avatarView.setImageUrl(item.avatarUrl, imageLoader);
		}
        return convertView;
    }

	//**********************************************************************
	// nested class
	//**********************************************************************
	/**
	 * ホルダクラス.
	 */
	private class HistoryHolder {
		TextView nameView;				// 名前
		TextView areaView;			    // 会員のエリア
		TextView selfIntroView;			// ひとことコメント
		TextView afterTimeView;			// 時間
		RectImageView avatarView;	    // アバター
	}
}
