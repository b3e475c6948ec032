package lorvivik.ideappsolutions.com.tipsters;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import org.junit.Test;

public class ProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        launch();
        activity.findViewById(R.id.dest_tipsters).performClick();
        idle();
        for (int i = 0; i < 40; i++) {
            idle(); Thread.sleep(50);
            ViewPager2 p = activity.findViewById(R.id.pager);
            String s = "cur=" + current() + " pager=" + (p == null ? null : p.getCurrentItem());
            if (p != null) {
                for (androidx.fragment.app.Fragment f : current().getChildFragmentManager().getFragments()) s += " frag " + f.getTag() + " view=" + (f.getView() != null);
                RecyclerView r = activity.findViewById(R.id.tipsters_recycler_view);
                if (r != null) s += " rv n=" + r.getAdapter().getItemCount() + " kids=" + r.getChildCount() + " h=" + r.getHeight() + " lr=" + r.isLayoutRequested();
            }
            System.out.println(i + " " + s);
        }
    }
}
