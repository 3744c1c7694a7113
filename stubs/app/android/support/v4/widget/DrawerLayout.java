// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose drawer is the
// child laid out at the start edge, hidden until it is opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private DrawerListener listener;

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getDrawer().setVisibility(View.GONE);
    }

    /**
     * The last child serves as the drawer whatever gravity callers pass. The library finds drawers
     * by their layout_gravity, and its openDrawer throws when none matches.
     */
    private View getDrawer() {
        return getChildAt(getChildCount() - 1);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        return getDrawer().getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        getDrawer().setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onDrawerOpened(getDrawer());
        }
    }

    public void closeDrawer(int gravity) {
        getDrawer().setVisibility(View.GONE);
        if (listener != null) {
            listener.onDrawerClosed(getDrawer());
        }
    }
}
