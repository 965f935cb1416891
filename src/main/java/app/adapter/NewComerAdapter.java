/*
 * Binds newcomer member entries to list rows with name, area, a short comment and an avatar
 * downloaded through Volley. A registration-date view is filled too, but it is set to GONE on
 * every bind, so it never shows whatever the layout declares. Child views are cached once per row
 * in a holder kept in the row's tag. Avatars load through a per-adapter image loader on
 * ChatApplication's shared request queue and cache, batched at a one-second delay.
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

public class NewComerAdapter extends ArrayAdapter<MemberItem> {
	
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
	public NewComerAdapter(Context context, int layoutId, List<MemberItem> members) {
		super(context, layoutId, members);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new com.android.volley.toolbox.ImageLoader( ChatApplication.requestQueue, ChatApplication.imageCache);
		// Responses are delivered in batches every 1000 ms, trading first-image latency for fewer
		// view updates while the list scrolls.
		imageLoader.setBatchedResponseDelay(1000);

	}

	//**********************************************************************
	// override
	//**********************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		 final NewComerHolder holder;
		
		// 各要素へのバインディング作成.
		if (convertView == null) {
			// インフレータをxmlから作成.
			convertView = inflater.inflate(R.layout.m_layout_new_comer_list_item, null);
			// ホルダにコントロールの参照を保存.
			holder = new NewComerHolder();
			holder.nameView = convertView.findViewById(R.id.tvName);
			holder.areaView = convertView.findViewById(R.id.tvArea);
			holder.selfIntroView = convertView.findViewById(R.id.tvSelfIntro);
			holder.regDateView = convertView.findViewById(R.id.tvRegDate);
			holder.avatarView = convertView.findViewById(R.id.imgAvatar);
			// Stored so the else branch can recover the cached child views from a recycled row by
			// casting the tag back to NewComerHolder.
			convertView.setTag(holder);
		}
		else {
			// コントロールの参照を保持したホルダを取得.
			holder = (NewComerHolder) convertView.getTag();
		}
		// データを取得.
		final MemberItem item = getItem(position);
		// 名前
		holder.nameView.setText(item.name);
        // 会員のエリア.
        holder.areaView.setText(item.area);
		// ひとことコメント
		holder.selfIntroView.setText(item.selfIntro);
		// 登録日
		holder.regDateView.setText(item.regDate);
		// 登録日は表示しない
		holder.regDateView.setVisibility(View.GONE);
	
		// アバター
		com.android.volley.toolbox.ImageLoader.ImageContainer container =
				(com.android.volley.toolbox.ImageLoader.ImageContainer)holder.avatarView.getTag();

		// An ImageContainer left in the avatar's tag belongs to the previous member shown in this
		// row; cancelling it keeps that image from landing on this row.
		if( container != null) {
			// 前回リクエストをキャンセルする
			container.cancelRequest();
		}
		// Both defaults are set before loading, so the placeholder and any failed download show
		// the no-photo drawable.
		holder.avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
		holder.avatarView.setErrorImageResId(R.drawable.m_img_nophoto);

		// 画像がある場合はダウンロード
		if( !item.avatarUrl.isEmpty() ){
			// avatarUrl must not be null because isEmpty is called on it; an empty URL means no
			// request is started.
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
	private class NewComerHolder {
		TextView nameView;				// 名前
		TextView areaView;			    // 会員のエリア
		TextView selfIntroView;			// ひとことコメント
		TextView regDateView;			// 登録日
		RectImageView avatarView;	    // アバター
	}
}
