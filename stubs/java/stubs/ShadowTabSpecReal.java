// Stand-in for a part of the host (Android's TabHost.TabSpec under Robolectric): an empty shadow in
// place of Robolectric's own, so the real framework TabSpec code builds the tab indicators.
package stubs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
