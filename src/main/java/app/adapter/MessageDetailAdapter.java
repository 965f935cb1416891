/*
 * Binds chat messages to rows that hold two alternative layouts, showing one and hiding the other
 * for each message according to its sender flag. Each row's child views are cached in a holder on
 * the row's tag. The picture links pass their clicks on to the list as item clicks for the row's
 * position. Send times are shown as time only for today and as month, day and time otherwise,
 * falling back to the raw text when it cannot be parsed.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.ChatMessage;
import org.apache.commons.lang3.time.DateUtils;

import work.mintalk.chat.R;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.AutoLinkTextView;
import work.mintalk.cm.cstm.RectImageView;

/**
 * Chat thread rows. isMine 0 uses ll1, the other party's side with name and avatar. Any other type
 * uses ll2, the user's own side with no avatar.
 */
public class MessageDetailAdapter extends ArrayAdapter<ChatMessage> {
	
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
	public MessageDetailAdapter(Context context, int layoutId, List<ChatMessage> members) {
		super(context, layoutId, members);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new com.android.volley.toolbox.ImageLoader( ChatApplication.requestQueue, ChatApplication.imageCache);
		// 10 ms batching delivers avatar responses almost immediately, which suits a chat thread
		// more than the one-second delay used by the member lists.
		imageLoader.setBatchedResponseDelay(10);
	}

	/**
	 * Null-safe wrapper around DateUtils.isSameDay, which would throw IllegalArgumentException on
	 * a null argument; a null on either side counts as a different day.
	 */
	private boolean isSameDay(Date a, Date b){
		// a,bどちらかがnullの時は、必ずfalse
		if((a == null) || (b == null)){
			return false;
		}
		// 同じ日かどうかの判定
		if(DateUtils.isSameDay(a, b)){
			return true;
		}
		else{
			return false;
		}
	}
    /**
     * Turns newlines into spaces and hyphens into slashes, so an input shaped like yyyy-MM-dd,
     * newline, HH:mm becomes yyyy/MM/dd HH:mm and fits the parser. dateTimeVal must not be null,
     * since replace is called on it outside any null check.
     */
    private String formatDateTime(String dateTimeVal) {
    	String formatDate = dateTimeVal;
		// フォーマットされた時間
		String formattedTime;
    	try{
			formatDate = formatDate.replace("\n", " ");
			formatDate = formatDate.replace("-", "/");

			// DateFormat.parse reads from the start and ignores trailing text, so a value that
			// also carries seconds still parses and the seconds are dropped; the default time zone
			// and locale apply.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			java.util.Date date = new java.util.Date(df.parse(formatDate).getTime());
			// Both dates are cut to midnight in the default time zone, so only the calendar day
			// takes part in the comparison below.
			java.util.Date messageDay = DateUtils.truncate(date, Calendar.DATE);

			SimpleDateFormat sdf;
			java.util.Date today;
			today = DateUtils.truncate(new java.util.Date(), Calendar.DATE);

			// 本日の日付は時刻のみ
			if(isSameDay(today, messageDay)){
				sdf = new SimpleDateFormat("HH:mm");
			}
			else{
				sdf = new SimpleDateFormat("MM/dd HH:mm");
			}
			// The untruncated date is formatted, so the hour and minute survive even though the
			// day check used midnight values.
			formattedTime = sdf.format(date);
		} catch (ParseException e) {
		    // Only ParseException is caught: the original text, newlines and hyphens included, is
		    // shown as received.
		    formattedTime = dateTimeVal;
			e.printStackTrace();
		}
		return formattedTime;
	}

	//**********************************************************************
	// override
	//**********************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		 final MessageDetailHolder holder;
		
