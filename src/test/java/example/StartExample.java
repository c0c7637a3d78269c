/*
 * Starts the SDK against a local BackendStandIn, then polls until the SDK's own threads have
 * finished their start-up work. Permissions are granted before configure(), and the backend must
 * already be listening, because configure() is given its endpoint. The preferences and the data
 * service are read only after the wait, so the printed values come from the finished first feed
 * request rather than a half-done one.
 */
package example;

import android.app.Application;

import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.testhost.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.BackendStandIn;

/**
 * Start command example: the host app's part, under Robolectric with the SDK's manifest. Run with
 * mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the access token, the subscription id and the videos stored from the first feed page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.grantPermissions(app); // the system's install-time grant of the declared permissions
        // Port 0 lets the system choose a free port. getPort() reads back the one actually bound,
        // so the endpoint below can only be built after start().
        BackendStandIn backend = new BackendStandIn(0);
        backend.start();
        new PushVideoAppRunner(app, "http://127.0.0.1:" + backend.getPort(), BackendStandIn.PROJECT_KEY).configure();

        IncomingPreferencesSDK prefs = IncomingPreferencesSDK.getInstance();
        DataService data = (DataService) ServiceBroker.getInstance().getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // The backend answers a feed request at bookmark 0 with the first PAGE_SIZE catalogue
        // entries, so with PAGE_SIZE 3 these are custom:1 to custom:3.
        List<Map<String, Object>> firstPage = backend.catalogue().subList(0, BackendStandIn.PAGE_SIZE);
        // The result of waitFor is not checked, so if the time runs out (limit 20000) the lines
        // below still print, and any video not yet stored is marked missing.
        SdkHost.waitFor(() -> prefs.getSubscriptionId() >= 0
                && firstPage.stream().allMatch(v -> data.getVideo((String) v.get("video_id")) != null), 20000);

        System.out.println("access token: " + prefs.getAccessToken());
        System.out.println("subscription id: " + prefs.getSubscriptionId());
        for (Map<String, Object> v : firstPage) {
            UnifiedVideoDescriptor video = data.getVideo((String) v.get("video_id"));
            System.out.println("video stored: " + (video == null ? v.get("video_id") + " (missing)"
                    : video.getVideo_id() + " \"" + video.getTitle() + "\" " + video.getMediaUrl()));
        }
    }
}
