/*
 * Binds conversation summaries to list rows: partner name, area, last message, unread count, time
 * and avatar. Row child views are found once and kept in a holder set as the row's tag, so
 * recycled rows only rebind data. The last message's colour depends on the item's isMine value.
 * Avatars load through a per-adapter Volley image loader that shares ChatApplication's request
 * queue and cache.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.MessageItem;

import work.mintalk.chat.R;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.RectImageView;

public class MessageAdapter extends ArrayAdapter<MessageItem> {
	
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
	 * @param messages リスト内容
	 */
	public MessageAdapter(Context context, int layoutId, List<MessageItem> messages) {
		super(context, layoutId, messages);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new com.android.volley.toolbox.ImageLoader( ChatApplication.requestQueue, ChatApplication.imageCache);
        // A 10 ms batch delay hands image responses to the views almost at once, unlike the 1000
        // ms used by the member list adapters in this package.
        imageLoader.setBatchedResponseDelay(10);
	}

    /**
     * Returns src unchanged, so time is shown exactly as received.
     */
    private String toDisplayText(String src){
    	return src;
	}

	//**********************************************************************
	// override
	//**********************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		 final MessageHolder holder;
		
		// 各要素へのバインディング作成.
		if (convertView == null) {
			// レイアウトをxmlから作成.
			convertView = inflater.inflate(R.layout.m_layout_message_list_item, null);
			
			// ホルダにコントロールの参照を保存.
			holder = new MessageHolder();
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.addressView = convertView.findViewById(R.id.tvAdress);
			holder.commentView = convertView.findViewById(R.id.tvComment);
            holder.afterTimeView = convertView.findViewById(R.id.tvAfterTime);
            holder.unReadView = convertView.findViewById(R.id.tvUnRead);
            holder.avatarView = convertView.findViewById(R.id.imgAvatar);

			// The holder travels with the recycled view through its tag; the else branch below
			// casts it back to MessageHolder.
			convertView.setTag(holder);
		}
		else {
			// コントロールの参照を保持したホルダを取得.
			holder = (MessageHolder) convertView.getTag();
		}
		// データを取得.
		MessageItem item = getItem(position);

		// 相手会員名
		holder.nameView.setText(item.name);

        // 相手会員の住所
        holder.addressView.setText(item.area);

		// コメント
		holder.commentView.setText(item.lastMessage);
		// 状態によってコメントの表示色を変える
		int viewColor = Color.GRAY;
		// isMine must not be null. Only "0" is tinted; alpha 0x88 is 136/255, about 53% opaque
		// red.
		if(item.isMine.equals("0")){
			// 半透明の赤
			viewColor = 0x88ff0000;
		}
		// The colour is written on every bind, grey or red, so a recycled row never keeps the tint
		// chosen for an earlier message.
		holder.commentView.setTextColor(viewColor);
		// 未読件数
		holder.unReadView.setText(item.unreadFlag);
		// 処理時間
		holder.afterTimeView.setText(toDisplayText(item.time));

		// アバター
		com.android.volley.toolbox.ImageLoader.ImageContainer container =
				(com.android.volley.toolbox.ImageLoader.ImageContainer)holder.avatarView.getTag();

		// A leftover ImageContainer in the avatar's tag means a download may still be running for
		// the row this view showed before, so it is cancelled before new data is bound.
		if( container != null) {
			// 前回リクエストをキャンセルする
			container.cancelRequest();
		}
		// Both the placeholder and the failure image are the no-photo drawable, so a missing or
		// broken avatar looks the same.
		holder.avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
		holder.avatarView.setErrorImageResId(R.drawable.m_img_nophoto);

		// 画像がある場合はダウンロード
		if( !item.avatarUrl.isEmpty() ){
			// avatarUrl must not be null because isEmpty is called on it; when it is empty no
			// request is made.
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
	private class MessageHolder {
        TextView nameView;				// 相手会員名
        TextView addressView;			// 住所
		TextView commentView;			// コメント
        TextView afterTimeView;			// 時間
        TextView unReadView;		    // 未読件数
        RectImageView avatarView;	    // アバター
	}
}
