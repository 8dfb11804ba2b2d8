// Stand-in for the SegmentedButton library's SegmentedButtonGroup, which no registry here serves:
// a LinearLayout whose child buttons are its segments, with only the members the app calls.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    private int position;
    private OnClickedButtonPosition onClickedButtonPosition;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int segment = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    position = segment;
                    if (onClickedButtonPosition != null) {
                        onClickedButtonPosition.onClickedButtonPosition(segment);
                    }
                }
            });
        }
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition onClickedButtonPosition) {
        this.onClickedButtonPosition = onClickedButtonPosition;
    }

    // Selects a segment without calling the listener; the stand-in does not animate
    public void setPosition(int position, int duration) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }
}
