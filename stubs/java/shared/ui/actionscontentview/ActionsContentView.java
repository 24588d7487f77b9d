// Stand-in for ActionsContentView (a side-menu container): holds two child views, the actions
// panel (the side menu) first and the content panel second. The actions panel is shown over the
// content or hidden; the content is shown at start.
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ActionsContentView extends FrameLayout {
	private View actions;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		actions = getChildAt(0);
		actions.setVisibility(GONE);
		// The panel is drawn above the content.
		actions.bringToFront();
	}

	public boolean isActionsShown() {
		return actions.getVisibility() == VISIBLE;
	}

	public void showActions() {
		actions.setVisibility(VISIBLE);
	}

	public void showContent() {
		actions.setVisibility(GONE);
	}
}
