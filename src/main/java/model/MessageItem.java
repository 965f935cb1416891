/*
 * Gson maps each annotated field to the reply key named in its annotation, so renaming a Java
 * field does not change the stored JSON.
 */
package model;

import com.google.gson.annotations.SerializedName;

/**
 * 会話一覧 (500) の1件. Gson でキャッシュの "list" と相互変換するので, 各項目は返信のキー名を持つ.
 * 500 の返信キー: message_type, target_id, is_mine, message, time, image_url, unread, name, area
 * (プッシュから組み立てた項目はさらに sex, age, city, pref, self_intro を持つ).
 */
public class MessageItem {
    @SerializedName("message_type") public int messageType;
    @SerializedName("target_id") public String targetId = "";
    /**
     * is_mine is kept as a string here, unlike ChatMessage's int isMine.
     */
    @SerializedName("is_mine") public String isMine = "";
    @SerializedName("message") public String lastMessage = "";
    @SerializedName("time") public String time = "";
    @SerializedName("image_url") public String avatarUrl = "";
    // 未読件数. "" は既読
    @SerializedName("unread") public String unreadFlag = "";
    @SerializedName("name") public String name = "";
    @SerializedName("area") public String area = "";
    @SerializedName("sex") public String sex = "";
    @SerializedName("age") public String age = "";
    @SerializedName("city") public String city = "";
    @SerializedName("pref") public String pref = "";
    @SerializedName("self_intro") public String selfIntro = "";
    /**
     * Has no annotation, so Gson uses the field name attachment itself; unlike the others it
     * defaults to null.
     */
    public String attachment;
}
