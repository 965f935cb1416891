/*
 * Lets views inside grid cells report their clicks as item clicks of this GridView.
 */
package work.mintalk.cm.cstm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import app.adapter.PhotoGridAdapter;

public class MultiControllThumGridView extends GridView implements View.OnClickListener {

    public MultiControllThumGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The view's tag must be a PhotoGridHolder; its position and the view's id become the item
        // position and id.
        this.performItemClick(
                v,
                ((PhotoGridAdapter.PhotoGridHolder)v.getTag()).position,
                v.getId());
    }

}
