// Stand-in for install4j (not served by any registry): how an update application shows itself.
package com.install4j.api.update;

public enum ApplicationDisplayMode {
    GUI
}
