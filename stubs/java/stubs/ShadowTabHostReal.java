// Stand-in for a part of the host (Android's TabHost under Robolectric): Robolectric's own TabHost
// shadow never puts the tab indicators into the TabWidget. This empty shadow replaces it, so the
// real framework TabHost code runs.
package stubs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
