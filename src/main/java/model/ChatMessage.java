/*
 * Plain data holder; strings default to empty so unset fields read as "" rather than null, while
 * the ints default to 0.
 */
package model;

/**
 * 会話 (501) のメッセージ1件. isMine は 1 が自分の発言.
 */
public class ChatMessage {
    public String messageId = "";
    public int isMine;
    public int messageType;
    public String comment = "";
    public String dateTime = "";
    public String attachedImageUrl = "";
    public String name = "";
    public String sex = "";
    public String avatarUrl = "";
}
