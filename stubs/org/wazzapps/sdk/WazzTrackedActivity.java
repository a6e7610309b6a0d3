// Stand-in for the Wazz ads SDK (not served here; ad services are not rebuilt): an activity that names itself.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