		// 各要素へのバインディング作成.
		if (convertView == null) {
			// インフレータをxmlから作成.
			convertView = inflater.inflate(R.layout.m_layout_messagedetail_list_item, null);
			
			// ホルダにコントロールの参照を保存.
			holder = new MessageDetailHolder();
            holder.nameView = convertView.findViewById(R.id.tvName);
			holder.commentView = convertView.findViewById(R.id.tvComment);
			holder.dateTimeView = convertView.findViewById(R.id.tvDateTime);
			holder.avatarView = convertView.findViewById(R.id.imgAvatar);
			holder.pictureView = convertView.findViewById(R.id.tvPicture);
            holder.myCommentView = convertView.findViewById(R.id.tvMyComment);
            holder.myDateTimeView = convertView.findViewById(R.id.tvMyDateTime);
            holder.myPictureView = convertView.findViewById(R.id.tvMyPicture);
			convertView.setTag(holder);
		}
		else {
			// コントロールの参照を保持したホルダを取得.
			holder = (MessageDetailHolder) convertView.getTag();
		}

        // Listeners are set again on every bind because they capture this call's position and
        // parent; a recycled row keeping an old listener would report the wrong position. The cast
        // requires the parent to be a ListView, and the clicked view's id is passed as the item id
        // so an item-click handler can tell a picture click apart.
        holder.pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView lv = (ListView)parent;
                lv.performItemClick(view,position,view.getId());
            }
        });
        holder.myPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView lv = (ListView)parent;
                lv.performItemClick(view,position,view.getId());
            }
        });

		com.android.volley.toolbox.ImageLoader.ImageContainer container =
				(com.android.volley.toolbox.ImageLoader.ImageContainer)holder.avatarView.getTag();

		// Cancelling happens before the sender check, so even rows about to show the user's own
		// message drop any avatar download left from their previous use.
		if( container != null) {
			// 前回リクエストをキャンセルする
			container.cancelRequest();
		}
		// データを取得.
		ChatMessage item = getItem(position);
		if(item.isMine == 0){
			// 表示切替
			convertView.findViewById(R.id.ll1).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.ll2).setVisibility(View.GONE);

			// 名前
			holder.nameView.setText(item.name);
			// コメント
			SpannableString ss = new SpannableString(item.comment);
			holder.commentView.setText(ss);
			// 送信日時
			holder.dateTimeView.setText(formatDateTime(item.dateTime));
	
			// An empty URL clears an avatar left from the row this view showed before.
			if( !item.avatarUrl.isEmpty() ){
				// アバター
				holder.avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
				holder.avatarView.setErrorImageResId(R.drawable.m_img_nophoto);

				// 画像がある場合はダウンロード
				if(!item.avatarUrl.isEmpty()) {
					holder.avatarView.setImageUrl(item.avatarUrl, imageLoader);
				}
			} else {
				holder.avatarView.setImageUrl("", imageLoader);
			}
			int pictureVisibility = View.VISIBLE;
			// attachedImageUrl must not be null. An empty value hides the picture link.
			if( item.attachedImageUrl.isEmpty() ){
				// 画像が無いときは非表示
				pictureVisibility = View.GONE;
			}
			holder.pictureView.setVisibility(pictureVisibility);
		}
		else{
			// 表示切替
			convertView.findViewById(R.id.ll1).setVisibility(View.GONE);
			// Own messages fill only the my-prefixed views; the other side's name, avatar and
			// picture views keep whatever they last held, hidden inside ll1.
			convertView.findViewById(R.id.ll2).setVisibility(View.VISIBLE);
			// コメント
			holder.myCommentView.setText(item.comment);
			// 送信日時
			holder.myDateTimeView.setText(formatDateTime(item.dateTime));
			// 画像が無いときは非表示
			int pictureVisibility = View.VISIBLE;
			if( item.attachedImageUrl.isEmpty() ){
				pictureVisibility = View.GONE;
			}
			// attachedImageUrl must not be null here either, since isEmpty is called on it; an
			// empty value hides the user's picture link.
			holder.myPictureView.setVisibility(pictureVisibility);
		}
        return convertView;
    }

	/**
	 * ホルダクラス.
	 */
	private class MessageDetailHolder {
        TextView nameView;
		AutoLinkTextView commentView;
		TextView dateTimeView;
		RectImageView avatarView;
		TextView pictureView;
		AutoLinkTextView myCommentView;
        TextView myDateTimeView;
        TextView myPictureView;
	}
}
