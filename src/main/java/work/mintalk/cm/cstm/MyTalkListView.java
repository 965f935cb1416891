/*
 * Adds no behavior to ListView; it defines only the constructor with an attribute set, which
 * inflation from layout XML uses.
 */
package work.mintalk.cm.cstm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message list of the talk screen (TalkFragment), a plain ListView.
 */
public class MyTalkListView extends ListView {

    public MyTalkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
